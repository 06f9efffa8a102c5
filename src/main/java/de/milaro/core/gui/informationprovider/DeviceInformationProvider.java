package de.milaro.core.gui.informationprovider;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;

import java.util.Map;

/**
 * Provides information (e.g. type, display name, position, properties) about the available devices
 * and other remote components (services), as well as the available GUI component classes.
 */
public interface DeviceInformationProvider {
	
	/**
	 * Every query is keyed by the instance ID string. The propagating implementation returns null
	 * for all of them when it has no parent.
	 */
	Type getDeviceType(String instanceID);
	
	Type[] getInterfaces(Type deviceType);
	
	Map<String, String> getDisplayName(String instanceID);
	
	Map<String, Position> getPosition(String instanceID);
	
	PropertyMap getPropertiesMap(String instanceID);

	Tree getLocalInstanceTree(String instanceID);
	
	Object getLocalInstance(String instanceID);
	
	ClassLoader getInformationProviderClassLoader();
	
	Class<?>[] getControlComponentClasses();
	
	Class<?>[] getRepresentationComponentClasses();
}
