package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;

import java.util.Map;

class StringSerializer implements Serializer<String>, Deserializer<String> {


	static final StringSerializer			instance	= new StringSerializer();

	/**
	 * Serializes the string into a LeafNode with quoted encoding.
	 */
	@Override
	public Tree serialize(String object, boolean explicit, Map<Object, String> refmap,
			ClassLoader classLoader) {
		return new LeafNode(object, LeafNode.Encoding.Quoted);
	}

	/**
	 * Deserializes the given tree to a String.
	 * 
	 * @param exps
	 *            elements of the given tree
	 * @throws DeserializableException
	 */
	@Override
	public String deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id,
			Map<String, Object> idmap) throws DeserializableException {

		// if not 1 and not a leaf, than throw exception
		if (exps.length != 1)
			throw new DeserializableException(new InnerNode(exps),
					"String has to be a LeafNode with 1 element");
		if (exps[0].getType() != Tree.Type.LEAF)
			throw new DeserializableException(new InnerNode(exps), "String has to be a LeafNode");

		LeafNode leaf = (LeafNode) exps[0];

		// if the leaf is not encoded in quoted, then throw exception
		if (leaf.getEncoding() != LeafNode.Encoding.Quoted)
			throw new DeserializableException(new InnerNode(exps), "String has wrong encoding "
					+ leaf.getEncoding());

		return leaf.getUTF8Data();
	}
}
