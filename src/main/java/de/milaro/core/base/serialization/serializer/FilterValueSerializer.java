/*
 * Encodes a FilterValue as a leading keyword leaf followed by its data. The three shapes are
 * ":exp" with an expression tree, ":ref" with a key, and ":state" with an id and a key.
 * Deserialize compares the first child against fresh leaves of those keywords and reads the
 * remaining children by position.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.FilterValue;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.util.Map;

/**
 * Serializes FilterValue.
 */
class FilterValueSerializer implements Serializer<FilterValue>,
		Deserializer<FilterValue> {

	/**
	 * This is the shared instance that ClassSerializerMap registers for FilterValue.class.
	 */
	static final FilterValueSerializer instance = new FilterValueSerializer();
	private static final Type type = new Type(FilterValue.class);

	@Override
	public Tree serialize(final FilterValue object, boolean explicit,
			Map<Object, String> refmap, ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		// A non-null expression takes precedence over id and key. Otherwise a null id gives
		// ":ref", so id null with key "x" becomes two children, ":ref" and x. Only a non-null id
		// produces ":state".
		if (object.getExp() != null) {
			ret.add(new LeafNode(":exp"));
			ret.add(Tree.fromObject(object.getExp(), explicit, refmap,
					classLoader));
		} else if (object.getId() == null) {
			ret.add(new LeafNode(":ref"));
			ret.add(Tree.fromObject(object.getKey(), explicit, refmap,
					classLoader));
		} else {
			ret.add(new LeafNode(":state"));
			ret.add(Tree.fromObject(object.getId(), explicit, refmap, classLoader));
			ret.add(Tree.fromObject(object.getKey(), explicit, refmap,
					classLoader));
		}
		return ret;
	}

	@Override
	public FilterValue deserialize(Tree[] exps, GClass toClass,
			ClassLoader classLoader, String id, Map<String, Object> idmap)
			throws DeserializableException {
		// This check bounds only the total count; each keyword branch then reads its own
		// positions.
		if (exps.length != 2 && exps.length != 3) {
			throw new DeserializableException(new InnerNode(exps),
					"Accept only two or three parameters");
		}
		Tree t = exps[0];
		// Matching uses LeafNode.equals against a newly built leaf, not object identity.
		if (new LeafNode(":exp").equals(t)) {
			// The expression child is decoded back into a Tree rather than kept as raw text.
			Tree exp = exps[1].getAs(Tree.class);
			return new FilterValue(exp);
		}
		if (new LeafNode(":ref").equals(t)) {
			String key = exps[1].getAsString();
			return new FilterValue(key);
		}
		if (new LeafNode(":state").equals(t)) {
			String ID = exps[1].getAsString();
			String key = exps[2].getAsString();
			return new FilterValue(ID, key);
		}
		// An unknown keyword is reported against the first child only.
		throw new DeserializableException(exps[0],
				"First S-Expression is neither :exp nor :ref nor :state");
	}

}
