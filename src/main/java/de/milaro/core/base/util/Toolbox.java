package de.milaro.core.base.util;

import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helper functions different kind of other stuff
 * 
 */
public abstract class Toolbox {

	private static final Logger LOGGER = LogManager.getLogger(Toolbox.class);

	/**
	 * Primitive type names that Class.forName cannot resolve, including "void".
	 */
	private static final Map<String, Class<?>> builtInClassMap = new HashMap<>();
	static {
		builtInClassMap.put("int", int.class);
		builtInClassMap.put("long", long.class);
		builtInClassMap.put("double", double.class);
		builtInClassMap.put("float", float.class);
		builtInClassMap.put("boolean", boolean.class);
		builtInClassMap.put("char", char.class);
		builtInClassMap.put("byte", byte.class);
		builtInClassMap.put("void", void.class);
		builtInClassMap.put("short", short.class);
	}

	/**
	 * builds the type tree for generic classes so that again generic classes 
	 * can be determined generically
	 * 
	 * @param type
	 *            the type
	 * @param typevarmap
	 *            the type variable map
	 */
	public static void buildTypeTree(Type type,
			Map<TypeVariable<?>, GClass> typevarmap) {
		// Binds each type variable of the raw class to its actual argument, then walks the
		// superclass and interfaces. A subclass binds first, so a supertype argument that names a
		// subclass variable can be resolved through the map.
		final Class<?> clazz;
		if (type instanceof ParameterizedType) {
			clazz = (Class<?>) ((ParameterizedType) type).getRawType();
			final TypeVariable<?>[] typevars = clazz.getTypeParameters();
			final Type[] types = ((ParameterizedType) type)
					.getActualTypeArguments();
			for (int i = 0; i < typevars.length; ++i) {
				typevarmap.put(typevars[i], GClass.fromType(types[i],
						typevarmap));
			}
		} else if (type instanceof Class<?>) {
			clazz = (Class<?>) type;
		} else
			return;

		final Type superClassType = clazz.getGenericSuperclass();
		if (superClassType != null)
			buildTypeTree(superClassType, typevarmap);

		for (Type interfaceType : clazz.getGenericInterfaces())
			buildTypeTree(interfaceType, typevarmap);
	}

	/**
	 * builds the type tree for generic classes so that again generic classes 
	 * can be determined generically
	 * 
	 * @param gclass
	 *            the generic descriptor
	 * @param typevarmap
	 *            the type variable map
	 */
	public static void buildTypeTree(GClass gclass,
			Map<TypeVariable<?>, GClass> typevarmap) {
		// With mismatched parameter counts nothing is bound, but supertypes are still walked.
		Class<?> clazz = gclass.getBaseClass();
		if (gclass instanceof GParameterized) {
			final TypeVariable<?>[] typevars = clazz.getTypeParameters();
			final GClass[] types = ((GParameterized) gclass)
					.getTypeParameters();
			if (typevars.length == types.length) {
				for (int i = 0; i < typevars.length; ++i) {
					typevarmap.put(typevars[i], types[i]);
				}
			} else {
				LOGGER
						.error("The GParameterized object "
								+ gclass
								+ " is malformed. The base class has "
								+ typevars.length
								+ " type variables, but suppled were "
								+ types.length, new Exception());
			}
			final Type superClassType = clazz.getGenericSuperclass();
			if (superClassType != null)
				buildTypeTree(superClassType, typevarmap);

			for (Type interfaceType : clazz.getGenericInterfaces())
				buildTypeTree(interfaceType, typevarmap);
		} else if (gclass instanceof GArray) {
			buildTypeTree(((GArray<?>) gclass).getComponentType(), typevarmap);
		} else {
			// Only parameterized and array descriptors are accepted.
			throw new AssertionError("unreachable code");
		}
	}

	/**
	 * Performs a consistency check between a real class type and
	 * a generic descriptor
	 * @param objClass the real class to compare with the generic descriptor
	 * @param gclass the generic descriptor
	 * @return true if the types are compatible
	 */
	public static boolean checkType(Class<?> objClass, GClass gclass) {
		// Only the base class is compared; type arguments are not checked. classEquals lets a
		// primitive match its wrapper, e.g. base Integer with objClass int, which isAssignableFrom
		// rejects.
		if (gclass instanceof GParameterized) {
			Class<?> baseclass = ((GParameterized) gclass).getBaseClass();
			return baseclass.isAssignableFrom(objClass)
					|| classEquals(baseclass, objClass);
		} else if (gclass instanceof GArray) {
			// Arrays match component by component, e.g. int[] against an array descriptor of
			// Integer.
			if (!objClass.isArray())
				return false;
			return checkType(objClass.getComponentType(),
					((GArray<?>) gclass).getComponentType());
		}

		return false;
	}
	
	/**
	 * Compare two class definitions taking care of primitive types and their boxing
	 * @param c1 first class
	 * @param c2 second class
	 * @return true if equals
	 */
	public static boolean classEquals(Class<?> c1, Class<?> c2) {
		// Puts any primitive into c1 so each pair below is tested in one order only. void and Void
		// are not paired.
		if (!c1.isPrimitive() && c2.isPrimitive())
			return classEquals(c2, c1);

		if (c1 == c2)
			return true;

		if (c1 == byte.class && c2 == Byte.class)
			return true;

		if (c1 == short.class && c2 == Short.class)
			return true;

		if (c1 == int.class && c2 == Integer.class)
			return true;

		if (c1 == long.class && c2 == Long.class)
			return true;

		if (c1 == char.class && c2 == Character.class)
			return true;

		if (c1 == float.class && c2 == Float.class)
			return true;

		if (c1 == double.class && c2 == Double.class)
			return true;

		if (c1 == boolean.class && c2 == Boolean.class)
			return true;

		return false;
	}
	
	/**
	 * looks for a class loader under which all the provided classes can be loaded
	 * @param classes the classes to find common denominator
	 * @return one of the classes class loaders, under which all provided classes can be loaded by name, or null if there is none
	 */
	public static ClassLoader findCommonClassLoader(Class<?>[] classes) {
		// A candidate loader must load every class by name to the identical Class object.
		// Bootstrap classes (null loader) are skipped as candidates, and the first fitting loader
		// wins.
		candidates: for (Class<?> clclass : classes) {
			if (clclass.getClassLoader() == null)
				continue;

			try {
				for (Class<?> c : classes) {
					if (clclass.getClassLoader().loadClass(c.getName()) != c)
						continue candidates;
				}
			} catch (ClassNotFoundException e) {
				continue;
			}

			return clclass.getClassLoader();
		}

		return null;
	}

	/**
	 * Resolves class names including built-in types (compare with custom implementation of
	 * Class.forName() because the one provided by Sun/Oracle does not support that.
	 * @param name the type name
	 * @param classLoader the class loader to use to resolve types other than built-ins.
	 * @return the type class
	 * @throws ClassNotFoundException if not found
	 */
	public static Class<?> forName(String name, ClassLoader classLoader)
			throws ClassNotFoundException {
		// Built-in names are checked first, because Class.forName fails on names like "int".
		if (builtInClassMap.containsKey(name))
			return builtInClassMap.get(name);

		// With a loader the class is not initialized. Without one, Class.forName(name) initializes
		// it and resolves through this class's loader.
		return classLoader == null ? Class.forName(name) : Class.forName(name,
				false, classLoader);
	}

	/**
	 * Gets all (direct and inherited) interfaces which a class implements
	 * @param clazz the class
	 * @param interfaceList an optional list to inject the interfaces to (will create list if null)
	 * @return list of interfaces with the added interfaces of the class
	 */
	public static List<Class<?>> getAllInterfaces(Class<?> clazz,
			List<Class<?>> interfaceList) {
		// The given list is filled in place and returned. The contains check keeps entries unique,
		// and super-interfaces and superclasses are walked depth first.
		List<Class<?>> returnedInterfaceList = interfaceList;

		if (returnedInterfaceList == null)
			returnedInterfaceList = new ArrayList<>();

		if (clazz == null)
			return returnedInterfaceList;

		if (clazz.isInterface() && !returnedInterfaceList.contains(clazz))
			returnedInterfaceList.add(clazz);

		for (Class<?> c : clazz.getInterfaces())
			getAllInterfaces(c, returnedInterfaceList);

		getAllInterfaces(clazz.getSuperclass(), returnedInterfaceList);

		return returnedInterfaceList;
	}

	/**
	 * converts input string to UTF-8 encoded bytes
	 * 
	 * @param string
	 *            the input string
	 * @return the encoded bytes
	 */
	public static byte[] toUTF8Bytes(String string) {
		try {
			// Every Java platform must support UTF-8, so this exception is not expected.
			return string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(
					"Something went really wrong, because this VM does not know the UTF-8 encoding",
					e);
		}
	}
	
	/**
	 * converts UTF-8 encoded byte sequence to string
	 * 
	 * @param data
	 *            the input buffer
	 * @return the decoded string
	 */
	public static String toUTF8String(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(
					"Something went really wrong, because this VM does not know the UTF-8 encoding",
					e);
		}
	}
}
