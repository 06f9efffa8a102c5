package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.util.Map;

/**
 * {@link Serializer} that serializes Trees, wrapping them into an explicit
 * type node if requested.
 * 
 */
class TreeSerializer implements Serializer<Tree>, Deserializer<Tree> {

	static final TreeSerializer			instance	= new TreeSerializer();

	private final static Type	type	= new Type(Tree.class);

	/**
	 * Serializes the given object to a tree.
	 * 
	 * @param object
	 *            object, that should be serialized
	 */
	@Override
	public Tree serialize(Tree object, boolean explicit, Map<Object, String> refmap,
			ClassLoader classLoader) {

		// if not explicit, return the tree itself
		if (!explicit)
			return object;

		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);

		// add tree object to the sub tree
		ret.add(object);

		return ret;
	}

	/**
	 * Returns the first element of this given Tree.
	 * 
	 * @return the first element of the given Tree.
	 */
	@Override
	public Tree deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id,
			Map<String, Object> idmap) throws DeserializableException {

		if (exps.length != 1) {
			throw new DeserializableException(new InnerNode(exps), "Tree allows only 1 argument");
		}
		return exps[0];
	}
}
