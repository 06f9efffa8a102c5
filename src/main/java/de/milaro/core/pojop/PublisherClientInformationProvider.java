/*
 * Supplies device information to the GUI layer from a PublisherClient and defers to the parent
 * provider whenever the client fails or a property is absent. The property map is fetched once in
 * the constructor and cached. Display name, position and local instance are deserialized from that
 * snapshot on each call. Device type and interfaces are asked of the client live every time. When
 * a dedicated PublisherClientClassLoader is set up, the jars it has fetched so far are scanned for
 * control and representation component classes.
 */
package de.milaro.core.pojop;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;
import de.milaro.core.base.util.ClassFinder;
import de.milaro.core.gui.informationprovider.DeviceInformationProvider;
import de.milaro.core.gui.informationprovider.PropagatingDeviceInformationProvider;
import de.milaro.core.gui.interfaces.DeviceControlComponent;
import de.milaro.core.gui.interfaces.DeviceRepresentationComponent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PublisherClientInformationProvider extends PropagatingDeviceInformationProvider {
	private static Logger LOGGER = LogManager.getLogger(PublisherClientInformationProvider.class);
	
	private PublisherClient client;
	/**
	 * Null unless the four-argument constructor is called with setupClassLoader true; all jar
	 * scanning depends on it being set.
	 */
	private PublisherClientClassLoader classLoader;
	private ClassLoader parentClassLoader;
	/**
	 * PropertyMap of the device, if it was requested properly upon construction time.
	 */
	private PropertyMap properties = null;
	
	/**
	 * No parent provider, this class's own loader as parent, and no dedicated class loader, so no
	 * jar scanning.
	 */
	public PublisherClientInformationProvider(PublisherClient client) {
		this(client, null, PublisherClientInformationProvider.class.getClassLoader(), false);
	}

	public PublisherClientInformationProvider(PublisherClient client, DeviceInformationProvider parent) {
		this(client, parent, PublisherClientInformationProvider.class.getClassLoader(), false);
	}

	public PublisherClientInformationProvider(PublisherClient client, DeviceInformationProvider parent, ClassLoader parentClassLoader) {
		this(client, parent, parentClassLoader, false);
	}
	
	/**
	 * The dedicated loader is installed on the client before the property map is requested, so the
	 * client already holds it for that request.
	 */
	public PublisherClientInformationProvider(PublisherClient client, DeviceInformationProvider parent, ClassLoader parentClassLoader, boolean setupClassLoader) {
		super(parent, parentClassLoader);
		
		this.parentClassLoader = parentClassLoader;
		
		this.client = client;
		classLoader = null;
		if (setupClassLoader) {
			classLoader = new PublisherClientClassLoader(client, parentClassLoader);	
			client.setClassLoader(classLoader);
		}

		// On failure properties stay null, and every property getter below then answers from the
		// parent provider.
		try {
			properties = client.getDeviceProperties();
		} catch (PublisherClient.PublisherClientException e) {
			LOGGER.error("error while getting device properties map", e);
		}
	}

	/**
	 * Returns the union of the parent's classes and every DeviceControlComponent subclass found in
	 * the jars fetched so far. Jars not yet fetched by the loader contribute nothing. The set
	 * drops duplicates.
	 */
	@Override
	public Class<?>[] getControlComponentClasses() {
		Class<?>[] sup = super.getControlComponentClasses();
		
		Set<Class<?>> ret = new HashSet<>();
		
		if (sup != null) ret.addAll(Arrays.asList(sup));
		if (classLoader != null) {
			List<JarFile> jarfiles = classLoader.getJarFiles();
			// Iterating a Collections.synchronizedList requires holding the list's own lock,
			// because the loader may append jars concurrently while resolving classes.
			synchronized (jarfiles) {	
				for(int i = 0;i<jarfiles.size();i++) {
					JarFile jf = jarfiles.get(i);
					ret.addAll(Arrays.asList(ClassFinder.findSubclasses(DeviceControlComponent.class, jf, classLoader)));
				}
			}
			
		}
		return ret.toArray(new Class<?>[ret.size()]);
	}
	
	/**
	 * Same as getControlComponentClasses, but collects DeviceRepresentationComponent subclasses.
	 */
	@Override
	public Class<?>[] getRepresentationComponentClasses() {
		Class<?>[] sup = super.getRepresentationComponentClasses();
		
		Set<Class<?>> ret = new HashSet<>();
		
		if (sup != null) ret.addAll(Arrays.asList(sup));
		if (classLoader != null) {
			
			List<JarFile> jarfiles = classLoader.getJarFiles();
			synchronized (jarfiles) {	
				for(JarFile jf:jarfiles)
					ret.addAll(Arrays.asList(ClassFinder.findSubclasses(DeviceRepresentationComponent.class, jf, classLoader)));
			}
			
		}
		return ret.toArray(new Class<?>[ret.size()]);
	}
	
	/**
	 * The id is ignored on success because the client serves one device; it is passed on only to
	 * the parent fallback.
	 */
	@Override
	public Type getDeviceType(String id) {
		try {
			return client.getDeviceType();
		} catch (PublisherClient.PublisherClientException e) {
			LOGGER.error("error while getting device type", e);
			return super.getDeviceType(id);
		}
	}
	
	@Override
	public PropertyMap getPropertiesMap(String id) {
		// Returns the cached snapshot; changes on the device after construction are not seen.
		if (properties != null) return properties;
		return super.getPropertiesMap(id);
	}

	/**
	 * Reads the "display-name" property as a map from String to String. The parent's answer is
	 * used when no map was fetched, the property deserializes to null, or deserialization fails.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, String> getDisplayName(String id) {
		if (properties == null) return super.getDisplayName(id);
		
		Map<String, String> m;
		try {
			// The generic target type is described at runtime with GParameterized, so the raw
			// result is cast to the map type. The class loader here is null when no dedicated
			// loader was set up.
			m = (Map)properties.get("display-name", new GParameterized(Map.class, GClass.fromClass(String.class), GClass.fromClass(String.class)), classLoader);
		} catch (DeserializableException e) {
			LOGGER.warn("deserializing display-name property failed", e);
			m = null;
		}
		
		if (m != null) return m;
		return super.getDisplayName(id);
	}
	
	/**
	 * Asks the client on each call, ignoring deviceType unless the parent fallback is used.
	 */
	@Override
	public Type[] getInterfaces(Type deviceType) {
		try {
			return client.getInterfaces();
		} catch (PublisherClient.PublisherClientException e) {
			LOGGER.error("error while getting device interfaces", e);
			return super.getInterfaces(deviceType);
		}
	}
	
	/**
	 * Reads the "local-instance" property as a plain Tree. It falls back to the parent when the
	 * property is missing or fails to deserialize.
	 */
	@Override
	public Tree getLocalInstanceTree(String id) {
		if (properties == null) return super.getLocalInstanceTree(id);
		
		Tree e = null;
		try {
			e = properties.get("local-instance", Tree.class, classLoader);
		} catch (DeserializableException e1) {
			LOGGER.warn("deserializing position property failed", e1);
		}
		
		if (e != null) return e;
		return super.getLocalInstanceTree(id);	
	}

	/**
	 * Reads "position" as a map from String to Position, with the same fallback rules as the
	 * display name.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, Position> getPosition(String id) {
		if (properties == null) return super.getPosition(id);
		
		Map<String, Position> m;
		try {
			m = (Map)properties.get("position", new GParameterized(Map.class, GClass.fromClass(String.class), GClass.fromClass(Position.class)), classLoader);
		} catch (DeserializableException e) {
			LOGGER.warn("deserializing position property failed", e);
			m = null;
		}
		
		if (m != null) return m;
		return super.getPosition(id);
	}
	
	/**
	 * Prefers the dedicated loader, which can fetch classes from the publisher; otherwise returns
	 * the parent loader given at construction.
	 */
	@Override
	public ClassLoader getInformationProviderClassLoader() {
		return classLoader != null ? classLoader : parentClassLoader;
	}
}
