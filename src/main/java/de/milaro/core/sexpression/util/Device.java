package de.milaro.core.sexpression.util;

import de.milaro.core.sexpression.SExpression;

/**
 * Interface for a device. A device consists of a {@link SExpression} id and
 * a wrapped devices D, where D object encapsulates the programmatic interface
 * to the device and can then used for communication with the device.
 * 
 *
 * @param <D>		the device object type
 */
public interface Device<D> {
	
	/**
	 * @return		the device
	 */
	D getDevice();
	
	/**
	 * @return		true, if the device is currently available; false, if
	 * 				it is not available (yet).
	 */
	boolean isAvailable();
	
	/**
	 * @return		the device ID
	 */
	SExpression getID();
}
