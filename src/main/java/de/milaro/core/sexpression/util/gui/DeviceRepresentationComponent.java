package de.milaro.core.sexpression.util.gui;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Implemented by classes that give a local GUI representation of a device. It is the counterpart
 * of DeviceControlComponent and adds a preferred size for the 2D view.
 */
public interface DeviceRepresentationComponent<D> extends GUIComponent<D> {

		/**
	 * Checks whether a device representation is suitable for a device with the implementation of the given interface.
	 * @param clazz
	 * 			The interface of the device
	 * @return
	 * 			true, iff this representation is suitable for the device interface.
	 */
	public boolean isApplicableForRepresenting( Class<?> clazz );


	/**
	 * Returns a JPanel that can be displayed in GUIs.
	 * 
	 * @return 
	 * 			The JPanel that was composed by the additional GUI applications.
	 */
	public JPanel getRepresentationPanel();

	/**
	 * Get the default dimensions for the 2D representation.
	 * 
	 * @return
	 * 			The preferred dimensions for the representation.
	 */
	public Dimension getRepresentationDimension();

}
