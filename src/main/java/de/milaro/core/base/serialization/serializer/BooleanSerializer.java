/*
 * Writes a Boolean as a leaf holding the text true or false, and reads such a leaf back, accepting
 * only those two exact lower-case strings.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;

import java.util.Map;

class BooleanSerializer implements Serializer<Boolean>, Deserializer<Boolean> {

    static final BooleanSerializer instance = new BooleanSerializer();

    @Override
    public Tree serialize(Boolean object, boolean explicit,
			  Map<Object, String> refmap, ClassLoader classLoader) {
	// Boolean.toString yields exactly "true" or "false", the same two strings deserialize accepts.
	return new LeafNode(object.toString());
    }

    @Override
    public Boolean deserialize(Tree[] exps, GClass toClass,
			       ClassLoader classLoader, String id,
			       Map<String, Object> idmap)
	throws DeserializableException {
	// Exactly one subtree is required, and it must be a leaf; zero or several children throw
	// before the text is examined.
	if(exps.length!=1) {
	    throw new DeserializableException(new InnerNode(exps),
		      "Boolean has to be a LeafNode with 1 element");
	}
	if(exps[0].getType() != Tree.Type.LEAF) {
	    throw new DeserializableException(new InnerNode(exps),
					      "Boolean has to be a LeafNode");
	}
	String utf8 = ((LeafNode) exps[0]).getUTF8Data();
	// The comparison is exact and case-sensitive, so "TRUE" or " true" falls through to the
	// exception; the shared Boolean constants are returned.
	if("true".equals(utf8)) return Boolean.TRUE;
	if("false".equals(utf8)) return Boolean.FALSE;
	throw new DeserializableException(exps[0],
						  "Boolean has to be true of false");
    }

}
