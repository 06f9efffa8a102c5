/*
 * Writes an AtomicFilter as a typed InnerNode whose children are either a single reference or an
 * operator followed by two values, and reads it back by counting the children. When writing, the
 * branch depends on whether the filter has an operator; when reading, the child count picks the
 * matching constructor. Both methods must therefore keep the same order: operator first, then the
 * first value, then the second.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.FilterValue;
import de.milaro.core.base.filter.impl.AtomicFilter;
import de.milaro.core.base.filter.operator.FilterOperator;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.util.Map;

class AtomicFilterSerializer implements Serializer<AtomicFilter>,
                                              Deserializer<AtomicFilter> {

    static final AtomicFilterSerializer instance = new AtomicFilterSerializer();

    /**
     * Type tag handed to SerializerTools.makeInnerNode when writing; deserialize never looks at
     * it.
     */
    private static final Type type = new Type(AtomicFilter.class);

    @Override
    public Tree serialize(AtomicFilter object, boolean explicit,
                          Map<Object, String> refmap, ClassLoader classLoader) {
        InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
        // A null operator marks the reference form, written as one child; a filter with an
        // operator is written as three children.
        if(object.getOp() == null) {
            // refer atom
            ret.add(Tree.fromObject(object.getRef(),explicit,refmap,classLoader));
        } else {
            // compare filter
            ret.add(Tree.fromObject(object.getOp(),explicit,refmap,classLoader));
            ret.add(Tree.fromObject(object.getValue1(),explicit,refmap,classLoader));
            ret.add(Tree.fromObject(object.getValue2(),explicit,refmap,classLoader));
        }
        return ret;
    }

    @Override
    public AtomicFilter deserialize(Tree[] exps, GClass toClass,
                                    ClassLoader classLoader, String id,
                                    Map<String, Object> idmap)
        throws DeserializableException {
        // The child count selects the form: 1 child is a reference string, 3 children are an
        // operator and two values, and any other count, including 0 or 2, throws.
        if(exps.length==1) {
            String ref = exps[0].getAsString();
            return new AtomicFilter(ref);
        } else if(exps.length==3) {
            // The children are read in the order serialize writes them; these getAs calls pass no
            // class loader or idmap.
            FilterOperator op = exps[0].getAs(FilterOperator.class);
            FilterValue v1 = exps[1].getAs(FilterValue.class);
            FilterValue v2 = exps[2].getAs(FilterValue.class);
            return new AtomicFilter(op,v1,v2);
        } else {
            throw new DeserializableException(new InnerNode(exps),
                                              "Must have 1, or 3 expressions");
        }
    }

}
