package de.milaro.core.base.type;

import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.cache.ClassLoaderPropertyCache;
import de.milaro.core.base.util.Toolbox;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Models the abstract notion of data types. A type is defined as a triple of
 * {@link String abstract name}, {@link String java class name} and a
 * {@link Class java class}.
 * <p>
 * Use {@link #initializeJavaClass(ClassLoader)} to resolve the java class name
 * and java class for an abstract name.
 */
@TypeName("type")
public class Type {

	private static final Logger LOGGER = LogManager.getLogger(Type.class);

	/**
	 * An abstract type name.
	 */
	private String abstractName;

	/**
	 * A java class name.
	 */
	private String javaClassName;

	/**
	 * The java class of this type, or null if it could not be loaded.
	 */
	private Class<?> javaClass;

	public Type(Class<?> clazz) {
		this(clazz, Type.class.getClassLoader());
	}

	/**
	 * The class is taken as given; the loader is used only to look up the abstract name.
	 */
	public Type(Class<?> clazz, ClassLoader classLoader) {
		this.javaClass = clazz;
		this.javaClassName = clazz.getName();
		this.abstractName = getAbstractNameFromClass(clazz, classLoader);
	}

	public Type(String name) {
		this(name, Type.class.getClassLoader());
	}

	/**
	 * Derives the class name and class from the abstract name; the class is null if it cannot be
	 * loaded.
	 */
	public Type(String name, ClassLoader classLoader) {
		this.abstractName = name;
		this.initializeJavaClass(classLoader);
	}

	public String getAbstractName() {
		return this.abstractName;
	}

	public String getJavaClassName() {
		return this.javaClassName;
	}

	public Class<?> getJavaClass() {
		return this.javaClass;
	}

	/**
	 * Resolves the java class name from the abstract name of this type and
	 * loads the corresponding java class. If loading fails, the java class is
	 * set to null.
	 * 
	 * @param classLoader
	 *            The classloader that is used to look up the mapping and to
	 *            load the java class.
	 */
	public void initializeJavaClass(ClassLoader classLoader) {
		this.javaClassName = getClassNameFromAbstractName(this.abstractName,
				classLoader);

		try {
			// Catches Throwable so linkage errors also leave the class null instead of failing
			// construction; the failure is logged only at trace level.
			this.javaClass = Toolbox.forName(this.javaClassName, classLoader);
		} catch (Throwable e) {
			this.javaClass = null;
			LOGGER.trace("Type.initializeJavaClass: unable to load class "
					+ javaClassName, e);
		}
	}

	/**
	 * Returns an abstract type name for the given java class. {@link Class}
	 * itself maps to "java-class". If the java class has a
	 * {@link TypeName}-annotation, its value is used. Otherwise the given
	 * {@link ClassLoader} is used to fetch the java property file holding the
	 * mapping.
	 * 
	 * @param clazz
	 *            The java class to get the abstract type name for.
	 * @param classLoader
	 *            The classloader that is used to access the property files
	 *            cache that contains the needed mapping of java classes to
	 *            abstract type names.
	 * @return If there's a mapping for the java class name to an abstract type
	 *         name this abstract name is returned. Otherwise the java class
	 *         name is returned.
	 */
	public static String getAbstractNameFromClass(Class<?> clazz,
			ClassLoader classLoader) {
		// Checked before the annotation so Class itself always maps to "java-class".
		if (Class.class == clazz) {
			return "java-class";
		}

		String clazzName = clazz.getName();

		// An annotation takes precedence over any property file mapping.
		TypeName annotation = clazz.getAnnotation(TypeName.class);
		if (annotation != null) {
			return annotation.value();
		}

		try {
			// The resource name is the prefix plus the binary class name, e.g.
			// ".../javaclass/java.lang.String".
			Properties properties = ClassLoaderPropertyCache
					.getClassLoaderProperty(classLoader,
							"de/milaro/core/base/types/javaclass/" + clazzName);
			// No such file means no mapping, so the class name itself is used.
			if (properties == null) {
				// default is javaclassname
				return clazzName;
			}

			// The mapping is a property key, not a value. With several keys, which one is returned
			// is not fixed, as this set has no defined order.
			Set<String> keys = properties.stringPropertyNames();

			if (keys.isEmpty()) {
				LOGGER.warn("type properties file for java class "
						+ "de/milaro/core/base/types/javaclass/" + clazzName
						+ " is empty");
				return clazzName;
			}
			// fetch the first property name
			return keys.iterator().next();
		} catch (IOException ex) {
			LOGGER.warn(
					"type properties file cannot be read from "
							+ "de/milaro/core/base/types/javaclass/" + clazzName,
					ex);
			return clazzName;
		}
	}

	/**
	 * Returns a java class name for an abstract type name
	 * 
	 * @param abstractName
	 *            The abstract type name to get the java class name for.
	 * @param classLoader
	 *            The classloader that is used to access the property files
	 *            cache that contains the needed mapping of abstract type names
	 *            to java classes.
	 * @return If the type name is mapped to a java class name the java class
	 *         name is returned. Otherwise the abstract name is returned.
	 */
	public static String getClassNameFromAbstractName(String abstractName,
			ClassLoader classLoader) {
		try {
			// Mirror of the class-to-name lookup, e.g. "struct" reads ".../abstracttype/struct".
			Properties properties = ClassLoaderPropertyCache
					.getClassLoaderProperty(classLoader,
							"de/milaro/core/base/types/abstracttype/"
									+ abstractName);
			if (properties == null) {
				// default is abstractName
				return abstractName;
			}

			Set<String> keys = properties.stringPropertyNames();

			if (keys.isEmpty()) {
				LOGGER.warn("type properties file for abstract type "
						+ "de/milaro/core/base/types/abstracttype/"
						+ abstractName + " is empty");
				return abstractName;
			}
			// fetch the first property name
			return keys.iterator().next();
		} catch (IOException ex) {
			LOGGER.warn(
					"type properties file cannot be read from "
							+ "de/milaro/core/base/types/abstracttype/"
							+ abstractName, ex);
			return abstractName;
		}
	}

	@Override
	public int hashCode() {
		// Combines the same three fields as equals, with null counting as 0, so equal types hash
		// alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((abstractName == null) ? 0 : abstractName.hashCode());
		result = prime * result
				+ ((javaClass == null) ? 0 : javaClass.hashCode());
		result = prime * result
				+ ((javaClassName == null) ? 0 : javaClassName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Type other = (Type) obj;
		if (abstractName == null) {
			if (other.abstractName != null)
				return false;
		} else if (!abstractName.equals(other.abstractName))
			return false;
		if (javaClass == null) {
			if (other.javaClass != null)
				return false;
		} else if (!javaClass.equals(other.javaClass))
			return false;
		if (javaClassName == null) {
			if (other.javaClassName != null)
				return false;
		} else if (!javaClassName.equals(other.javaClassName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the abstract name is printed, so types differing only in class look the same.
		return abstractName;
	}
}
