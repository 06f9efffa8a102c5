package de.milaro.core.base.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Library class to extract a jar file content of a class including all other
 * resources contained in the jar.
 * 
 */
public abstract class GetJarData {

	private static final Logger LOGGER = LogManager.getLogger(GetJarData.class);

	/**
	 * simple cache
	 */
	private static final Map<URL, SoftReference<byte[]>> jarDataCache = new HashMap<>();

	/**
	 * Returns the cached array itself, shared with every other caller, or null. An entry whose
	 * data was collected is removed so it is rebuilt next time.
	 */
	private static byte[] getFromCache(URL url) {
		synchronized (jarDataCache) {
			final SoftReference<byte[]> value = jarDataCache.get(url);
			if (value != null) {
				final byte[] ret = value.get();
				if (ret != null) {
					LOGGER.debug("getJarData: using cached jar data for " + url);
					return ret;
				} else {
					LOGGER.debug("getJarData: memory pressure for " + url);
					jarDataCache.remove(url);
				}
			}
			return null;
		}
	}

	/**
	 * A later call for the same URL replaces the earlier entry.
	 */
	private static void addToCache(URL url, byte[] data) {
		final SoftReference<byte[]> value = new SoftReference<>(data);
		synchronized (jarDataCache) {
			jarDataCache.put(url, value);
		}
	}

	/**
	 * transform binary java class name to fully qualified resource name
	 * 
	 * @param className
	 *            class name
	 * @return fully qualified resource name
	 */
	public static String classNameToResourceName(String className) {
		return className.replace(".", "/") + ".class";
	}

	/**
	 * Tries to extract the class from its jar archive and returns the class
	 * file with all other additional resources respecting the jar folder
	 * structure
	 * 
	 * @param clazz
	 *            the class
	 * @return extracted class and jar structure, null on any error
	 */
	public static byte[] getJarData(Class<?> clazz) {
		LOGGER.debug("getJarData: jar file data of " + clazz + " requested");
		return getJarData(classNameToResourceName(clazz.getName()),
				clazz.getClassLoader());
	}

	/**
	 * Tries to extract the data of a jar file
	 * 
	 * @param resourceName
	 *            name of a resource contained in the requested jar archive
	 * @param classLoader
	 *            the class loader to load from, null for the class loader of
	 *            this class
	 * @return the jar data, null on any error
	 */
	public static byte[] getJarData(String resourceName, ClassLoader classLoader) {
		LOGGER.debug("getJarData: search for resource " + resourceName);

		byte[] ret = null;

		if (classLoader == null)
			classLoader = GetJarData.class.getClassLoader();

		URL url = classLoader.getResource(resourceName);
		if (url == null) {
			LOGGER.debug("getJarData: cannot find resource " + resourceName);
			return null;
		}
		LOGGER.debug("getJarData: found resource at URL " + url);

		// local file system
		if ("file".equals(url.getProtocol())) {
			String urlString = url.toString();
			// The base path is the resource URL minus the resource name. For example,
			// "file:/app/classes/a/B.class" with "a/B.class" gives "file:/app/classes/".
			if (urlString.endsWith(resourceName)) {
				final String baseURIPath = urlString.substring(0, urlString
						.length()
						- resourceName.length());
				LOGGER
						.debug("getJarData: valid local file system URL with base path "
								+ baseURIPath);

				URI baseURI;
				URL baseURL = null;

				// create file from base path
				try {
					baseURI = new URI(baseURIPath);
				} catch (URISyntaxException e) {
					LOGGER.error(e, e);
					return null;
				}

				// If the base URI cannot become a URL, baseURL stays null. The jar is still built
				// but is neither looked up in nor added to the cache.
				try {
					baseURL = baseURI.toURL();

					// try simple cache lookup
					ret = getFromCache(baseURL);
					if (ret != null)
						return ret;
				} catch (MalformedURLException e) {
					// ignore
				}

				// if we are here, then we found local files containing the
				// class.
				LOGGER.debug("getJarData: creating jar data for directory");

				// Packs the whole base directory into an in-memory jar, with entry names relative
				// to the base path.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					JarOutputStream jos = new JarOutputStream(baos);
					add(new File(baseURI), jos, baseURIPath);

					jos.close();
				} catch (IOException e) {
					LOGGER.error(e, e);
					return null;
				}
				ret = baos.toByteArray();

				// add to simple cache
				if (baseURL != null)
					addToCache(baseURL, ret);

				return ret;
			} else {
				// No return here: control goes on to the protocol check below, which returns null
				// for "file".
				LOGGER
						.error("getJarData: URL "
								+ urlString
								+ " does not end with requested resourceName "
								+ resourceName);
			}
		}

		// jar file
		if (!"jar".equals(url.getProtocol())) {
			LOGGER
					.error("getJarData: resource URL "
							+ url
							+ " is neither a local file nor located inside a jar file, exiting");
			return null;
		}

		// get jar URL
		final String jarLocation = url.getPath().substring(0,
				url.getPath().lastIndexOf("!"));
		LOGGER.debug("getJarData: jar location is " + jarLocation);

		try {
			url = new URL(jarLocation);
		} catch (MalformedURLException e) {
			LOGGER.error(
					"getJarData: cannot create jar url", e);
			return null;
		}
		LOGGER.debug("getJarData: jar location URL is " + url);

		// try simple cache lookup
		ret = getFromCache(url);
		if (ret != null)
			return ret;

		// download raw data
		InputStream in;
		LOGGER.debug("getJarData: opening jar input stream...");
		try {
			in = url.openStream();
		} catch (IOException e) {
			LOGGER.error(
					"getJarData: cannot open InputStream for jar URL", e);
			return null;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		LOGGER.debug("getJarData: copy jar data...");
		try {
			final byte[] bytes = new byte[4096];
			int len;
			// read returns -1 only at end of stream. A read of 0 bytes just loops again.
			while ((len = in.read(bytes)) > -1) {
				out.write(bytes, 0, len);
			}
		} catch (IOException e) {
			LOGGER.error(
					"getJarData: error while reading from jar InputStream",
					e);
			return null;
		} finally {
			// Runs on both success and failure. A failing close is ignored because the data has
			// already been read or the call is already returning null.
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}

		ret = out.toByteArray();

		// add to simple cache
		addToCache(url, ret);
		LOGGER.debug("getJarData: jar data downloaded successfully. Got "
				+ ret.length + " bytes of data.");
		return ret;
	}

	/**
	 * adds all directory contents including subdirectories to
	 * a jar stream
	 * @param source the source directory
	 * @param target the target jar stream
	 * @param baseURIPath the base URI path
	 * @throws IOException on error
	 */
	private static void add(File source, JarOutputStream target,
			String baseURIPath) throws IOException {
		BufferedInputStream in = null;
		try {
			// Entry names are the file URI with the base prefix removed. Directories get a
			// trailing "/" so they become directory entries.
			String sourceName = source.toURI().toString();
			if (source.isDirectory() && !sourceName.endsWith("/"))
				sourceName = sourceName + "/";
			if (!sourceName.startsWith(baseURIPath)) {
				LOGGER.warn("warning: path " + sourceName
								+ " has no base prefix " + baseURIPath
								+ " as expected. skipping");
				return;
			}
			sourceName = sourceName.substring(baseURIPath.length());

			if (source.isDirectory()) {
				// The base directory itself maps to an empty name and gets no entry of its own.
				if (!sourceName.isEmpty()) {
					JarEntry entry = new JarEntry(sourceName);
					target.putNextEntry(entry);
					target.closeEntry();
				}
				for (File nestedFile : source.listFiles())
					add(nestedFile, target, baseURIPath);
				return;
			}

			JarEntry entry = new JarEntry(sourceName);
			// The entry must be opened before its bytes are written. closeEntry finishes it before
			// the next file starts.
			target.putNextEntry(entry);
			in = new BufferedInputStream(new FileInputStream(source));

			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > -1) {
				target.write(buffer, 0, count);
			}
			target.closeEntry();
		} finally {
			if (in != null)
				in.close();
		}
	}

}
