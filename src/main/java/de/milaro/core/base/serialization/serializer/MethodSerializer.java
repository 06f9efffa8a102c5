/*
 * Stores a reflected Method as its declaring class plus the text of Method.toString, and finds it
 * again by scanning that class's declared methods for the same text.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * (de)serializes {@link java.lang.reflect.Method}.
 */
class MethodSerializer implements Serializer<Method>, Deserializer<Method> {

	final static MethodSerializer instance = new MethodSerializer();
	private final static Type type = new Type(Method.class);

	@Override
	public Tree serialize(final Method object, final boolean explicit, final Map<Object, String> refmap,
			final ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		ret.add(Tree.fromObject(object.getDeclaringClass(), explicit, refmap, classLoader));
		// toString includes modifiers, return type, declaring class, name, parameter types and
		// thrown types, so overloads of one name give distinct strings.
		ret.add(Tree.fromObject(object.toString(), explicit, refmap, classLoader));
		return ret;
	}

	@Override
	public Method deserialize(final Tree[] exps, final GClass toClass, final ClassLoader classLoader, final String id,
			final Map<String, Object> idmap) throws DeserializableException {
		if (exps.length != 2) {
			throw new DeserializableException(new InnerNode(exps), "Method has to be a InnerNode with 2 elements");
		}
		Class<?> clazz = exps[0].getAs(Class.class);
		String signature = exps[1].getAsString();
		// getDeclaredMethods lists only methods declared by that class itself, which matches
		// because serialize stored the declaring class; the first exact match is returned.
		for (Method method : clazz.getDeclaredMethods()) {
			if (signature.equals(method.toString())) {
				return method;
			}
		}
		// Reached when no declared method's text equals the stored signature.
		throw new DeserializableException(new InnerNode(exps), "Method not found");
	}

}
