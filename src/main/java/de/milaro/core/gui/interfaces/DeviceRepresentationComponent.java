package de.milaro.core.gui.interfaces;

import de.milaro.core.base.type.Position;

import javax.swing.JPanel;

/**
 * This interface defines the API for the GUI components which represent a device.
 * 
 * @param <D> the generic device type to be represented.
 * 
 * @see de.milaro.core.gui.interfaces.DeviceControlComponent
 * 
 */
public interface DeviceRepresentationComponent<D> extends GUIComponent<D> {

	
	/**
	 * Implement this method to signal that your {@link DeviceRepresentationComponent} can be 
	 * set to represent a device client with the capabilities c.
	 * 
	 * @param c the capability / device interface
	 * @return true iff this component should be displayed for the device client with the capabilities c
	 */
	boolean isApplicableForRepresenting(Class<?> c);
	
	/**
	 * Should return a {@link JPanel} which is used as component representation.
	 * 
	 * @return a {@link JPanel} which is used as component representation.
	 */
	JPanel getRepresentationPanel();
		
	/**
	 * The position (and size) of the component can be determined during runtime here.
	 * 
	 * @return the {@link Position}  object determining the size of this {@link DeviceRepresentationComponent}.
	 */
	Position getRepresentationDimension();
}
