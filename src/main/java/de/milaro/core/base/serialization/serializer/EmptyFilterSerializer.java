/*
 * Encodes an EmptyFilter as a node with no children, and maps any such childless node back to the
 * shared Filter.EMPTY constant instead of creating a new object.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.impl.EmptyFilter;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.util.Map;

/**
 * Serializes EmptyFilter.
 */
class EmptyFilterSerializer implements Serializer<EmptyFilter>,
		Deserializer<EmptyFilter> {

	/**
	 * This is the shared instance that ClassSerializerMap registers for EmptyFilter.class.
	 */
	static final EmptyFilterSerializer instance = new EmptyFilterSerializer();
	private static final Type type = new Type(EmptyFilter.class);

	@Override
	public Tree serialize(EmptyFilter object, boolean explicit,
			Map<Object, String> refmap, ClassLoader classLoader) {
		// Only the node from makeInnerNode is returned, because the filter carries no data of its
		// own.
		return SerializerTools.makeInnerNode(type, explicit);
	}

	@Override
	public EmptyFilter deserialize(Tree[] exps, GClass toClass,
			ClassLoader classLoader, String id, Map<String, Object> idmap)
			throws DeserializableException {
		// Every successful call returns the same Filter.EMPTY object; the cast relies on that
		// constant being an EmptyFilter. Any child at all causes a rejection.
		if (exps.length == 0) {
			return (EmptyFilter) Filter.EMPTY;
		} else {
			throw new DeserializableException(new InnerNode(exps),
					"Must have 0 sub-expressions");
		}
	}

}
