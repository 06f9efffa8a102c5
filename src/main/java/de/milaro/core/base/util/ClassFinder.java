package de.milaro.core.base.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the concrete classes that are assignable to a given type, searching the directories and
 * jar files of the class path or a single jar file.
 */
public class ClassFinder {

	private static final Logger LOGGER = LogManager.getLogger(ClassFinder.class);

	private static final String CLASS_SUFFIX = ".class";

	/** the load failures met by the last search */
	private final List<Throwable> errors = new ArrayList<Throwable>();

	/**
	 * Searches every directory and jar of the class path for concrete classes assignable to
	 * type. Classes that cannot be loaded are skipped; their errors are kept for
	 * {@link #getErrors()}.
	 */
	public List<Class<?>> findSubclasses(Class<?> type) {
		errors.clear();

		List<Class<?>> result = new ArrayList<Class<?>>();
		ClassLoader classLoader = ClassFinder.class.getClassLoader();
		String classPath = System.getProperty("java.class.path", "");

		for (String entry : classPath.split(File.pathSeparator)) {
			if (entry.isEmpty()) {
				continue;
			}

			File file = new File(entry);

			if (file.isDirectory()) {
				searchDirectory(type, file, "", classLoader, result);
			} else if (file.isFile()) {
				try (JarFile jar = new JarFile(file)) {
					searchJar(type, jar, classLoader, result, errors);
				} catch (IOException e) {
					errors.add(e);
				}
			}
		}

		LOGGER.debug("found " + result.size() + " classes assignable to " + type.getName() + ", " + errors.size() + " load errors");

		return result;
	}

	/**
	 * @return the load failures met by the last {@link #findSubclasses(Class)}
	 */
	public List<Throwable> getErrors() {
		return errors;
	}

	/**
	 * Searches the given jar for concrete classes assignable to type, loading them through
	 * classLoader. Classes that cannot be loaded are skipped.
	 */
	public static Class<?>[] findSubclasses(Class<?> type, JarFile jar, ClassLoader classLoader) {
		List<Class<?>> result = new ArrayList<Class<?>>();
		List<Throwable> errors = new ArrayList<Throwable>();

		searchJar(type, jar, classLoader, result, errors);

		for (Throwable t : errors) {
			LOGGER.trace("could not load class from " + jar.getName(), t);
		}

		return result.toArray(new Class<?>[result.size()]);
	}

	private void searchDirectory(Class<?> type, File dir, String packagePrefix, ClassLoader classLoader, List<Class<?>> result) {
		File[] files = dir.listFiles();

		if (files == null) {
			return;
		}

		for (File f : files) {
			String name = f.getName();

			if (f.isDirectory()) {
				searchDirectory(type, f, packagePrefix + name + ".", classLoader, result);
			} else if (name.endsWith(CLASS_SUFFIX)) {
				check(type, packagePrefix + name.substring(0, name.length() - CLASS_SUFFIX.length()), classLoader, result, errors);
			}
		}
	}

	private static void searchJar(Class<?> type, JarFile jar, ClassLoader classLoader, List<Class<?>> result, List<Throwable> errors) {
		for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
			JarEntry entry = entries.nextElement();
			String name = entry.getName();

			// META-INF holds the versioned copies of multi-release jars
			if (!entry.isDirectory() && name.endsWith(CLASS_SUFFIX) && !name.startsWith("META-INF/")) {
				check(type, name.substring(0, name.length() - CLASS_SUFFIX.length()).replace('/', '.'), classLoader, result, errors);
			}
		}
	}

	/**
	 * Loads the named class without initializing it and adds it to result if it is a concrete
	 * class assignable to type.
	 */
	private static void check(Class<?> type, String className, ClassLoader classLoader, List<Class<?>> result, List<Throwable> errors) {
		// module and package descriptors are no classes
		if (className.endsWith("module-info") || className.endsWith("package-info")) {
			return;
		}

		try {
			Class<?> c = Class.forName(className, false, classLoader);

			if (type.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
				result.add(c);
			}
		} catch (Throwable t) {
			errors.add(t);
		}
	}
}
