/*
 * Stores a java.awt.Color as four integer children in the fixed order red, green, blue, alpha, and
 * rebuilds it from the same four positions. Each channel goes through Tree.fromObject, so it is
 * encoded like any other int.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.awt.Color;
import java.util.Map;

/**
 * Serializes Color.
 */
class ColorSerializer implements Serializer<Color>, Deserializer<Color> {

	/**
	 * This is the shared instance that ClassSerializerMap registers for Color.class.
	 */
	static final ColorSerializer instance = new ColorSerializer();

	private static final Type type = new Type(Color.class);

	@Override
	public Tree serialize(final Color object, final boolean explicit,
			final Map<Object, String> refmap, final ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		// The child order here must match the argument order of the Color constructor in
		// deserialize; a swap would silently mix channels.
		ret.add(Tree.fromObject(object.getRed(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getGreen(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getBlue(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getAlpha(), explicit, refmap, classLoader));
		return ret;
	}

	@Override
	public Color deserialize(final Tree[] exps, final GClass toClass,
			final ClassLoader classLoader, final String id,
			final Map<String, Object> idmap) throws DeserializableException {
		// Exactly four children are required, so a three-element RGB tree is rejected rather than
		// given a default alpha. The four-int Color constructor throws IllegalArgumentException
		// for any value outside 0..255.
		if (exps.length != 4) {
			throw new DeserializableException(new InnerNode(exps),
					"Color has to be a InnerNode with 4 elements");
		}
		return new Color(exps[0].getAsInt(), exps[1].getAsInt(),
				exps[2].getAsInt(), exps[3].getAsInt());
	}

}
