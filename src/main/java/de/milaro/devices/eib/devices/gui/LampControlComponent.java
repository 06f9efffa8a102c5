/*
 * Shows a Swing panel that controls a lamp with on and off buttons, press-and-hold buttons for
 * gradual dimming, and a slider for the dim level. Each command is sent inside a
 * tryEnsureAvailability and releaseAvailability pair on the device wrapper, and is dropped without
 * feedback when availability is not granted. A lamp observer registered in initialize moves the
 * slider to the dim values the lamp reports, and close removes that observer. getDevice() must
 * already return the device when initialize runs, because it is dereferenced straight away.
 */
package de.milaro.devices.eib.devices.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.eib.devices.Lamp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JSlider;

public class LampControlComponent extends AbstractControlComponent<Lamp> {
	private JSlider dimSlider;
	/**
	 * Last dim value reported by the lamp. It is kept apart from the slider so that a repeated
	 * report does not reset the slider, and it starts at 0 like the slider.
	 */
	private float dimValue;
	private JButton onButton;
	private JButton offButton;
	private JButton gradualDimUp;
	private JButton gradualDimDown;
	/**
	 * Kept so that close can remove the same observer instance that initialize added.
	 */
	private Observer<Lamp.Event> lampObserver;
	

    private static final long serialVersionUID = 1628343719116680213L;
    
    public LampControlComponent() {
        super(100, Lamp.class, "Lamp");
    }
        

    @Override
    public void initialize() {  	
    	
        onButton = new JButton("on");
        onButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Availability is taken for this one command and released right after it, so no
                // lock is held between clicks.
                if (getDevice().tryEnsureAvailability()) {
                    getDevice().getDevice().setPowerStatus(true);
                    getDevice().releaseAvailability();
                }
            }
        });
        
        offButton = new JButton("off");
        offButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (getDevice().tryEnsureAvailability()) {
                    getDevice().getDevice().setPowerStatus(false);
                    getDevice().releaseAvailability();
                }
            }
        });
        
        gradualDimUp = new JButton("brighter");
        // A mouse listener is used instead of an action listener because dimming has to run only
        // while the button is held: a press starts it and the release stops it.
        gradualDimUp.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mouseReleased(MouseEvent arg0) {
                if (getDevice().tryEnsureAvailability()) {
                    getDevice().getDevice().stopGradualDimming();
                    getDevice().releaseAvailability();
                }
            }
            
        	@Override
        	public void mousePressed(MouseEvent arg0) {
                if (getDevice().tryEnsureAvailability()) {
                    getDevice().getDevice().startGradualDimming(Lamp.DimType.BRIGHTER);
                    getDevice().releaseAvailability();
                }
        	}
		});
        
        gradualDimDown = new JButton("darker");
        gradualDimDown.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mouseReleased(MouseEvent arg0) {
                if (getDevice().tryEnsureAvailability()) {
                    getDevice().getDevice().stopGradualDimming();
                    getDevice().releaseAvailability();
                }
            }
        	
        	
        	@Override
        	public void mousePressed(MouseEvent arg0) {
                if (getDevice().tryEnsureAvailability()) {
                    getDevice().getDevice().startGradualDimming(Lamp.DimType.DARKER);
                    getDevice().releaseAvailability();
                }
        	}
		});
        
        int dimStart = 0;
        // Slider positions 0 to 100 map to dim values 0.0 to 1.0 by dividing by 100, and the
        // observer multiplies by 100 to go back.
        dimSlider = new JSlider(0, 100, dimStart);
        dimSlider.setMinorTickSpacing(10);
        dimSlider.setPaintLabels(false);
        dimSlider.setPaintTicks(true);
        
        // A value is sent only when the mouse is released, so a drag sends a single command rather
        // than one for every step in between.
        dimSlider.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mouseReleased(MouseEvent e) {
                JSlider slider = (JSlider)e.getSource();
                if (!slider.getValueIsAdjusting()) {
                    if (getDevice().tryEnsureAvailability()) {
                        int value = slider.getValue();
                        // This local shadows the dimValue field, so the field keeps the value last
                        // reported by the lamp, not the one just sent. For example, slider
                        // position 35 gives 0.35f.
                        float dimValue = (float) value / 100f;
                        getDevice().getDevice().setDimValue(dimValue);
                        getDevice().releaseAvailability();
                    }
                }
            }
        });
        
        lampObserver = new Observer<Lamp.Event>() {
            
            @Override
            public void notify(Observable<? extends Lamp.Event> sender, Lamp.Event event, Filter filter) {
                // The slider moves only when the reported dim value differs from the one stored.
                // Setting the model value does not fire the slider's mouse listener, so no command
                // goes back to the lamp.
                if (dimValue != event.getDimValue()) {
                    dimValue = event.getDimValue();
                    // The value is truncated, not rounded: 0.42f gives 42, and 0.999f gives 99.
                    int dimPos = (int)(dimValue * 100);
                    dimSlider.getModel().setValue(dimPos);
                }
            }
        };
        getDevice().getDevice().addObserver(lampObserver);
        
        // Asks for the current dim level so that the observer can set the slider's starting
        // position. The observer is registered above so that the answer has a listener.
        if (getDevice().tryEnsureAvailability()) {
            getDevice().getDevice().refreshDimStatus();
            getDevice().releaseAvailability();
        }
        
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateGaps(true);  
        layout.setAutoCreateContainerGaps(true);  
        // Rows are stacked as on/off buttons, slider, then darker/brighter buttons. The empty
        // sequential group adds no space.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(onButton)
                    .addComponent(offButton))
                .addGroup(layout.createSequentialGroup())
                .addComponent(dimSlider)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(gradualDimDown)
                        .addComponent(gradualDimUp))
        );  
        // A fixed 10-pixel gap separates the on/off row from the slider.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(onButton)
                    .addComponent(offButton))
                .addGap(10)
                .addGroup(layout.createSequentialGroup())
                .addComponent(dimSlider)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(gradualDimDown)
                        .addComponent(gradualDimUp))                
            
        );
        
        
        
    }

    /**
     * GUI events are ignored here. Unlike the other panels, this one does not refresh on
     * reconnect.
     */
    @Override
    public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
    }

    @Override
    public void close() {
        // The null check and reset make close safe to call twice, and a second call does nothing.
        if (lampObserver != null) {
            getDevice().getDevice().removeObserver(lampObserver);
            lampObserver = null;
        }
    }

  
}
