/*
 * Answers device-information queries from the published device descriptions held by a
 * LocalInfrastructure, reading the very map that infrastructure writes into and locking on it for
 * each lookup. Type and property lookups fetch the description stored under an id. Display name
 * and position are then read from its property map as typed maps, and null comes back for an
 * unknown id or for a missing, undeserializable or non-map property. Control and representation
 * classes are gathered in two sets that callers fill through the add methods and read back as
 * array snapshots. Local instances are looked up in ObjectHandler.objects.
 */
package de.milaro.utilities.genericPublisher.localInfrastructure;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;
import de.milaro.core.base.util.Toolbox;
import de.milaro.core.gui.informationprovider.DeviceInformationProvider;
import de.milaro.utilities.genericPublisher.handler.ObjectHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Note, that not all services are implemented, e.g. the Tree is currently always null.
 */
public class LocalDeviceInformationProvider implements DeviceInformationProvider {

	private static final Logger LOGGER = LogManager.getLogger(LocalDeviceInformationProvider.class);

	/**
	 * The same map object as the LocalInfrastructure's, not a copy. Every access locks on the map
	 * itself, as LocalInfrastructure does, so lookups never overlap its adds, removes or clear.
	 */
	private final HashMap<String, PublishedDeviceDescription> pdds;

	private final HashSet<Class<?>> controls = new HashSet<Class<?>>();

	private final HashSet<Class<?>> representations = new HashSet<Class<?>>();

	public LocalDeviceInformationProvider(LocalInfrastructure inf) {
		this.pdds = inf.pdds;
	}

	@Override
	public Type getDeviceType(String id) {
		PublishedDeviceDescription pdd;
		// The lock is held only for the get; the description is used after the lock is released.
		synchronized (pdds) {
			pdd = pdds.get(id);
		}
		if (pdd == null) {
			return null;
		}
		return pdd.getClazz().getType();
	}

	@Override
	public Type[] getInterfaces(Type deviceType) {
		// A type without a Java class yields null, not an empty array.
		if (deviceType.getJavaClass() == null) {
			return null;
		}
		Class<?> deviceClass = deviceType.getJavaClass();
		Class<?>[] interfaces = Toolbox.getAllInterfaces(deviceClass, null).toArray(new Class<?>[0]);
		Type[] ret = new Type[interfaces.length];

		// Each collected interface is wrapped in a Type, in the order of the array built above.
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Type(interfaces[i]);
		}
		return ret;
	}

	@Override
	public PropertyMap getPropertiesMap(String id) {
		PublishedDeviceDescription pdd;
		synchronized (pdds) {
			pdd = pdds.get(id);
		}
		if (pdd == null) {
			return null;
		}
		return pdd.getProperties();
	}

	@SuppressWarnings({
		"unchecked", "rawtypes"
	})
	@Override
	public Map<String, String> getDisplayName(String id) {
		// Going through getPropertiesMap makes an unknown id return null here as well.
		PropertyMap props = getPropertiesMap(id);
		if (props == null) {
			return null;
		}
		Object m;
		try {
			// The property is requested as Map<String, String>; the instanceof check below guards
			// the unchecked cast.
			m = props.get("display-name", new GParameterized(Map.class, GClass.fromClass(String.class),
				GClass.fromClass(String.class)));
		} catch (DeserializableException e) {
			LOGGER.warn("display-name property not deserializable", e);
			return null;
		}

		if (m == null) {
			return null;
		}

		if (!(m instanceof Map)) {
			return null;
		}

		return (Map<String, String>) m;
	}

	@SuppressWarnings({
		"unchecked", "rawtypes"
	})
	@Override
	public Map<String, Position> getPosition(String id) {
		PropertyMap props = getPropertiesMap(id);
		if (props == null) {
			return null;
		}
		Object m;
		try {
			// Same pattern as getDisplayName, with the property deserialized as Map<String,
			// Position>.
			m = props.get("position", new GParameterized(Map.class, GClass.fromClass(String.class),
				GClass.fromClass(Position.class)));
		} catch (DeserializableException e) {
			LOGGER.warn("position property not deserializable", e);
			return null;
		}

		if (m == null) {
			return null;
		}

		if (!(m instanceof Map)) {
			return null;
		}

		return (Map<String, Position>) m;
	}

	@Override
	public Tree getLocalInstanceTree(String id) {
		return null;
	}

	@Override
	public Object getLocalInstance(String id) {
		// The id is looked up through getLeft on ObjectHandler.objects.
		return ObjectHandler.objects.getLeft(id);
	}

	@Override
	public ClassLoader getInformationProviderClassLoader() {
		return LocalDeviceInformationProvider.class.getClassLoader();
	}

	public void addControl(Class<?> clazz) {
		synchronized (controls) {
			controls.add(clazz);
		}
	}

	@Override
	public Class<?>[] getControlComponentClasses() {
		synchronized (controls) {
			// toArray runs under the lock, so the caller gets a snapshot that later addControl
			// calls don't change.
			return controls.toArray(new Class[0]);
		}
	}

	public void addRepresentation(Class<?> clazz) {
		synchronized (representations) {
			representations.add(clazz);
		}
	}

	@Override
	public Class<?>[] getRepresentationComponentClasses() {
		synchronized (representations) {
			return representations.toArray(new Class[0]);
		}
	}

}
