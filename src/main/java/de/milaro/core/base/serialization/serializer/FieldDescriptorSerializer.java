/*
 * Stores a FieldDescriptor as four positional children: name, type, attributes map and help text.
 * Each is encoded through Tree.fromObject and read back from the same index with the matching
 * getAs call.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.descriptor.FieldDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.util.Map;

/**
 * Serializes FieldDescriptors.
 */
class FieldDescriptorSerializer implements Serializer<FieldDescriptor>,
		Deserializer<FieldDescriptor> {

	/**
	 * This is the shared instance that ClassSerializerMap registers for FieldDescriptor.class.
	 */
	static final FieldDescriptorSerializer instance = new FieldDescriptorSerializer();
	private static final Type type = new Type(FieldDescriptor.class);

	@Override
	public Tree serialize(FieldDescriptor object, boolean explicit,
			Map<Object, String> refmap, ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		// Indices 0 to 3 in deserialize depend on this order. Adding a property means changing
		// both methods and the length check together.
		ret.add(Tree.fromObject(object.getName(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getType(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getAttributes(), explicit, refmap,
				classLoader));
		ret.add(Tree.fromObject(object.getHelpText(), explicit, refmap,
				classLoader));
		return ret;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public FieldDescriptor deserialize(Tree[] exps, GClass toClass,
			ClassLoader classLoader, String id, Map<String, Object> idmap)
			throws DeserializableException {
		// Any count other than four is rejected before indexing. The attributes child is decoded
		// as a raw Map, which is why the unchecked and rawtypes warnings are suppressed.
		if (exps.length != 4) {
			throw new DeserializableException(new InnerNode(exps),
					"expected 4-elem Tree");
		}
		return new FieldDescriptor(exps[0].getAsString(),
				exps[1].getAs(Type.class),
				exps[2].getAs(Map.class), exps[3].getAsString());
	}
}
