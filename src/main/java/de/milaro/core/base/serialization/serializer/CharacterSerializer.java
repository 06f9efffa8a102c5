/*
 * Writes a Character as a three-character leaf, the character between single quotes, and reads it
 * back by checking that exact shape and returning the middle character.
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

class CharacterSerializer implements Serializer<Character>, Deserializer<Character> {

    static final CharacterSerializer instance = new CharacterSerializer();

    @Override
    public Tree serialize(Character object, boolean explicit,
			  Map<Object, String> refmap, ClassLoader classLoader) {
	// For example, the character a becomes the leaf text 'a', three chars long; a single quote
	// becomes three quote chars.
	return new LeafNode("'"+object+"'");
    }

    @Override
    public Character deserialize(Tree[] exps, GClass toClass,
			       ClassLoader classLoader, String id,
			       Map<String, Object> idmap)
	throws DeserializableException {
	if(exps.length!=1) {
	    throw new DeserializableException(new InnerNode(exps),
		      "Boolean has to be a LeafNode with 1 element");
	}
	if(exps[0].getType() != Tree.Type.LEAF) {
	    throw new DeserializableException(new InnerNode(exps),
					      "Boolean has to be a LeafNode");
	}
	String utf8 = ((LeafNode) exps[0]).getUTF8Data();
	// Exactly three chars with quotes at both ends are required, so "'a'" yields a, while "'ab'"
	// or "a" throw; a quote character written as three quotes passes because only the ends are
	// checked.
	if(utf8.length()!=3 || utf8.charAt(0)!='\'' || utf8.charAt(2)!='\'')
	    throw new DeserializableException(exps[0],
						  "malformed UTF-8 encoded character");
	return utf8.charAt(1);
    }

}
