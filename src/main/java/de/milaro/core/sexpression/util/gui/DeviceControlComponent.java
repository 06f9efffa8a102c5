package de.milaro.core.sexpression.util.gui;

import javax.swing.JPanel;

/**
 * This interface is implemented by all classes that provide local GUI controllers for devices.
 * Controllers considered as local GUI components provide GUI elements that can be used to control a device.
 * Furthermore they are usually specific to a certain interface or an own implementation of a device.
 *
 * @param <D> 
 * 			The class of the device object
 */
public interface DeviceControlComponent<D> extends GUIComponent<D> {

		/**
	 * Checks whether a device controller is suitable for a device with the implementation of the given interface.
	 * 
	 * @param clazz
	 * 			The interface of the device
	 * @return
	 * 			true, iff this controller is suitable for the device interface.
	 */	
	public boolean isApplicableForControlling( Class<?> clazz );

	
	/**
	 * Returns a JPanel that can be displayed in GUIs.
	 * 
	 * @return 
	 * 			The JPanel that was composed by the additional GUI applications.
	 */
	public JPanel getControlPanel();
}
