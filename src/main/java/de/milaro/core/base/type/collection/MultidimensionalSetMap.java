/*
 * Stores values under array keys and matches keys element by element rather than by array
 * identity. All entries live in one hash set of key-value entries, and get, put, remove and the
 * contains methods scan it linearly with Arrays.equals, so their cost grows with the size. keySet
 * and values are views whose iterators walk that same set, and entrySet returns the set itself, so
 * changes made through any of them change the map. removeAll filters entries by the elements at
 * chosen key positions.
 */
package de.milaro.core.base.type.collection;

import de.milaro.core.base.interfaces.collection.MultidimensionalMap;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class supports multidimensional keys for {@link MultidimensionalMap}.
 * Keys are compared using
 * {@link Arrays#equals(java.lang.Object[], java.lang.Object[])
 * }, which prevents double insertion of equal keys.
 * 
 * @param <V> value type
 */
public class MultidimensionalSetMap<V> implements MultidimensionalMap<V> {

    /**
     * Entries are AbstractMap.SimpleEntry objects, whose hash mixes the array's identity hash with
     * the value's hash. The set therefore cannot find a key with equal contents by hashing, so
     * every lookup walks the whole set.
     */
    private final Set<Map.Entry<Object[], V>> entrySet = new HashSet<Map.Entry<Object[], V>>();

    @Override
    public int size() {
        return entrySet.size();
    }

    @Override
    public boolean isEmpty() {
        return entrySet.isEmpty();
    }

    /**
     * Null-safe equality, used for values and for single key elements; two nulls count as equal.
     */
    private static boolean equal(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    @Override
    public boolean containsKey(Object... keys) {
        for (Map.Entry<Object[], V> entry : entrySet) {
            // Arrays.equals compares length and then each element, so a stored ["a","b"] matches a
            // fresh ["a","b"] but not ["a"] or ["b","a"].
            if (Arrays.equals(entry.getKey(), keys)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        for (Map.Entry<Object[], V> entry : entrySet) {
            if (equal(entry.getValue(), value)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public V get(Object... keys) {
        for (Map.Entry<Object[], V> entry : entrySet) {
            if (Arrays.equals(entry.getKey(), keys)) {
                return entry.getValue();
            }
        }

        return null;
    }

    @Override
    public V put(V value, Object... keys) {
        for (Map.Entry<Object[], V> entry : entrySet) {
            if (Arrays.equals(entry.getKey(), keys)) {
                // Replaces the value, re-inserting the entry so its hash stays consistent, and
                // returns the previous one, so an equal key is never stored twice.
                entrySet.remove(entry);
                V previous = entry.setValue(value);
                entrySet.add(entry);
                return previous;
            }
        }

        // The keys array is kept as passed, so it becomes the stored key of the new entry.
        entrySet.add(new AbstractMap.SimpleEntry<Object[], V>(keys, value));
        return null;
    }

    @Override
    public void putAll(MultidimensionalMap<? extends V> m) {
        for (Map.Entry<Object[], ? extends V> e : m.entrySet()) {
            // Entries of m are put one at a time, so a key already present here ends up with m's
            // value.
            put(e.getValue(), e.getKey());
        }
    }

    @Override
    public V remove(Object... keys) {
        for (Iterator<Map.Entry<Object[], V>> it = entrySet.iterator(); it.hasNext();) {
            Map.Entry<Object[], V> entry = it.next();
            if (Arrays.equals(entry.getKey(), keys)) {
                it.remove();
                return entry.getValue();
            }
        }

        return null;
    }

    @Override
    public Collection<V> removeAll(int dimension, Object key) {
        return removeAll(new int[]{dimension}, new Object[]{key});
    }

    @Override
    public Collection<V> removeAll(int[] dimensions, Object[] keyElements) {
        // Each dimension index pairs with the key element at the same position, so both arrays
        // must have the same length.
        if (dimensions.length != keyElements.length) {
            throw new IndexOutOfBoundsException("dimension and key elements length differ");
        }

        ArrayList<V> result = new ArrayList<V>();

        for (Iterator<Map.Entry<Object[], V>> it = entrySet.iterator(); it.hasNext();) {
            Map.Entry<Object[], V> entry = it.next();
            Object[] key = entry.getKey();

            // An empty dimensions array leaves match true for every entry, so all entries are
            // removed and returned. For example, key ["a","b"] with dimensions {1} and elements
            // {"b"} matches, while dimensions {2} does not, because the key has no index 2.
            boolean match = true;
            for (int i = 0; i < dimensions.length; i++) {
                int dim = dimensions[i];
                if (dim >= key.length) {
                    // invalid dim
                    match = false;
                    break;
                } else if (!equal(key[dim], keyElements[i])) {
                    match = false;
                    break;
                }
            }

            if (match) {
                it.remove();
                result.add(entry.getValue());
            }
        }

        return result;
    }

    @Override
    public void clear() {
        entrySet.clear();
    }

    @Override
    public Set<Object[]> keySet() {
        // This is a live view, not a copy; its size and iteration always reflect the current entry
        // set.
        return new AbstractSet<Object[]>() {

            @Override
            public Iterator<Object[]> iterator() {
                return new MultidimensionalSetMap<V>.MapIterator<Object[]>() {

                    @Override
                    public Object[] next() {
                        return it.next().getKey();
                    }

                };
            }

            @Override
            public int size() {
                return entrySet.size();
            }
        };
    }

    @Override
    public Collection<V> values() {
        return new AbstractCollection<V>() {

            @Override
            public Iterator<V> iterator() {
                return new MultidimensionalSetMap<V>.MapIterator<V>() {

                    @Override
                    public V next() {
                        return it.next().getValue();
                    }

                };
            }

            @Override
            public int size() {
                return entrySet.size();
            }
        };
    }

    @Override
    public Set<Map.Entry<Object[], V>> entrySet() {
        return entrySet;
    }

    // Map iterator
    private abstract class MapIterator<E> implements Iterator<E> {

        /**
         * Each iterator gets its own iterator over the shared entry set. Because remove delegates
         * to it, removing through a keySet or values iterator deletes the whole entry.
         */
        protected Iterator<Map.Entry<Object[], V>> it = entrySet.iterator();

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public void remove() {
            it.remove();
        }
    }

    @Override
    public String toString() {
        Iterator<Map.Entry<Object[], V>> i = entrySet().iterator();
        if (!i.hasNext()) {
            return "{}";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
            Map.Entry<Object[], V> e = i.next();
            Object[] key = e.getKey();
            V value = e.getValue();
            sb.append(Arrays.toString(key));
            sb.append('=');
            // A map that holds itself as a value prints a placeholder here instead of recursing
            // without end. The output looks like {[a, b]=1, [c]=2}.
            sb.append(value == this ? "(this Map)" : value);
            if (!i.hasNext()) {
                return sb.append('}').toString();
            }
            sb.append(',').append(' ');
        }
    }
}
