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
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.special.MemberFieldDeserializer;
import de.milaro.core.base.serialization.special.MemberMethodDeserializer;
import de.milaro.core.base.serialization.special.SequenceDeserializer;
import de.milaro.core.base.serialization.special.StaticFieldDeserializer;
import de.milaro.core.base.serialization.special.StaticMethodDeserializer;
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
 * This class maps classes to their Deserializers.
 */
public abstract class ClassDeserializerMap {

    private static final Map<Class<?>, Deserializer<?>> class2deserializer = new HashMap<Class<?>, Deserializer<?>>();

    static {
	class2deserializer.put(Object[].class, ArraySerializer.instance);
	class2deserializer.put(boolean.class, BooleanSerializer.instance);
	class2deserializer.put(Boolean.class, BooleanSerializer.instance);
	class2deserializer.put(byte[].class, ByteArraySerializer.instance);
	class2deserializer.put(char.class, CharacterSerializer.instance);
	class2deserializer.put(Character.class, CharacterSerializer.instance);
	class2deserializer.put(Class.class, ClassSerializer.instance);
	class2deserializer.put(Color.class, ColorSerializer.instance);
	class2deserializer.put(CStruct.class, CStructSerializer.instance);
        class2deserializer.put(ClassDescriptor.class, ClassDescriptorSerializer.instance);
        class2deserializer.put(MethodDescriptor.class, MethodDescriptorSerializer.instance);
        class2deserializer.put(ParameterDescriptor.class, ParameterDescriptorSerializer.instance);
        class2deserializer.put(FieldDescriptor.class, FieldDescriptorSerializer.instance);
	class2deserializer.put(Enum.class, EnumSerializer.instance);
	class2deserializer.put(AtomicFilter.class, AtomicFilterSerializer.instance);
	class2deserializer.put(CompoundFilter.class, CompoundFilterSerializer.instance);
	class2deserializer.put(EmptyFilter.class, EmptyFilterSerializer.instance);
	class2deserializer.put(FilterValue.class, FilterValueSerializer.instance);
	class2deserializer.put(GClass.class, GClassSerializer.instance);
	class2deserializer.put(GArray.class, GClassSerializer.instance);
	class2deserializer.put(GParameterized.class, GClassSerializer.instance);
	class2deserializer.put(InetAddress.class, InetAddressSerializer.instance);
	class2deserializer.put(Inet4Address.class, InetAddressSerializer.instance);
	class2deserializer.put(Inet6Address.class, InetAddressSerializer.instance);
	class2deserializer.put(Iterable.class, IterableSerializer.instance);
	class2deserializer.put(Map.class, MapSerializer.instance);
	class2deserializer.put(Method.class, MethodSerializer.instance);
	class2deserializer.put(Number.class, NumberSerializer.instance);
	class2deserializer.put(byte.class, NumberSerializer.instance);
	class2deserializer.put(Byte.class, NumberSerializer.instance);
	class2deserializer.put(short.class, NumberSerializer.instance);
	class2deserializer.put(Short.class, NumberSerializer.instance);
	class2deserializer.put(int.class, NumberSerializer.instance);
	class2deserializer.put(Integer.class, NumberSerializer.instance);
	class2deserializer.put(long.class, NumberSerializer.instance);
	class2deserializer.put(Long.class, NumberSerializer.instance);
	class2deserializer.put(float.class, NumberSerializer.instance);
	class2deserializer.put(Float.class, NumberSerializer.instance);
	class2deserializer.put(double.class, NumberSerializer.instance);
	class2deserializer.put(Double.class, NumberSerializer.instance);
	class2deserializer.put(Object.class, ObjectSerializer.instance);
	class2deserializer.put(Pair.class, PairSerializer.instance);
	class2deserializer.put(Position.class, PositionSerializer.instance);
	class2deserializer.put(Proxy.class, ProxySerializer.instance);
	class2deserializer.put(StackTraceElement.class, StackTraceElementSerializer.instance);
	class2deserializer.put(String.class, StringSerializer.instance);
	class2deserializer.put(Throwable.class, ThrowableSerializer.instance);
	class2deserializer.put(Tree.class, TreeSerializer.instance);
	class2deserializer.put(InnerNode.class, TreeSerializer.instance);
	class2deserializer.put(LeafNode.class, TreeSerializer.instance);
	class2deserializer.put(Type.class, TypeSerializer.instance);
	class2deserializer.put(URL.class, URLSerializer.instance);
	class2deserializer.put(MemberFieldDeserializer.MemberFieldDummy.class, MemberFieldDeserializer.instance);
	class2deserializer.put(MemberMethodDeserializer.MemberMethodDummy.class, MemberMethodDeserializer.instance);
	class2deserializer.put(SequenceDeserializer.SequenceDummy.class, SequenceDeserializer.instance);
	class2deserializer.put(StaticFieldDeserializer.StaticFieldDummy.class, StaticFieldDeserializer.instance);
	class2deserializer.put(StaticMethodDeserializer.StaticMethodDummy.class, StaticMethodDeserializer.instance);
    }

    /**
     * Gets the matching deserializer for <code>baseclass</code> from
     * <code>class2deserializer</code> with respect to
     * <code>classloader</code> as context.  This method looks for
     * Deserializers in this order:
     * <dl>
     * <dt> proxy </dt>
     * <dd> baseclass is a Proxy class </dd>
     * <dt> exact match </dt>
     * <dd> baseclass is a key in <code>class2deserializer</code> </dd>
     * <dt> other match </dt>
     * <dd> baseclass is listed in a deserializer resource file </dd>
     * <dt> array </dt>
     * <dd> baseclass is an array up to any level </dd>
     * <dt> enum </dt>
     * <dd> baseclass is an enum </dd>
     * <dt> TypeName </dt>
     * <dd> baseclass id labeled with TypeName annotation</dd>
     * <dt> iterable </dt>
     * <dd> baseclass implements Iterable </dd>
     * <dt> map </dt>
     * <dd> baseclass implements Map </dd>
     * <dt> throwable </dt>
     * <dd> baseclass extends Throwable </dd>
     * <dt> Object </dt>
     * <dd> anything else is handled by the ObjectSerializer </dd>
     * </dl>
     * @param baseclass base class to find the matching Deserializer for.
     * @param classloader classloader as context
     * @return the Deserializer for baseclass, never null.
     */
    public static Deserializer<?> getDeserializer(Class<?> baseclass,
						  ClassLoader classloader) {
	if(Proxy.class.isAssignableFrom(baseclass))
	    return ProxySerializer.instance;
	if(class2deserializer.containsKey(baseclass))
	    return class2deserializer.get(baseclass);
	if(getDeserializerFromResourceFile(baseclass, classloader))
	    return class2deserializer.get(baseclass);
	if(baseclass.isArray())
	    return ArraySerializer.instance;
	if(baseclass.isEnum())
	    return EnumSerializer.instance;
	if(baseclass.isAnnotationPresent(TypeName.class))
	    return TypeNameSerializer.instance;
	if(Iterable.class.isAssignableFrom(baseclass))
	    return IterableSerializer.instance;
	if(Map.class.isAssignableFrom(baseclass))
	    return MapSerializer.instance;
	if(Throwable.class.isAssignableFrom(baseclass))
	    return ThrowableSerializer.instance;
	return ObjectSerializer.instance;
    }

    /**
     * Tells whether baseclass itself is registered with a deserializer other than the
     * ObjectSerializer, i.e. whether its serializer writes it as ($java-object baseclass ...).
     */
    static boolean hasOwnDeserializer(Class<?> baseclass) {
	Deserializer<?> deser = class2deserializer.get(baseclass);
	return deser != null && deser != ObjectSerializer.instance;
    }

    // looks for a deserializer declaration from a properties resource and caches it in the class2deserializer map.
    @SuppressWarnings("unchecked")
    private static boolean getDeserializerFromResourceFile(Class<?> baseclass,
						     ClassLoader classloader) {
	Properties p;
	try {
	    p = ClassLoaderPropertyCache
		.getClassLoaderProperty(classloader,
					"de/milaro/core/base/serialization/deserializer/"+
					baseclass.getName());
	    if(p==null) return false;
	}
	catch(IOException e) { return false; }
	Set<String> keys = p.stringPropertyNames();
	if(keys.isEmpty()) return false; // no property found
	String classname = keys.iterator().next(); // take first key
	Class<?> clazz = null;
	try {
	    clazz = Class.forName(classname, false, classloader);
	}
	catch(ClassNotFoundException e) {
	    return false;
	}
	if(!Deserializer.class.isAssignableFrom(clazz))
	    return false; // found class is no Deserializer
	try {
	    class2deserializer.put(baseclass,
				 (Deserializer<?>)clazz.newInstance());
	    return true; // added deserializer
	}
	catch(InstantiationException e) { return false; }
	catch(IllegalAccessException e) { return false; }
    }

}
