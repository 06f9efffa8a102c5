package de.milaro.core.base.interfaces.collection;

import java.util.List;
import java.util.Map;

/**
 * A map that associates each key with a list of values.
 * 
 * @param <K>
 * @param <V>
 */
public interface MultiMap<K, V> extends Map<K, List<V>> {
    
    /**
     * Adds a single value under key. Map.put would instead replace the key's whole list.
     */
    void add(K key, V value);
}
