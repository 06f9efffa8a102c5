package de.milaro.core.gui.interfaces;

import javax.swing.JPanel;

/**
 * This interface defines the API for the GUI components which control a device.
 * 
 * @param <D> the generic device type to be controlled.
 * 
 * @see de.milaro.core.gui.interfaces.DeviceRepresentationComponent
 * 
 */
public interface DeviceControlComponent<D> extends GUIComponent<D> {

	/**
	 * Used to determine if a certain device client can be added (by checking the capabilities 
	 * which are defined by the type {@code D}).
	 * 
	 * @param c the capabilities/interfaces of the device client
	 * @return true iff a certain device client can be added 
	 */
	boolean isApplicableForControlling(Class<?> c);
	
	/**
	 * Used to get the actual control panel.
	 * 
	 * @return the control panel for the controlled device
	 */
	JPanel getControlPanel();
}
