/*
 * Draws a power socket as a rounded frame, a face circle and two holes, and fills the face red
 * while the socket is reported off. A socket observer stores the on/off state and the current from
 * each event and repaints. Status is requested at initialize and again whenever a GUI event
 * reports a restored connection, and close unregisters the observer.
 */
package de.milaro.devices.eib.devices.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.eib.devices.PowerSocket;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public class PowerSocketRepresentationComponent extends AbstractRepresentationComponent<PowerSocket> {
    int milliamperes = 0;
    /**
     * Starts true, so the socket is drawn without the red fill until a status event says it is
     * off.
     */
    boolean enabled = true;
    private Observer<PowerSocket.Event> socketObserver;
    private static final long serialVersionUID = 2675832592299136961L;

    public PowerSocketRepresentationComponent() {
        super(100, PowerSocket.class, "PowerSocket");
    }


    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Dimension dim = getSize();

        // The red fill is painted first so that the black outlines are drawn on top of it.
        if (!enabled) {
            g.setColor(Color.RED);
            g.fillOval((int)(0.1 * dim.width), (int)(0.1 * dim.height),
                       (int)(0.8 * dim.width), (int)(0.8 * dim.height));
        }

        g.setColor(Color.BLACK);
        
        // On a 100x100 component the frame sits at 5,5 with size 90x90 and a corner arc of 10, and
        // the holes sit at 30,45 and 60,45 with size 10x10.
        g.drawRoundRect((int)(0.05 * dim.width), (int)(0.05 * dim.height),
                        (int)(0.9 * dim.width), (int)(0.9 * dim.height),
                        (int)(0.1 * dim.width), (int)(0.1 * dim.height));
        
        g.drawOval((int)(0.1 * dim.width), (int)(0.1 * dim.height),
                   (int)(0.8 * dim.width), (int)(0.8 * dim.height));
        
        
        g.drawOval((int)(0.3 * dim.width), (int)(0.45 * dim.height),
                   (int)(0.1 * dim.width), (int)(0.1 * dim.height));

        g.drawOval((int)(0.6 * dim.width), (int)(0.45 * dim.height),
                   (int)(0.1 * dim.width), (int)(0.1 * dim.height));

    }

    
    @Override
    public Position getRepresentationDimension() {
        return new Position(0.2, 0.2);
    }
    
    @Override
    public void initialize() {
    	setOpaque(false);
    	
    	// The assignment inside the call keeps the observer so that close can remove it.
    	getDevice().getDevice().addObserver(socketObserver = new Observer<PowerSocket.Event>() {
    		@Override
    		public void notify(
    				Observable<? extends PowerSocket.Event> sender, 
    				PowerSocket.Event event,
    				Filter filter) {
    			
    			// Each event has one type. Types other than the two handled here change nothing
    			// but still trigger a repaint.
    			switch(event.getEventType()) {
		    		case SocketOnOffStatusChanged: {
		    			enabled = event.getPowerStatus();
		    			break;
		    		}
		    		case SocketCurrentChanged: {
		    			milliamperes = event.getMilliAmperes();
		    			break;
		    		}
		    		default:
		    			break;
    			}
    			repaint();
    		}
    	});
    	
        refresh();
    }
    

    @Override
    public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
        // Only a connect event triggers a refresh, and a disconnect leaves the drawn state as it
        // was.
        if ((event instanceof ConnectionStatusEvent) && (((ConnectionStatusEvent) event).isConnected())) {
            refresh();
        }
    }

    
    private void refresh() {
        if (getDevice().tryEnsureAvailability()) {
        	getDevice().getDevice().refreshStatus();
            getDevice().releaseAvailability();
        }
    }

        
    @Override
    public void close() {
        // Clearing the field makes a second close do nothing.
        if (socketObserver != null) {
            getDevice().getDevice().removeObserver(socketObserver);
            socketObserver = null;
        }
    }
}
