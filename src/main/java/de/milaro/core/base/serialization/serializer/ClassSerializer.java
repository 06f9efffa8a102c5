/*
 * Converts a java.lang.Class to and from a tree holding its fully qualified name. When explicit is
 * false, serialize returns a bare leaf; when explicit is true, it wraps that leaf in an inner node
 * built for the Class type. Deserialize expects exactly one leaf child and resolves its text
 * through Toolbox.forName with the supplied class loader.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;
import de.milaro.core.base.util.Toolbox;

import java.util.Map;

/**
 * Serializes Classes.
 */
class ClassSerializer implements Serializer<Class<?>>,
		Deserializer<Class<?>> {

	/**
	 * One shared stateless instance is used; ClassSerializerMap registers it for Class.class.
	 */
	static final ClassSerializer instance = new ClassSerializer();
	private static final Type type = new Type(Class.class);

	@Override
	public Tree serialize(final Class<?> object, boolean explicit,
			Map<Object, String> refmap, final ClassLoader classLoader) {
		// getName yields binary names such as "java.lang.String", or "[I" for int[], and that same
		// text is what deserialize resolves.
		LeafNode leaf = new LeafNode(object.getName());
		if (explicit == false) {
			return leaf;
		} else {
			InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
			ret.add(leaf);
			return ret;
		}
	}

	@Override
	public Class<?> deserialize(Tree[] exps, GClass toClass,
			ClassLoader classLoader, String id, Map<String, Object> idmap)
			throws DeserializableException {
		// Both checks run before the cast on exps[0], so an empty array or an inner-node child
		// ends in a DeserializableException.
		if (exps.length != 1) {
			throw new DeserializableException(new InnerNode(exps),
					"Class has to be a LeafNode with 1 element");
		}
		if (exps[0].getType() != Tree.Type.LEAF) {
			throw new DeserializableException(new InnerNode(exps),
					"Class has to be a LeafNode");
		}
		try {
			return Toolbox.forName(((LeafNode) exps[0]).getUTF8Data(),
					classLoader);
		} catch (ClassNotFoundException e) {
			// The original exception is kept as the cause, and only the offending leaf is
			// reported.
			throw new DeserializableException(exps[0], e,
					"class can not be loaded");
		}
	}

}
