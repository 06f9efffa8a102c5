/*
 * Serves as a base provider that forwards every DeviceInformationProvider query to an optional
 * parent. This lets providers be chained, with subclasses overriding only the queries they answer.
 * Without a parent, each query returns null, except the class loader query, which returns the
 * loader given at construction.
 */
package de.milaro.core.gui.informationprovider;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;

import java.util.Map;

// delegates all requests to the parent provider, if there is one
public class PropagatingDeviceInformationProvider implements DeviceInformationProvider {

	/**
	 * May be null, which marks the root of a chain.
	 */
	private final DeviceInformationProvider parent;
	private final ClassLoader classLoader;
	
	public PropagatingDeviceInformationProvider(DeviceInformationProvider parent) {
		// Defaults to the loader that loaded this class.
		this(parent, PropagatingDeviceInformationProvider.class.getClassLoader());
	}
	public PropagatingDeviceInformationProvider(DeviceInformationProvider parent, ClassLoader classLoader) {
		this.parent = parent;
		this.classLoader = classLoader;
	}


	@Override
	public Class<?>[] getControlComponentClasses() {
		if(parent!=null) {
			return parent.getControlComponentClasses();
		}
		return null;
	}


	@Override
	public Class<?>[] getRepresentationComponentClasses() {
		if(parent!=null) {
			return parent.getRepresentationComponentClasses();
		}
		return null;
	}


	@Override
	public Map<String, String> getDisplayName(String instanceID) {
		if(parent!=null) {
			return parent.getDisplayName(instanceID);
		}
		return null;
	}


	@Override
	public Type[] getInterfaces(Type deviceType) {
		if(parent!=null) {
			return parent.getInterfaces(deviceType);
		}
		return null;
	}


	@Override
	public Tree getLocalInstanceTree(String instanceID) {
		if(parent!=null) {
			return parent.getLocalInstanceTree(instanceID);
		}
		return null;
	}


	@Override
	public Object getLocalInstance(String instanceID) {
		if(parent!=null) {
			return parent.getLocalInstance(instanceID);
		}
		return null;
	}


	@Override
	public Map<String, Position> getPosition(String instanceID) {
		if(parent!=null) {
			return parent.getPosition(instanceID);
		}
		return null;
	}


	@Override
	public PropertyMap getPropertiesMap(String instanceID) {
		if(parent!=null) {
			return parent.getPropertiesMap(instanceID);
		}
		return null;
	}


	@Override
	public Type getDeviceType(String instanceID) {
		if(parent!=null) {
			return parent.getDeviceType(instanceID);
		}
		return null;
	}
	@Override
	public ClassLoader getInformationProviderClassLoader() {
		if(parent!=null) {
			return parent.getInformationProviderClassLoader();
		}
		// Only the chain's root answers with its own loader; a loader passed to a provider that
		// has a parent is never returned.
		return classLoader;
	}
}
