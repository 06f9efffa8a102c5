/*
 * Converts any Java array, primitive or object, to an InnerNode with one child per element, and
 * back again. Serialization reads the array through java.lang.reflect.Array and passes each
 * element to Tree.fromObject with the same explicit flag and refmap. Deserialization takes the
 * component type from the GArray target, creates an array of that length and fills it by
 * converting each subtree to that component type.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * Serializes arrays.
 * Use java.lang.reflect.Array instead of direct cast to Object[]
 * to support primitives.
 */
class ArraySerializer implements Serializer<Object>, Deserializer<Object> {

    static final ArraySerializer instance = new ArraySerializer();

    @Override
    public Tree serialize(Object object, boolean explicit,
			  Map<Object, String> refmap, ClassLoader classloader) {
	InnerNode ret = new InnerNode();
	// Array.getLength and Array.get work on int[], double[] and Object[] alike, so primitive
	// elements are boxed before conversion; an empty array gives an InnerNode with no children.
	for(int i=0; i<Array.getLength(object); i++) {
	    ret.add(Tree.fromObject(Array.get(object,i), explicit,
				    refmap, classloader));
	}
	return ret;
    }

    @Override
    public Object deserialize(Tree[] exps, GClass toClass,
				  ClassLoader classLoader, String id,
				  Map<String, Object> idmap)
	throws DeserializableException {
	// A parameterized target whose base class is an array is turned into a plain array GClass and
	// handled by a second call; a parameterized target of any other base class throws.
	if(toClass instanceof GParameterized) {
	    Class<?> base = toClass.getBaseClass();
	    if(base.isArray()) {
		return deserialize(exps, GClass.fromClass(base),
				       classLoader, id, idmap);
	    } else {
		throw new DeserializableException(new InnerNode(exps),
				  "can not create array from GParameterized "+toClass);
	    }
	} else {
	    GClass comptype = ((GArray)toClass).getComponentType();
	    Object ret = Array.newInstance(comptype.getBaseClass(),exps.length);
	    // The new array is put under its id before any element is read, so the element conversions
	    // that follow, which receive the same idmap, can already find it.
	    if(id != null && idmap != null) idmap.put(id, ret);
	    for(int i=0; i<exps.length; i++) {
		Object elem = exps[i].getAs(comptype, classLoader, idmap);
		Array.set(ret, i, elem);
	    }
	    return ret;
	}
    }
}
