/*
 * Keeps one ClassDescriptor per Class in a static map of soft references, so a descriptor is
 * rebuilt only after the garbage collector has cleared it; the one-argument lookup passes an empty
 * type variable map.
 */
package de.milaro.core.base.cache;

import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.gclass.GClass;

import java.lang.ref.SoftReference;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache for ClassDescriptors.
 * 
 */
public abstract class ClassDescriptorCache {
	private static final Map<Class<?>, SoftReference<ClassDescriptor>>	cache	= new HashMap<Class<?>, SoftReference<ClassDescriptor>>();

	public static ClassDescriptor getClassDescriptor(Class<?> clazz) {
		return getClassDescriptor(clazz, new HashMap<TypeVariable<?>, GClass>());
	}

	public static ClassDescriptor getClassDescriptor(Class<?> clazz,
			Map<TypeVariable<?>, GClass> typevarmap) {
		SoftReference<ClassDescriptor> value = cache.get(clazz);
		if (value != null) {
			ClassDescriptor cd = value.get();
			if (cd != null) {
				return cd;
			}
		}
		// Reached for a missing entry or a cleared reference; on a hit the given typevarmap is not
		// consulted, so the cached descriptor keeps the bindings it was built with.
		ClassDescriptor cd = new ClassDescriptor(clazz, typevarmap);
		cache.put(clazz, new SoftReference<ClassDescriptor>(cd));
		return cd;
	}
}
