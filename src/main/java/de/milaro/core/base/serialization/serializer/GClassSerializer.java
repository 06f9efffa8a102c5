package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;
import de.milaro.core.base.util.Toolbox;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * (de)serializes {@link GClass}
 */
class GClassSerializer implements Serializer<GClass>, Deserializer<GClass> {

    final static GClassSerializer instance = new GClassSerializer();
    private final static Logger LOGGER = LogManager.getLogger(GClassSerializer.class);
    private final static Type type = new Type(GClass.class);

    @Override
    public Tree serialize(final GClass object, final boolean explicit, final Map<Object, String> refmap,
            final ClassLoader classLoader) {
        StringBuilder sb = new StringBuilder();
        serializeHelper(object, sb);
        LeafNode leaf = new LeafNode(sb.toString(), LeafNode.Encoding.Token);
        if (!explicit) {
            return leaf;
        } else {
            InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
            ret.add(leaf);
            return ret;
        }
    }

    @Override
    public GClass deserialize(final Tree[] exps, final GClass toClass, final ClassLoader classLoader,
            final String id, final Map<String, Object> idmap) throws DeserializableException {
        if (exps.length != 1) {
            throw new DeserializableException(new InnerNode(exps), "GClass Tree needs 1 parameter");
        }
        if (exps[0].getType() != Tree.Type.LEAF || ((LeafNode) exps[0]).getEncoding() != LeafNode.Encoding.Token) {
            throw new DeserializableException(new InnerNode(exps), "GClass Tree is no quoted atom");
        }
        LeafNode leaf = (LeafNode) exps[0];
        StringReader typeStringStream = new StringReader(leaf.getUTF8Data());
        return deserializeHelper(leaf, typeStringStream, classLoader);

    }

    /**
     * Appends a string representation of the given GClass to the given builder. The result can be converted back
     * to a GClass by {@link #deserializeHelper(LeafNode, StringReader, ClassLoader)}.
     *
     * TODO: replace with better (better: different) method than converting to string
     */
    private void serializeHelper(final GClass gclass, final StringBuilder sb) {
        if (gclass instanceof GArray) {
            GArray garr = (GArray) gclass;
            serializeHelper(garr.getComponentType(), sb); // note: component type might be parameterized
            sb.append("[]");
        } else if (gclass instanceof GParameterized) {
            GParameterized gpara = (GParameterized) gclass;
            GClass[] typePara = gpara.getTypeParameters();
            sb.append(gpara.getBaseClass().getName()); // note: getName -- getSimpleName isn't suitable here (does not work
            // for inner classes and sub-packages
            if (typePara.length > 0) {
                sb.append('<');
                for (int i = 0; i < typePara.length; i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    serializeHelper(typePara[i], sb);
                }
                sb.append('>');
            }
        } else {
            throw new AssertionError("there are only 2 types of GClasses");
        }

    }

    /**
     * Returns an instance of GClass read from the given string representation.
     *
     * @param exp the tree the string representation comes from, used for error reports
     * @param typeStringStream string representation of the desired GClass object
     * @param classLoader class loader to try first when loading classes
     *
     * @return a GClass conforming to the given String representation
     *
     * @throws DeserializableException in case a class of the given GClass is
     * not loadable or the representation is invalid.
     *
     */
    private GClass deserializeHelper(final LeafNode exp, final StringReader typeStringStream,
            final ClassLoader classLoader) throws DeserializableException {
        try {
            StringBuilder sb = new StringBuilder();

            // read name of the class
            int cur;
            typeStringStream.mark(0);
            cur = typeStringStream.read();
            while (cur != -1 && cur != '<' && cur != '>' && cur != '[' && cur != ',') {
                sb.append((char) cur);
                typeStringStream.mark(0);
                cur = typeStringStream.read();
            }
            if (cur != -1) {
                typeStringStream.reset();
            }
            Class<?> c = null;
            try {
                Type type = new Type((sb.toString()), classLoader);
                c = type.getJavaClass();
                if (c == null) {
                    c = Toolbox.forName(sb.toString(), classLoader);
                }
            } catch (ClassNotFoundException ex) {
                LOGGER.warn("GClass.fromString: cannot load class with given class loader, try default loader", ex);
            }
            if (c == null) {
                c = Class.forName(sb.toString(), false, GClassSerializer.class.getClassLoader()); // without classloader
            }
            GClass base;

            // read type parameters if there are any
            if (cur == '<') {
                ArrayList<GClass> tmp = new ArrayList<GClass>();
                for (cur = typeStringStream.read(); cur != -1 && cur != '>'; cur = typeStringStream.read()) {
                    tmp.add(deserializeHelper(exp, typeStringStream, classLoader));
                }
                base = new GParameterized(c, tmp.toArray(new GClass[0]));
            } else {
                base = new GParameterized(c);
            }

            // check if there are dimensions for an array encoded
            typeStringStream.mark(0);
            cur = typeStringStream.read();
            while (cur == '[') {
                cur = typeStringStream.read();
                if (cur != ']') {
                    throw new ClassNotFoundException("invalid array brackets");
                }
                base = new GArray(base);
                typeStringStream.mark(0);
                cur = typeStringStream.read();
            }
            if (cur != -1) {
                typeStringStream.reset();
            }

            return base;
        } catch (IOException ex) {
            throw new DeserializableException(exp, ex, "gclass " + exp.getUTF8Data() + " cannot be loaded");
        } catch (ClassNotFoundException ex) {
            throw new DeserializableException(exp, ex, "gclass " + exp.getUTF8Data() + " cannot be loaded");
        }

    }
}
