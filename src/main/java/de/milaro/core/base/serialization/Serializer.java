package de.milaro.core.base.serialization;

import de.milaro.core.base.abstracttree.Tree;

import java.util.Map;

/**
 * Used to create a serializer class (conversion of an object into a {@link Tree}).
 * 
 * 
 */
public interface Serializer<T> {

    /**
     * Turns one object into a Tree, using the explicit flag and refmap supplied by the caller.
     */
    Tree serialize(T object, boolean explicit, Map<Object, String> refmap, ClassLoader classLoader);
}
