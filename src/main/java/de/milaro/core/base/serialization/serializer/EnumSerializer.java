/*
 * Writes an enum constant as its toString text, bare when explicit is false and otherwise tagged
 * with its enum class. It reads the constant back by looking up that text in the enum class
 * through EnumTools.getEnumConstant. Deserialize accepts two shapes. A single leaf takes the enum
 * class from the target GClass. A two-child form has a leaf as its second child and a first child
 * decoded as a Class.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.EnumTools;
import de.milaro.core.base.type.Type;

import java.util.Map;

/**
 * Serializes Enums.
 */
class EnumSerializer implements Serializer<Enum<?>>, Deserializer<Enum<?>> {

	/**
	 * This is the shared instance, registered for Enum.class and also returned for any class whose
	 * isEnum is true.
	 */
	static final EnumSerializer instance = new EnumSerializer();

	@SuppressWarnings("unchecked")
	@Override
	public Tree serialize(Enum<?> object, boolean explicit,
			Map<Object, String> refmap, ClassLoader classLoader) {
		// The text is whatever toString returns, which differs from name() when an enum overrides
		// toString.
		LeafNode leaf = new LeafNode(object.toString());
		// version without classname
		if (explicit == false) {
			return leaf;
		}
		// generate classname
		Type atype = new Type(object.getClass());
		// In this branch the node holds two children, a leaf of '$' plus the abstract name
		// followed by the constant leaf. Otherwise the node holds three children: the marker leaf
		// "$java-enum", the serialized enum class, and the constant.
		if (atype.getAbstractName() != atype.getJavaClassName()) {
			return new InnerNode(new LeafNode('$' + atype.getAbstractName()),
					leaf);
		}
		// use standard
		InnerNode inner = new InnerNode();
		inner.add(new LeafNode("$java-enum"));
		inner.add(Tree.fromObject(object.getClass(), explicit, refmap,
				classLoader));
		inner.add(leaf);
		return inner;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Enum<?> deserialize(Tree[] exps, GClass toClass,
			ClassLoader classLoader, String id, Map<String, Object> idmap)
			throws DeserializableException {
		// single leaf: enum class taken from the target type
		if (exps.length == 1 && exps[0].getType() == Tree.Type.LEAF) {
			// A lone leaf names no class, so it works only when the target is a GParameterized
			// whose base class is an enum. Any other target throws.
			if (toClass instanceof GParameterized
					&& toClass.getBaseClass().isEnum()) {
				LeafNode leaf = (LeafNode) exps[0];
				@SuppressWarnings("cast")
				Class<?> baseclass = (Class) toClass.getBaseClass();
				return (Enum) EnumTools.getEnumConstant(leaf,
						leaf.getUTF8Data(), baseclass);
			} else {
				throw new DeserializableException(exps[0],
						"can not deserialize enum to type: " + toClass);
			}
		}
		// enum class given explicitly before the constant
		if (exps.length == 2 && exps[1].getType() == Tree.Type.LEAF) {
			// The constant is the second child; the first is decoded with getAs(Class.class, ...)
			// using the given class loader and idmap.
			LeafNode leaf = (LeafNode) exps[1];
			Class<?> baseclass = (Class) exps[0].getAs(Class.class,
					classLoader, idmap);
			return (Enum) EnumTools.getEnumConstant(leaf, leaf.getUTF8Data(),
					baseclass);
		}
		// neither form matches
		throw new DeserializableException(new InnerNode(exps),
				"given tree is not a valid enum serialization");
	}
}
