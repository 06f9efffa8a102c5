/*
 * Writes a CompoundFilter in one of two shapes and reads it back by child count. With no operator,
 * the node holds one child, the single filter; otherwise it holds three: the operator, the first
 * filter and the second filter. Children are produced with Tree.fromObject and decoded with getAs,
 * so the operator and the nested filters pass through their own serializers, and nested
 * CompoundFilters recurse.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.impl.CompoundFilter;
import de.milaro.core.base.filter.operator.BooleanOperator;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.util.Map;

/**
 * Serializes CompoundFilter.
 */
class CompoundFilterSerializer implements Serializer<CompoundFilter>,
		Deserializer<CompoundFilter> {

	/**
	 * This is the shared instance that ClassSerializerMap registers for CompoundFilter.class.
	 */
	static final CompoundFilterSerializer instance = new CompoundFilterSerializer();
	private static final Type type = new Type(CompoundFilter.class);

	@Override
	public Tree serialize(final CompoundFilter object, boolean explicit,
			Map<Object, String> refmap, ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		// A null operator selects the one-filter form, and filter2 is not written at all in that
		// case.
		if (object.getOp() == null) {
			ret.add(Tree.fromObject(object.getFilter1(), explicit, refmap,
					classLoader));
		} else {
			ret.add(Tree.fromObject(object.getOp(), explicit, refmap,
					classLoader));
			ret.add(Tree.fromObject(object.getFilter1(), explicit, refmap,
					classLoader));
			ret.add(Tree.fromObject(object.getFilter2(), explicit, refmap,
					classLoader));
		}
		return ret;
	}

	@Override
	public CompoundFilter deserialize(Tree[] exps, GClass toClass,
			ClassLoader classLoader, String id, Map<String, Object> idmap)
			throws DeserializableException {
		// The child count picks the constructor: one child gives CompoundFilter(f), and an
		// operator plus two filters (three children) gives CompoundFilter(op, f1, f2). Counts of
		// 0, 2, or more than 3 fall through to the exception.
		if (exps.length == 1) {
			Filter f = exps[0].getAs(Filter.class);
			return new CompoundFilter(f);
		}
		if (exps.length == 3) {
			BooleanOperator op = (exps[0]).getAs(BooleanOperator.class);
			Filter f1 = exps[1].getAs(Filter.class);
			Filter f2 = exps[2].getAs(Filter.class);
			return new CompoundFilter(op, f1, f2);
		} else {
			throw new DeserializableException(new InnerNode(exps),
					"Must have 1 or 3 sub-expressions");
		}
	}

}
