/*
 * Draws a lamp as an on or off image with an intensity bar across the bottom tenth of the
 * component, and turns mouse clicks into lamp commands. A lamp observer writes the reported power
 * and dim state into fields and repaints. Until a value has been reported, the image area shows
 * "?" and the bar is drawn fully red. Status is requested at initialize and again whenever a GUI
 * event reports that the connection is up.
 */
package de.milaro.devices.eib.devices.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.eib.devices.Lamp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class LampRepresentationComponent extends AbstractRepresentationComponent<Lamp> {
    
    private Image imgOn;
    private Image imgOff;
    private Observer<Lamp.Event> lampObserver;
    /**
     * Fraction of the width filled by the blue bar. The two flags separate "not reported yet" from
     * a reported 0 or off.
     */
    float lightIntensity;
    boolean lightIntensityInitialized;
    boolean lightIsOn;
    boolean lightIsOnInitialized;
    
    private static final long serialVersionUID = 2675832592299136961L;

    public LampRepresentationComponent() {
        super(100, Lamp.class, "Lamp");
    }


    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Dimension dim = getSize();
        
        if (lightIsOnInitialized) { 
                // For a 200x100 component, the image is drawn at x=10, y=0 with size 180x90,
                // leaving the strip from y=90 for the bar.
                g.drawImage((lightIsOn ? imgOn : imgOff),
                            (int)(0.05f * dim.width), 0,
                            (int)(0.9f * dim.width), (int)(0.9f * dim.height),
                            null);
        }
        else {
            g.drawString("?", (int)(0.5f * dim.width), (int)(0.5f * dim.height));
        }
        
        g.setColor(Color.GRAY);
        g.fillRect(0, (int)(0.9f * dim.height), dim.width, (int)(0.1f * dim.height));
        
        if (lightIntensityInitialized) {
            g.setColor(Color.BLUE);
            // The bar width scales with intensity: 0.5 on a 200-pixel width fills 100 pixels.
            g.fillRect(0, (int)(0.9f * dim.height), 
                       (int)(lightIntensity * dim.width),
                       (int)(0.1f * dim.height));
        }
        else {
            g.setColor(Color.RED);
            g.fillRect(0, (int)(0.9f * dim.height), 
                    dim.width,
                    (int)(0.1f * dim.height));
        }
    }

    
    @Override
    public Position getRepresentationDimension() {
        return new Position(0.64, 0.64);
    }
    
    @Override
    public void initialize() {
        // The flags are reset so that a repeated initialize shows the unknown state until fresh
        // events arrive.
        lightIntensityInitialized = false;
        lightIsOnInitialized = false;
        
        this.setOpaque(false);
        
        // Removes the earlier observer so that calling initialize again does not register two.
        if (lampObserver != null)
            getDevice().getDevice().removeObserver(lampObserver);
        lampObserver = new Observer<Lamp.Event>() {

            @Override
            public void notify(Observable<? extends Lamp.Event> sender, Lamp.Event event, Filter filter) {
                // One event can carry several types. Each type updates its own field, and the
                // component repaints once after all of them.
                for (Lamp.Event.Type t : event.getEventTypes()) {
                    switch (t) {
                        case PowerStatus:
                            lightIsOn = event.getPowerStatus();
                            lightIsOnInitialized = true;
                            break;
                        case DimValue:
                            lightIntensity = event.getDimValue();
                            lightIntensityInitialized = true;
                            break;
                        default:
                            break;
                    }
                }
                repaint();
            }
        };
        getDevice().getDevice().addObserver(lampObserver);
    	
        try {
        	// The image is looked up next to this class. A missing resource is turned into an
        	// IOException so that both failure cases share one handler, and the image field stays
        	// unset.
        	URL imgOnURL = getClass().getResource("LightOn.gif");
        	if (imgOnURL == null)
        		throw new IOException();
            imgOn = ImageIO.read(imgOnURL);
        } catch (IOException e) {
            System.err.println("cannot load light on image");
            e.printStackTrace();
        }
        
        try {
        	URL imgOffURL = getClass().getResource("LightOff.gif");
        	if (imgOffURL == null)
        		throw new IOException();
            imgOff = ImageIO.read(imgOffURL);
        } catch (IOException e) {
            System.err.println("cannot load light off image");
            e.printStackTrace();
        }
        
        this.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent arg0) {
				
				// Clicks in the bottom tenth hit the bar. For example, on a 200-wide component a
				// click at x=50 sets the dim value to 0.25.
				if (arg0.getY() >= 0.9 * getSize().height) {
					// dim
					float newDim = (float) arg0.getX() / (float)getSize().width;
					if (LampRepresentationComponent.this.getDevice().tryEnsureAvailability()) {
						LampRepresentationComponent.this.getDevice().getDevice().setDimValue(newDim);
						LampRepresentationComponent.this.getDevice().releaseAvailability();
					}
				}
				else {
					// set power status
					if (arg0.getClickCount() == 2) {
						if (LampRepresentationComponent.this.getDevice().tryEnsureAvailability()) {
							if (lightIsOnInitialized && lightIsOn)
								LampRepresentationComponent.this.getDevice().getDevice().setPowerStatus(false);
							else
								LampRepresentationComponent.this.getDevice().getDevice().setPowerStatus(true);
	                        LampRepresentationComponent.this.getDevice().releaseAvailability();
						}
					}
				}
			}
        });
        
        // Requests the full status so that the observer can set both flags.
        refresh();
    }
    

    @Override
    public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
        // Re-reads the lamp state once the connection comes back.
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
        if (lampObserver != null) {
            getDevice().getDevice().removeObserver(lampObserver);
            lampObserver = null;
        }
    }
}
