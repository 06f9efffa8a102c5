/*
 * Builds a Swing panel that sends power on, power off and status refresh requests to a PowerSocket
 * and shows its replies in a read-only text field. Each button handler brackets its single device
 * call with tryEnsureAvailability and releaseAvailability, and releases only after a successful
 * acquire. initialize creates the widgets, lays them out and only then registers an observer that
 * rewrites the status text from socket events. close removes that same observer again.
 */
package de.milaro.devices.eib.devices.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.eib.devices.PowerSocket;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Control panel for a power socket with on, off and refresh buttons and a read-only field showing
 * power state and current.
 */
public class PowerSocketControlComponent extends AbstractControlComponent<PowerSocket> {
    
    private JButton onButton;
    private JButton offButton;
    private JButton refreshButton;
    private JLabel onOffStatusLabel;
    /**
     * Written only by the socket observer below. Users cannot edit it.
     */
    JTextField powerSocketStatus;
    /**
     * Holds the exact observer instance registered in initialize so close can remove it. It is
     * null before initialize and after close.
     */
    private Observer<PowerSocket.Event> socketObserver;

    private static final long serialVersionUID = 1628343719116680213L;
    
    public PowerSocketControlComponent() {
        super(100, PowerSocket.class, "Steckdose");
    }
        

    /**
     * The widgets, and the status field in particular, are created before the observer is
     * registered, so an event that arrives right after registration always finds the field in
     * place.
     */
    @Override
    public void initialize() {  	
    	
        onButton = new JButton("an");
        onButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // When availability cannot be obtained, the click is dropped without feedback.
                if (getDevice().tryEnsureAvailability()) {
                    getDevice().getDevice().setPowerStatus(true);
                    getDevice().releaseAvailability();
                }
            }
        });
        
        offButton = new JButton("aus");
        offButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (getDevice().tryEnsureAvailability()) {
                    getDevice().getDevice().setPowerStatus(false);
                    getDevice().releaseAvailability();
                }
            }
        });
        
        refreshButton = new JButton("aktualisieren");
        refreshButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only sends a request. The field changes only if a matching event then reaches
                // the socket observer.
                if (getDevice().tryEnsureAvailability()) {
                    getDevice().getDevice().refreshStatus();
                    getDevice().releaseAvailability();
                }
            }
        });
        
        onOffStatusLabel = new JLabel("Status: ");
        // Stays "unknown" until an on/off or current event arrives. This component sends no status
        // request during initialize, so that may only happen after the refresh button is pressed.
        powerSocketStatus = new JTextField("unknown");
        powerSocketStatus.setEditable(false);
                
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateGaps(true);  
        layout.setAutoCreateContainerGaps(true);  
        // The button row sits above the status row, and both rows are left-aligned.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(onButton)
                    .addComponent(offButton)
                    .addComponent(refreshButton))
                .addGroup(layout.createSequentialGroup()
                        .addComponent(onOffStatusLabel)
                        .addComponent(powerSocketStatus))
        );  
        // Both rows are non-resizable parallel groups, so the buttons and the status row keep
        // their preferred heights instead of stretching vertically.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(onButton)
                    .addComponent(offButton)
                    .addComponent(refreshButton))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(onOffStatusLabel)
                        .addComponent(powerSocketStatus))                
            
        );
        
        // Both handled event types produce the same text, e.g. "active (120 milliamperes)" or
        // "inactive". Other event types leave the field unchanged.
        getDevice().getDevice().addObserver(socketObserver = new Observer<PowerSocket.Event>() {
            
            @Override
            public void notify(Observable<? extends PowerSocket.Event> sender, PowerSocket.Event event, Filter filter) {
                // The two checks are separate ifs rather than else-if. Because getEventType
                // returns one type per event, at most one branch runs.
                if (event.getEventType() == PowerSocket.Event.Type.SocketOnOffStatusChanged) {
                    // When the power status is false, the text is "inactive" and the current is
                    // not shown. For example, an event reporting off with 40 milliamperes still
                    // shows "inactive".
                    powerSocketStatus.setText(event.getPowerStatus() ? 
                                              "active (" + event.getMilliAmperes() + " milliamperes)" :
                                              "inactive");
                }
                if (event.getEventType() == PowerSocket.Event.Type.SocketCurrentChanged) {
                    powerSocketStatus.setText(event.getPowerStatus() ? 
                                              "active (" + event.getMilliAmperes() + " milliamperes)" :
                                              "inactive");
                }
            }
        });
    }

    /**
     * GUI events, including connection changes, are ignored here.
     */
    @Override
    public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
        
    }

    @Override
    public void close() {
        // The null check makes a second close, or a close before initialize, do nothing rather
        // than remove an observer twice.
        if (socketObserver != null) {
            getDevice().getDevice().removeObserver(socketObserver);
            socketObserver = null;
        }
    }
}
