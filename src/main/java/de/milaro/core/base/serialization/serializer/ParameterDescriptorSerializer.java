package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.descriptor.ParameterDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.util.Map;

/**
 * Serializes a ParameterDescriptor.
 */
class ParameterDescriptorSerializer implements Serializer<ParameterDescriptor>, Deserializer<ParameterDescriptor> {
	/** instance of this serializer */
	static final ParameterDescriptorSerializer instance = new ParameterDescriptorSerializer();

	private static final Type type = new Type(ParameterDescriptor.class);
	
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
	public Tree serialize(ParameterDescriptor object, boolean explicit, Map<Object, String> refmap, ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);

		ret.add(Tree.fromObject(object.getName(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getType(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getAttributes(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getHelpText(), explicit, refmap, classLoader));
		
		return ret;
	}

	

	/**
	 * reverse method to serialize: expects name, type, attributes and help text
	 * 
	 * @param exps
	 *            the four subtrees describing the parameter descriptor
	 * @param toClass
	 *            class that is expected as deserialization result
	 * @return the deserialized parameter descriptor
	 * @throws DeserializableException
	 *             if there are not exactly four subtrees or one of them cannot be deserialized
	 */
	@Override
	public ParameterDescriptor deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap) throws DeserializableException {
		if((exps.length != 4))
			throw new DeserializableException(new InnerNode(exps),"expected 4-elem Tree");
		
		return new ParameterDescriptor(exps[0].getAsString(), exps[1].getAs(Type.class), exps[2].getAs(Map.class), exps[3].getAsString());
	}
}
