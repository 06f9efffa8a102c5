package de.milaro.core.sexpression.util;

import de.milaro.core.base.Position;
import de.milaro.core.sexpression.SExpression;

/**
 * This interface is to be used by classes that intend to provide machine-
 * specific information about devices to other classes.
 *
 */
public interface DeviceInformationProvider {

	/**
	 * @param	id		the device ID
	 * @return			the local (adapted) device instance, or null
	 * 					if no such instance could be found
	 */
	SExpression getLocalInstanceSExpression(SExpression id);
	
	
	/**
	 * @param id		the device id
	 * @return			the name of the class that can be used for local
	 * 					representation and/or control of the device. Might be
	 * 					null, or an empty string if there is no such class.
	 */
	String getDeviceClassName(SExpression id);
	
	/**
	 * 
	 * @param interfaceName		the fully qualified class name of the interface for the device
	 * @return 					the interfaces for the device
	 */
	Class<?>[] getInterfaces(String interfaceName);
	
	
	/**
	 * @param id		the device id
	 * @return			the display name of the device
	 */
	String getDisplayName(SExpression id);
	
	/**
	 * Looks up the position of the device with the given id. Unlike the other lookups here, no
	 * result is stated for an unknown id, so callers cannot rely on null or a default value.
	 */
	Position getPosition(SExpression id);
	
	/**
	 * @return		an array of names of all local control components
	 */
	String[] getControlComponentClassNames();
	
	/**
	 * @return		an array of names of all local representation components
	 */
	String[] getRepresentationComponentClassNames();
}
