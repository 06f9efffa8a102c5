/*
 * Shows a small panel that reports whether a motion sensor detects activity. The text field reads
 * "unbekannt" until the first sensor event arrives, and then reads "ja" or "nein". The refresh
 * button, initialize, and GUI events reporting a restored connection all ask the sensor for its
 * status, and the registered observer writes the reply into the field. close unregisters the
 * observer.
 */
package de.milaro.devices.eib.devices.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.eib.devices.MotionSensor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class MotionSensorControlComponent extends AbstractControlComponent<MotionSensor> {
    
    private static final long serialVersionUID = 7083091325645236982L;
    private JLabel motionLabel;
    JTextField motionStatusTF;
    private JButton refreshButton;
    
    /**
     * Last motion state reported by the sensor, or false before any report.
     */
    boolean motion = false;
    
    /**
     * Because it is transient, this observer is not serialized. After deserialization it is null,
     * and close does nothing until initialize registers a new one.
     */
    private transient Observer<MotionSensor.Event> motionObserver;
    
    public MotionSensorControlComponent() {
        super(100, MotionSensor.class, "Bewegungssensor");
    }
    
    /**
     * The request is skipped without notice when availability cannot be obtained.
     */
    public void refresh() {
        if (getDevice().tryEnsureAvailability()) {
            getDevice().getDevice().refreshStatus();
            getDevice().releaseAvailability();
        }
    }

    @Override
    public void initialize() {
        
        motionLabel = new JLabel("Aktivit\u00e4t:");
        motionStatusTF = new JTextField("unbekannt");
        motionStatusTF.setEditable(false);
        
        refreshButton = new JButton("aktualisieren");
        refreshButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        
        // Removes an observer from an earlier initialize so that events are not handled twice.
        if (motionObserver != null)
            getDevice().getDevice().removeObserver(motionObserver);
        motionObserver = new Observer<MotionSensor.Event>() {

            @Override
            public void notify(Observable<? extends MotionSensor.Event> sender, MotionSensor.Event event,
                    Filter filter) {
                // Every sensor event overwrites the field, whatever motion state it carries.
                motion = event.isMotionDetected();
                motionStatusTF.setText(motion ? "ja" : "nein");
            }
        };
        getDevice().getDevice().addObserver(motionObserver);
        
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The label and text field share a row, and the field may stretch up to Short.MAX_VALUE
        // wide. The refresh button is centered under that row.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(motionLabel)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(motionStatusTF, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addComponent(refreshButton))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(motionLabel)
                        .addComponent(motionStatusTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(refreshButton)
                    .addContainerGap())
        );
        // The status request comes after the observer is registered so that the reply has a
        // listener.
        refresh();
    }
    
    @Override
    public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
        if ((event instanceof ConnectionStatusEvent) && (((ConnectionStatusEvent) event).isConnected()))
            refresh();
    }

    @Override
    public void close() {
        if (motionObserver != null) {
            getDevice().getDevice().removeObserver(motionObserver);
            motionObserver = null;
        }
    }
}
