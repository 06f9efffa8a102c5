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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * {@link Serializer} that serializes {@link URL}s.
 * 
 */
class URLSerializer implements Serializer<URL>, Deserializer<URL> {


	static final URLSerializer			instance	= new URLSerializer();


	private final static Type	type	= new Type(URL.class);

	/**
	 * Creates a LeafNode holding the URL string, wrapped into an explicit
	 * InnerNode if requested, and returns it.
	 * 
	 * @param object
	 *            object, that should be serialized
	 */
	@Override
	public Tree serialize(URL object, boolean explicit, Map<Object, String> refmap,
			ClassLoader classLoader) {
		LeafNode leaf = new LeafNode(object.toString());

		if (!explicit)
			return leaf;

		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		ret.add(leaf);

		return ret;
	}

	/**
	 * Reads a URL from the given exps, which has to consist of a single
	 * LeafNode.
	 *
	 * @param exps
	 *            elements of the given tree
	 * @throws DeserializableException
	 */
	@Override
	public URL deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id,
			Map<String, Object> idmap) throws DeserializableException {

		// if not 1 and not a leaf, than throw exception
		if (exps.length != 1)
			throw new DeserializableException(new InnerNode(exps),
					"URL has to be a LeafNode with 1 element");
		if (exps[0].getType() != Tree.Type.LEAF)
			throw new DeserializableException(new InnerNode(exps), "URL has to be a LeafNode");

		String utf8 = ((LeafNode) exps[0]).getUTF8Data();

		try {
			return new URL(utf8);
		}
		catch (MalformedURLException mue) {
			throw new DeserializableException(exps[0], mue);
		}

	}

}
