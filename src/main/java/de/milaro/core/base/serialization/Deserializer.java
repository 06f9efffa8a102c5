package de.milaro.core.base.serialization;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;

import java.util.Map;

/**
 * Used to create a deserializer class (instantiation of the deserialized object from a {@link Tree})
 * 
 * 
 */
public interface Deserializer<T> {

    /**
     * Builds one object from the given trees, class and loader, and reports failure as a
     * DeserializableException.
     */
    T deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap) throws DeserializableException;
}
