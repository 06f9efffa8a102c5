/*
 * Converts a MethodDescriptor into a tree of six sub-trees in fixed order (name, type, attributes,
 * help text, parameter descriptors, getter flag) and rebuilds it by reading the same positions
 * back into the constructor.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.descriptor.ParameterDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.util.List;
import java.util.Map;

class MethodDescriptorSerializer implements Serializer<MethodDescriptor>, Deserializer<MethodDescriptor> {

	final static MethodDescriptorSerializer instance = new MethodDescriptorSerializer();
	private final static Type type = new Type(MethodDescriptor.class);

	@Override
	public Tree serialize(final MethodDescriptor object, final boolean explicit, final Map<Object, String> refmap,
			final ClassLoader classLoader) {
		// The order of these adds is the format: deserialize reads element i by position, so
		// reordering or inserting here needs the same change there.
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		ret.add(Tree.fromObject(object.getName(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getType(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getAttributes(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getHelpText(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getParameterDescriptors(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.isGetter(), explicit, refmap, classLoader));
		return ret;
	}

	@Override
	public MethodDescriptor deserialize(final Tree[] exps, final GClass toClass, final ClassLoader classLoader,
			final String id, final Map<String, Object> idmap) throws DeserializableException {
		// Any count other than six is rejected before any element is converted.
		if (exps.length != 6) {
			throw new DeserializableException(new InnerNode(exps), "expected 6-elem Tree");
		}
		// The attributes come back as a plain Map with no key or value types, while the parameter
		// list is read as a List of ParameterDescriptor so each element is converted to that
		// class.
		return new MethodDescriptor(exps[0].getAsString(), exps[1].getAs(Type.class), exps[2].getAs(Map.class),
				exps[3].getAsString(), (List) exps[4].getAs(new GParameterized(List.class,
				                GClass.fromClass(ParameterDescriptor.class))), exps[5].getAsBoolean());
	}

}
