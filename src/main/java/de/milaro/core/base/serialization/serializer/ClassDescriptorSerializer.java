/*
 * Writes a ClassDescriptor as a typed InnerNode of nine children in a fixed order and rebuilds it
 * by reading the same nine positions back. Each part is converted through Tree.fromObject with the
 * shared explicit flag, refmap and class loader. Because deserialize depends only on position,
 * adding, removing or reordering a part means changing the write order, the count check and the
 * constructor call together.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.FieldDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.util.List;
import java.util.Map;

class ClassDescriptorSerializer implements Serializer<ClassDescriptor>,
                                           Deserializer<ClassDescriptor> {

    static final ClassDescriptorSerializer instance = new ClassDescriptorSerializer();

    /**
     * Type tag written into the node by makeInnerNode; deserialize relies on position alone and
     * does not check it.
     */
    private static final Type type = new Type(ClassDescriptor.class);

    @Override
    public Tree serialize(ClassDescriptor object, boolean explicit,
                          Map<Object, String> refmap, ClassLoader classLoader) {
        InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
        // This order fixes the layout: name at index 0, type 1, method descriptors 2, field
        // descriptors 3, superclasses 4, interfaces 5, event type 6, attributes 7 and help text 8.
        ret.add(Tree.fromObject(object.getName(),explicit,refmap,classLoader));
        ret.add(Tree.fromObject(object.getType(),explicit,refmap,classLoader));
        ret.add(Tree.fromObject(object.getMethodDescriptors(),explicit,refmap,classLoader));
        ret.add(Tree.fromObject(object.getFieldDescriptors(),explicit,refmap,classLoader));
        ret.add(Tree.fromObject(object.getSuperClasses(),explicit,refmap,classLoader));
        ret.add(Tree.fromObject(object.getInterfaces(),explicit,refmap,classLoader));
        ret.add(Tree.fromObject(object.getEventType(),explicit,refmap,classLoader));
        ret.add(Tree.fromObject(object.getAttributes(),explicit,refmap,classLoader));
        ret.add(Tree.fromObject(object.getHelpText(),explicit,refmap,classLoader));
        return ret;
    }

    @Override
    public ClassDescriptor deserialize(Tree[] exps, GClass toClass,
                                       ClassLoader classLoader, String id,
                                       Map<String, Object> idmap)
        throws DeserializableException {
        // Any count other than nine is rejected before any child is converted.
        if(exps.length!=9)
            throw new DeserializableException(new InnerNode(exps), "expected 9-elem Tree");
        // Each child is converted to the type the constructor expects at that index. The two
        // descriptor lists are read with a parameterized List target that carries the element
        // class, and are cast to a raw List to match the constructor; the superclasses and
        // interfaces become Type arrays.
        return new ClassDescriptor(exps[0].getAsString(),
                                   exps[1].getAs(Type.class),
                                   (List) exps[2].getAs(new GParameterized(List.class,GClass.fromClass(MethodDescriptor.class))),
                                   (List) exps[3].getAs(new GParameterized(List.class,GClass.fromClass(FieldDescriptor.class))),
                                   exps[4].getAs(Type[].class),
                                   exps[5].getAs(Type[].class),
                                   exps[6].getAs(Type.class),
                                   exps[7].getAs(Map.class),
                                   exps[8].getAsString());
    }


}
