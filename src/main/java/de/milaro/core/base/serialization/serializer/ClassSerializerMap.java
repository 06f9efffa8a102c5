package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.cache.ClassLoaderPropertyCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.FieldDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.descriptor.ParameterDescriptor;
import de.milaro.core.base.filter.FilterValue;
import de.milaro.core.base.filter.impl.AtomicFilter;
import de.milaro.core.base.filter.impl.CompoundFilter;
import de.milaro.core.base.filter.impl.EmptyFilter;
import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.type.CStruct;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.Type;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Provides correct implementation of {@link Serializer} for a given class.
 */
public abstract class ClassSerializerMap {

	/**
	 * Lookup is by exact class, so subclasses and implementors only match through the fallback
	 * checks in getSerialiser. Entries found via resource files are added to this map at runtime
	 * and reused on later lookups.
	 */
	private static final Map<Class<?>, Serializer<?>> class2serializer = new HashMap<Class<?>, Serializer<?>>();

	static {
		class2serializer.put(Object[].class, ArraySerializer.instance);
		class2serializer.put(boolean.class, BooleanSerializer.instance);
		class2serializer.put(Boolean.class, BooleanSerializer.instance);
		class2serializer.put(byte[].class, ByteArraySerializer.instance);
		class2serializer.put(char.class, CharacterSerializer.instance);
		class2serializer.put(Character.class, CharacterSerializer.instance);
		class2serializer.put(Class.class, ClassSerializer.instance);
		class2serializer.put(Color.class, ColorSerializer.instance);
		class2serializer.put(CStruct.class, CStructSerializer.instance);
		class2serializer
				.put(ClassDescriptor.class, ClassDescriptorSerializer.instance);
		class2serializer.put(MethodDescriptor.class,
				MethodDescriptorSerializer.instance);
		class2serializer.put(FieldDescriptor.class,
				FieldDescriptorSerializer.instance);
		class2serializer.put(ParameterDescriptor.class,
				ParameterDescriptorSerializer.instance);
		class2serializer.put(Enum.class, EnumSerializer.instance);
		class2serializer.put(AtomicFilter.class,
				AtomicFilterSerializer.instance);
		class2serializer.put(CompoundFilter.class,
				CompoundFilterSerializer.instance);
		class2serializer.put(EmptyFilter.class, EmptyFilterSerializer.instance);
		class2serializer.put(FilterValue.class, FilterValueSerializer.instance);
		class2serializer.put(GClass.class, GClassSerializer.instance);
		class2serializer.put(GArray.class, GClassSerializer.instance);
		class2serializer.put(GParameterized.class, GClassSerializer.instance);
		class2serializer.put(InetAddress.class, InetAddressSerializer.instance);
		class2serializer
				.put(Inet4Address.class, InetAddressSerializer.instance);
		class2serializer
				.put(Inet6Address.class, InetAddressSerializer.instance);
		class2serializer.put(Iterable.class, IterableSerializer.instance);
		class2serializer.put(Map.class, MapSerializer.instance);
		class2serializer.put(Method.class, MethodSerializer.instance);
		class2serializer.put(byte.class, NumberSerializer.instance);
		class2serializer.put(Byte.class, NumberSerializer.instance);
		class2serializer.put(short.class, NumberSerializer.instance);
		class2serializer.put(Short.class, NumberSerializer.instance);
		class2serializer.put(int.class, NumberSerializer.instance);
		class2serializer.put(Integer.class, NumberSerializer.instance);
		class2serializer.put(long.class, NumberSerializer.instance);
		class2serializer.put(Long.class, NumberSerializer.instance);
		class2serializer.put(float.class, NumberSerializer.instance);
		class2serializer.put(Float.class, NumberSerializer.instance);
		class2serializer.put(double.class, NumberSerializer.instance);
		class2serializer.put(Double.class, NumberSerializer.instance);
		class2serializer.put(Object.class, ObjectSerializer.instance);
		class2serializer.put(Pair.class, PairSerializer.instance);
		class2serializer.put(Position.class, PositionSerializer.instance);
		class2serializer.put(Proxy.class, ProxySerializer.instance);
		class2serializer.put(StackTraceElement.class,
				StackTraceElementSerializer.instance);
		class2serializer.put(String.class, StringSerializer.instance);
		class2serializer.put(Throwable.class, ThrowableSerializer.instance);
		class2serializer.put(Tree.class, TreeSerializer.instance);
		class2serializer.put(LeafNode.class, TreeSerializer.instance);
		class2serializer.put(InnerNode.class, TreeSerializer.instance);
		class2serializer.put(Type.class, TypeSerializer.instance);
		class2serializer.put(URL.class, URLSerializer.instance);
	}

	/**
	 * Try to get Serializer from proprietary file.
	 * <p>
	 * Locate in directory:
	 * {@code de/milaro/core/base/serialization/serializer/} -> relative to Class
	 * Loader.<br />
	 * filename: class for the file Object<br />
	 * file content: only one line: java Class of Serialized
	 * 
	 * @param baseclass
	 *            Class of Object should be serialized
	 * @param classLoader
	 *            {@link ClassLoader} used to load files
	 * @return true, if Serailizer for {@code baseclass} can load and
	 *         {@code baseclass} was stored in the {@code class2serializer} map
	 */
	private static boolean getSerializerFromResourceFile(Class<?> baseclass,
			ClassLoader classLoader) {
		// Get Properties from proprietary file
		Properties p;
		// The resource is named after the fully qualified class name. For com.x.Foo, the path is
		// "de/milaro/core/base/serialization/serializer/com.x.Foo". A missing file or an IOException
		// means no custom serializer exists.
		try {
			p = ClassLoaderPropertyCache
					.getClassLoaderProperty(
							classLoader,
							"de/milaro/core/base/serialization/serializer/"
									+ baseclass.getName());
			if (p == null) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		// Only the property key is used, never its value. With several keys the choice is
		// arbitrary, because the Set has no defined order.
		Set<String> keys = p.stringPropertyNames();
		if (keys.isEmpty()) {
			return false;
		}
		// get first String of Properties
		String classname = keys.iterator().next();
		Class<?> clazz = null;
		// Load java.lang.Class in classname
		try {
			// The class is loaded without running its static initialization. That happens no
			// earlier than newInstance.
			clazz = Class.forName(classname, false, classLoader);
		} catch (ClassNotFoundException e) {
			return false;
		}
		// Loaded java.lang.Class must implement Serializer
		if (Serializer.class.isAssignableFrom(clazz) == false) {
			return false;
		}
		try {

			// newInstance needs an accessible no-argument constructor. Both failure cases return
			// false, so the caller falls back to the generic checks.
			class2serializer.put(baseclass, (Serializer<?>) clazz.newInstance());
			return true;// everything was OK
		} catch (InstantiationException e) {
			return false;
		} catch (IllegalAccessException e) {
			return false;
		}
	}

	/**
	 * Returns a {@link Serializer} that can serialize objects of the given
	 * class.<br />
	 * The classLoader is needed to load proprietary Serializer.
	 * 
	 * @param baseclass
	 *            Class of Serialized Object
	 * @param classLoader
	 *            needed to load proprietary Serializer
	 * 
	 * @return {@link Serializer} specialized for {@code baseclass}
	 */
	public static Serializer<?> getSerialiser(Class<?> baseclass,
			ClassLoader classLoader) {
		// Proxy.class have to be handled special
		if (Proxy.class.isAssignableFrom(baseclass)) {
			// This check comes before the map lookup because proxy classes are generated
			// subclasses of Proxy and never equal Proxy.class itself.
			return ProxySerializer.instance;
		}
		// Exact registrations win over all subtype checks. For example, ArrayList is not in the
		// map and falls through to IterableSerializer.
		if (class2serializer.containsKey(baseclass)) {
			return class2serializer.get(baseclass);
		}
		// only if not yet contained in class2serializer
		// try to load Serializer from proprietary file
		if (getSerializerFromResourceFile(baseclass, classLoader)) {
			return class2serializer.get(baseclass);
		}
		// all other cases...
		if (baseclass.isArray()) {
			return ArraySerializer.instance;
		}
		// The map holds Enum.class itself, which no concrete enum class equals.
		if (baseclass.isEnum()) {
			return EnumSerializer.instance;
		}
		// TypeName is checked before Iterable and Map, so an annotated collection gets
		// TypeNameSerializer.
		if (baseclass.isAnnotationPresent(TypeName.class)) {
			return TypeNameSerializer.instance;
		}
		if (Iterable.class.isAssignableFrom(baseclass)) {
			return IterableSerializer.instance;
		}
		if (Map.class.isAssignableFrom(baseclass)) {
			return MapSerializer.instance;
		}
		// for exceptions we can use ThrowableSerializer
		if (Throwable.class.isAssignableFrom(baseclass)) {
			return ThrowableSerializer.instance;
		}
		// This is the last resort for any class not matched above.
		return ObjectSerializer.instance;
	}
}
