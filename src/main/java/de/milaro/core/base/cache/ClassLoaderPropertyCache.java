package de.milaro.core.base.cache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * A cache for ClassLoader properties.
 * 
 */
public abstract class ClassLoaderPropertyCache {
	/**
	 * The cache structure. Keys are ClassLoaders from which the values came. Values are maps with property names (paths)
	 * to Properties.<br>
	 * ClassLoaders are kept weak, i.e. they can be reclaimed by the GC, while Properties are kept soft, i.e. they can
	 * be used for caching as long as the JVM has no need for lots of memory.
	 */
	private static final Map<ClassLoader, Map<String, SoftReference<Properties>>>	cache	= new WeakHashMap<ClassLoader, Map<String, SoftReference<Properties>>>();

	/**
	 * Returns the properties loaded from path through cl, or null if cl has no such resource. Hits
	 * and misses are both cached per loader.
	 */
	public static Properties getClassLoaderProperty(ClassLoader cl, String path) throws IOException {
		Map<String, SoftReference<Properties>> clCache = cache.get(cl);
		if (clCache == null) {
			clCache = new HashMap<String, SoftReference<Properties>>();
			cache.put(cl, clCache);
		}

		// If there is already a Properties related to the given path and ClassLoader, return it.
		if (clCache.containsKey(path)) {
			// A missing resource is stored with a null reference, so null is returned at once
			// without looking the resource up again.
			SoftReference<Properties> value = clCache.get(path);
			if (value == null) {
				return null;
			}
			// A reference cleared by the garbage collector falls through to reloading.
			Properties ret = value.get();
			if (ret != null) {
				return ret;
			}
		}

		// Otherwise, create a new one and return it.
		Properties ret = null;
		SoftReference<Properties> value = null;
		InputStream is = cl.getResourceAsStream(path);
		if (is != null) {
			try {
				ret = new Properties();
				ret.load(is);
			} finally {
				is.close();
			}

			value = new SoftReference<Properties>(ret);
		}
		// A null value here records a miss, which the containsKey check above honours.
		clCache.put(path, value);
		return ret;
	}
}
