package de.milaro.core.base.cache;

import de.milaro.core.base.gclass.GClass;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache for GClass.getCommonClassLoader().
 * 
 */
public abstract class GClassLoaderCache {
	/**
	 * The cache structure. Keys of this map are GClasses, values are soft references to their common class loader.
	 */
	private static final Map<GClass, SoftReference<ClassLoader>>	cache	= new HashMap<GClass, SoftReference<ClassLoader>>();

	/**
	 * Keyed by GClass equality. A cleared reference, or a null loader from getCommonClassLoader,
	 * leads to recomputing the loader on every call.
	 */
	public static ClassLoader getCommonClassLoader(GClass gclass) {
		SoftReference<ClassLoader> value = cache.get(gclass);
		if (value != null) {
			ClassLoader cl = value.get();
			if (cl != null) {
				return cl;
			}
		}

		ClassLoader cl = gclass.getCommonClassLoader();
		cache.put(gclass, new SoftReference<ClassLoader>(cl));
		return cl;
	}
}
