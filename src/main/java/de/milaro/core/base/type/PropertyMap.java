/*
 * Maps property keys to serialized trees and converts a single entry to a requested type on
 * demand. Every get overload that lacks a class loader or id map falls back to the instance
 * defaults. Each one ends in one of two four-argument forms, which look up the tree and call its
 * getAs.
 */
package de.milaro.core.base.type;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link Map Map<String, Tree>} extension with more deserialization
 * convenience.
 */
public class PropertyMap extends HashMap<String, Tree> {
	/**
	 * Both defaults can be replaced through the setters, and later calls use whichever values are
	 * current at that time.
	 */
	private ClassLoader defaultClassLoader;
	/**
	 * The same id map instance is handed to every call that relies on the default, not a fresh map
	 * per call.
	 */
	private Map<String, Object> defaultIdMap;

	/**
	 * Create a new {@code PropertyMap} whose default {@link ClassLoader} is the
	 * one of the {@code PropertyMap} class and whose default
	 * {@code Map<String, Object> idMap} is a new empty map.
	 */
	public PropertyMap() {
		this(PropertyMap.class.getClassLoader(), new HashMap<String, Object>());
	}

	public PropertyMap(ClassLoader defaultClassLoader) {
		this(defaultClassLoader, new HashMap<String, Object>());
	}

	public PropertyMap(ClassLoader defaultClassLoader,
			Map<String, Object> defaultIdMap) {
		this.defaultClassLoader = defaultClassLoader;
		this.defaultIdMap = defaultIdMap;
	}

	public <T> T get(String key, GClass asClass)
			throws DeserializableException {
		return get(key, asClass, defaultClassLoader, defaultIdMap);
	}

	public <T> T get(String key, Class<T> asClass) throws DeserializableException {
		return get(key, asClass, defaultClassLoader, defaultIdMap);
	}

	public <T> T get(String key, GClass asClass,
			ClassLoader classLoader) throws DeserializableException {
		return get(key, asClass, classLoader, defaultIdMap);
	}

	public <T> T get(String key, Class<T> asClass,
			ClassLoader classLoader) throws DeserializableException {
		return get(key, asClass, classLoader, defaultIdMap);
	}

	public <T> T get(String key, GClass asClass, ClassLoader classLoader,
			Map<String, Object> idMap) throws DeserializableException {
		// With one argument this resolves to HashMap.get, not to the typed overloads.
		Tree value = this.get(key);
		// A missing key, or a key mapped to null, returns null without calling getAs.
		if (value == null) {
			return null;
		}

		return value.getAs(asClass, classLoader, idMap);
	}

	public <T> T get(String key, Class<T> asClass, ClassLoader classLoader,
			Map<String, Object> idMap) throws DeserializableException {
		Tree value = this.get(key);
		if (value == null) {
			return null;
		}

		return value.getAs(asClass, classLoader, idMap);
	}

	public ClassLoader getDefaultClassLoader() {
		return defaultClassLoader;
	}

	public void setDefaultClassLoader(ClassLoader defaultClassLoader) {
		this.defaultClassLoader = defaultClassLoader;
	}

	public Map<String, Object> getDefaultIdMap() {
		return defaultIdMap;
	}

	public void setDefaultIdMap(Map<String, Object> defaultIdMap) {
		this.defaultIdMap = defaultIdMap;
	}
}
