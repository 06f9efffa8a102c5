package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.Type;

import java.util.Map;

/**
 * Serializes a position struct.
 */
class PositionSerializer implements Serializer<Position>, Deserializer<Position> {
	/** instance of this serializer */
	static final PositionSerializer instance = new PositionSerializer();

	private static final Type type = new Type(Position.class);
	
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
	public Tree serialize(Position object, boolean explicit, Map<Object, String> refmap, ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);

		ret.add(Tree.fromObject(new Double(object.x), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(new Double(object.y), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(new Double(object.z), explicit, refmap, classLoader));

		return ret;
	}

	

	/**
	 * Deserialize a position from a struct with x, y and optionally z coordinate.
	 *
	 * @param exps
	 *            the 2 or 3 coordinate subtrees
	 * @param toClass
	 *            class to which the object shall be converted
	 * @return Deserialized position
	 */
	@Override
	public Position deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap) throws DeserializableException {
		if (exps.length == 2)
			return new Position(exps[0].getAsDouble(), exps[1].getAsDouble());
		else if (exps.length == 3)
			return new Position(exps[0].getAsDouble(), exps[1].getAsDouble(), exps[2].getAsDouble());
		else
			throw new DeserializableException(new InnerNode(exps),"Position has to be a struct with 2 or 3 elements");
	}
}
