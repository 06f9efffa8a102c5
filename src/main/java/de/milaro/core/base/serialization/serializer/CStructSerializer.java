/*
 * Writes a CStruct as a typed InnerNode with one two-element node per entry. Each such node holds
 * a leaf with the key prefixed by a colon, followed by the converted value. Deserialization checks
 * each pair's shape and the leading colon, strips the colon, and converts every value with Object
 * as the target class.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.CStruct;
import de.milaro.core.base.type.Type;

import java.util.Map;

class CStructSerializer implements Serializer<CStruct>,
				   Deserializer<CStruct> {

    static final CStructSerializer instance = new CStructSerializer();

    private static final Type type = new Type(CStruct.class);

    @Override
    public Tree serialize(CStruct object, boolean explicit,
			  Map<Object, String> refmap, ClassLoader classLoader) {
	InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
	// Entries follow the iteration order of the map returned by getMap; for example, key "x" with
	// value 5 becomes a pair of the leaf ":x" and the tree for 5.
	for(Map.Entry<String,Object> entry : object.getMap().entrySet()) {
	    InnerNode tmp = new InnerNode();
	    tmp.add(new LeafNode(":"+entry.getKey())); // property name
	    tmp.add(Tree.fromObject(entry.getValue(),explicit,refmap,classLoader)); // value
	    ret.add(tmp);
	}
	return ret;
    }

    @Override
    public CStruct deserialize(Tree[] exps, GClass toClass,
			       ClassLoader classLoader, String id,
			       Map<String, Object> idmap)
	throws DeserializableException {
	CStruct ret = new CStruct();
	for(Tree exp : exps) {
	    // Every child must be an inner node with exactly two subtrees, key then value; a single
	    // malformed entry makes the whole struct fail.
	    if(exp.getType()!=Tree.Type.INNER || ((InnerNode)exp).getNumberOfSubTrees()!=2)
		throw new DeserializableException(new InnerNode(exps),
		      "property "+exp+" is no 2-elem struct");
	    Tree keyexp = ((InnerNode)exp).getSubTree(0);
	    Tree valexp = ((InnerNode)exp).getSubTree(1);
	    if(keyexp.getType()!=Tree.Type.LEAF ||
	       !((LeafNode)keyexp).getUTF8Data().startsWith(":"))
		throw new DeserializableException(new InnerNode(exps),
					  "property "+exp+": key must be an atom starting with ':'");
	    // Only the first character is removed, so ":x" gives the key "x" and "::x" gives ":x".
	    String key = ((LeafNode)keyexp).getUTF8Data().substring(1);
	    Object value = valexp.getAs(GClass.fromClass(Object.class),
					classLoader, idmap);
	    // If a key appears more than once, set is called again with the later value.
	    ret.set(key,value);
	}
	return ret;
    }

}
