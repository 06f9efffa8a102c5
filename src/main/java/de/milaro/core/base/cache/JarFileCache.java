/*
 * Reads resources next to a given class and keeps their bytes in a static map shared by all
 * instances, keyed by package path plus resource name and held through soft references. A key
 * mapped to null records a missing resource, which getData then answers with null without asking
 * the class loader again.
 */
package de.milaro.core.base.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JarFileCache {
	private static final Logger	LOGGER		= LogManager.getLogger(JarFileCache.class);

	private static final Map<String, SoftReference<byte[]>>	cache	= new HashMap<String, SoftReference<byte[]>>();

	private final Class<?>		lookClass;
	private final String		lookPath;
	/**
	 * When false, a missing resource is never recorded, so each lookup for it goes back to the
	 * class loader.
	 */
	private final boolean		storeNotFound;

	public JarFileCache(Class<?> clazz) {
		this(clazz, true);
	}

	public JarFileCache(Class<?> clazz, boolean notFound) {
		lookClass = clazz;
		// Example: a class in package de.milaro.x gives "de/milaro/x/", so name "a.txt" is keyed
		// "de/milaro/x/a.txt".
		lookPath = clazz.getPackage().getName().replace('.', '/') + '/';
		storeNotFound = notFound;
	}

	public byte[] getData(String name) {
		if (!cache.containsKey(lookPath + name)) {
			return loadResource(name);
		}
		SoftReference<byte[]> ref = cache.get(lookPath + name);
		if (ref == null) {
			return null;
		}
		byte[] ret = ref.get();
		if (ret == null) {
			return loadResource(name);
		}
		return ret;
	}

	private byte[] loadResource(String name) {
		InputStream is = lookClass.getResourceAsStream(name);
		if (is == null) {
			if (storeNotFound) {
				cache.put(lookPath + name, null);
			}
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int result;
			while ((result = is.read(buffer)) > -1) {
				out.write(buffer, 0, result);
			}
		} catch (IOException e) {
			LOGGER.warn("IOException occurred", e);
			// A read failure stores nothing, so the next call tries again.
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				LOGGER.warn("IOException occurred", e);
			}
		}
		byte[] file = out.toByteArray();
		SoftReference<byte[]> ref = new SoftReference<byte[]>(file);
		cache.put(lookPath + name, ref);
		return file;
	}
}
