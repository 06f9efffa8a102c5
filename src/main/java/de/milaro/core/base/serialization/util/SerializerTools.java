/*
 * Creates the node a serialized object starts with, adding type tags only when explicit is set.
 */
package de.milaro.core.base.serialization.util;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.type.Type;

public abstract class SerializerTools {

	public static InnerNode makeInnerNode(Type type, boolean explicit) {
		InnerNode ret = new InnerNode();
		if (!explicit) {
			return ret;
		}

		// Reference comparison: when both getters return the same String object, the node gets
		// $java-object and the class name; otherwise it gets one $-prefixed abstract name, such as
		// $struct.
		if (type.getAbstractName() == type.getJavaClassName()) {
			ret.add(new LeafNode("$java-object"));
			ret.add(new LeafNode(type.getJavaClassName()));
		} else {
			ret.add(new LeafNode('$' + type.getAbstractName()));
		}

		return ret;
	}

}
