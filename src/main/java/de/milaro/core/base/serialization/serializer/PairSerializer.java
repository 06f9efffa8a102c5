package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.Type;

import java.util.Map;

/**
 * Supports serialization and deserialization of pair objects. It does not need any special information
 */
class PairSerializer implements Serializer<Pair<?, ?>>, Deserializer<Pair<?, ?>> {
	/** instance of this serializer */
	static final PairSerializer instance = new PairSerializer();

	private static final Type type = new Type(Pair.class);

	/**
	 * Tries to serialize the given object. It makes use of the Java object tree representation as described and specified in the class documentation.
	 *
	 * @param object
	 *            Object given as java.lang.Object
	 * @param explicit
	 *            shall explicit information about all occurring objects be serialized
	 * @return Tree representation of the object
	 */
	@Override
	public Tree serialize(Pair<?, ?> object, boolean explicit, Map<Object, String> refmap, ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);

		ret.add(Tree.fromObject(object.getFirst(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getSecond(), explicit, refmap, classLoader));

		return ret;
	}

	/**
	 * Deserialize a java pair with generics check
	 *
	 * @param exps
	 *            subtrees describing the object
	 * @param toClass
	 *            class that is expected as deserialization result; its generic parameters determine the types of the pair elements
	 * @return deserialized object
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Pair<?, ?> deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap) throws DeserializableException {
		if (exps.length != 2)
			throw new DeserializableException(new InnerNode(exps),"Pair needs 2 elements");
		if (toClass instanceof GArray)
			throw new DeserializableException(new InnerNode(exps), "cannot convert pair to array type: " + toClass);

		Pair ret;

		GClass comptypeFst = GClass.fromClass(Object.class);
		GClass comptypeSnd = GClass.fromClass(Object.class);

		GClass[] comptypes = GClass.getGenericsOf(toClass, Pair.class);
		if((comptypes != null) && (comptypes.length >= 1))
			comptypeFst = comptypes[0];
		if((comptypes != null) && (comptypes.length >= 2))
			comptypeSnd = comptypes[1];
		
		Object first = exps[0].getAs(comptypeFst, classLoader, idmap);
		Object second = exps[1].getAs(comptypeSnd, classLoader, idmap);

		ret = new Pair(first, second);

		if ((id != null) && (idmap != null))
			idmap.put(id, ret);

		return ret;
	}
}
