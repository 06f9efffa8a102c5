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

import java.util.Map;

/**
 * {@link Serializer} that serializes {@link Type}s.
 * 
 */
class TypeSerializer implements Serializer<Type>, Deserializer<Type> {

	static final TypeSerializer			instance	= new TypeSerializer();

	private final static Type	type	= new Type(Type.class);

	/**
	 * Serializes the given {@link Type} into a {@link InnerNode} or a
	 * {@link LeafNode} (depending on explicit) with the abstract name of the
	 * Type as {@link LeafNode} data.
	 * 
	 */
	@Override
	public Tree serialize(Type object, boolean explicit, Map<Object, String> refmap,
			ClassLoader classLoader) {

		LeafNode leaf = new LeafNode(object.getAbstractName());

		if (!explicit)
			return leaf;

		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		ret.add(leaf);

		return ret;
	}

	/**
	 * Reads a {@link Type} from a {@link Tree} with one elem that is a leaf
	 */
	@Override
	public Type deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id,
			Map<String, Object> idmap) throws DeserializableException {
		if (exps.length != 1)
			throw new DeserializableException(new InnerNode(exps),
					"Interface allows only 1 LeafNode argument");

		if (exps[0].getType() != Tree.Type.LEAF) {
			throw new DeserializableException(new InnerNode(exps),
					"Interface allows only 1 LeafNode argument");
		}

		return new Type(((LeafNode) exps[0]).getUTF8Data(), classLoader);
	}

}
