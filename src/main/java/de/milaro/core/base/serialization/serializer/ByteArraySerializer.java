/*
 * Writes a byte array as a single Base64-encoded leaf and reads the bytes back from such a leaf.
 * The array is cloned in both directions, so later changes to the caller's array do not reach the
 * tree, and changes to the returned array do not reach the leaf.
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

class ByteArraySerializer implements Serializer<byte[]>, Deserializer<byte[]> {

    static final ByteArraySerializer instance = new ByteArraySerializer();

    @Override
    public Tree serialize(byte[] object, boolean explicit,
			  Map<Object, String> refmap, ClassLoader classLoader) {
	// The clone keeps the leaf independent of the caller's array after this call returns.
	return new LeafNode(object.clone(), LeafNode.Encoding.Base64);
    }

    @Override
    public byte[] deserialize(Tree[] exps, GClass toClass,
			      ClassLoader classLoader, String id,
			      Map<String, Object> idmap)
	throws DeserializableException {
	if(exps.length!=1) {
	    throw new DeserializableException(new InnerNode(exps),
		      "byte array has to be a InnerNode with 1 element");
	}
	if(exps[0].getType() != Tree.Type.LEAF) {
	    throw new DeserializableException(new InnerNode(exps),
					      "byte array has to be a LeafNode");
	}
	LeafNode leaf = (LeafNode)exps[0];
	// Leaves in Quoted or Token encoding are rejected as byte data; any other encoding, including
	// the Base64 written by serialize, is accepted.
	if(leaf.getEncoding() == LeafNode.Encoding.Quoted
	   || leaf.getEncoding() == LeafNode.Encoding.Token)
	    throw new DeserializableException(new InnerNode(exps),
						  "byte[] has wrong encoding "+leaf.getEncoding());
	// Returning a copy keeps the caller's array separate from the leaf's own data.
	return leaf.getData().clone();
    }

}
