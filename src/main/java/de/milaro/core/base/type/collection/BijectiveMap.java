package de.milaro.core.base.type.collection;

import de.milaro.core.base.type.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A bijective map is a two-way map, i.e., for a single value of the left side,
 * there exist only a single value on the right side and vice versa. This
 * inverse map can be accessed using the respective methods in this class.<br/>
 * <br/>
 * If a new key-value pair is inserted (i.e., and equivalent key or value
 * already exists), the status will be as if both the key and value will be
 * removed before inserting them, i.e., all other references are dropped!
 * 
 * @param <L>
 *            left side key type, also used by
 *            {@link Map#put(java.lang.Object, java.lang.Object)}
 * @param <R>
 *            right side key type, also used by
 *            {@link Map#put(java.lang.Object, java.lang.Object)}
 */
public class BijectiveMap<L, R> {
    /**
     * Both maps always hold the same pairs in opposite directions. Every mutator below updates
     * both under this object's lock, so size() can read either one.
     */
    private final Map<L, R> lrMap;
    private final Map<R, L> rlMap;

    /**
     * Create a new (empty) BijectiveMap. The underlying map used is a
     * {@link HashMap}.
     */
    public BijectiveMap() {
        this(new HashMap<L, R>(), new HashMap<R, L>());
    }

    /**
     * Create a new BijectiveMap. The parameters must fulfill certain
     * conditions:
     * <code>lrMap.size() == rlMap.size() && for all (l -> r) x (r -> l)</code>.
     * Violating these constraints leads to undeterministic behavior of the
     * class.
     *
     * @param lrMap
     *            a left-right-map
     * @param rlMap
     *            a right-left-map
     */
    public BijectiveMap(Map<L, R> lrMap, Map<R, L> rlMap) {
        // The maps are kept as passed. A caller that still holds them can break the pairing by
        // writing to them directly.
        this.lrMap = lrMap;
        this.rlMap = rlMap;
    }

    /**
     * Put the key-value pair into the map. If a copy of this relation exists,
     * it will be removed before inserting the new one!
     *
     * @param left
     *            a left side key
     * @param right
     *            a right side key
     * @return the old right side key if another pair using the given left side
     *         key exists
     * @see Map#put(java.lang.Object, java.lang.Object)
     */
    public synchronized R put(L left, R right) {
        // Example: with {a->1, b->2}, put(a, 2) first drops b (which held 2), then drops 1 (the
        // old partner of a). This leaves {a->2}, returns 1, and size falls from 2 to 1.
        R oldRight = null;
        // containsKey is used rather than a null test on get, because HashMap allows null keys and
        // values. Without it, a missing right key would remove the pair whose left key is null.
        if (rlMap.containsKey(right)) { // check if a pair with the given right
            // value exists => remove it
            L oldLeft = rlMap.get(right);
            lrMap.remove(oldLeft); // consider the previous mapping invalid
        }
        // This runs after the right-side cleanup. When the pair left->right already exists, the
        // first block has already removed it, and null is returned instead of right.
        if (lrMap.containsKey(left)) {
            oldRight = lrMap.get(left);
            rlMap.remove(oldRight); // consider invalid
        }
        lrMap.put(left, right);
        rlMap.put(right, left);
        return oldRight;
    }

    /**
     * Check for the existence of the given left side key
     *
     * @param left
     *            a left side key
     * @return <code>true</code> iff the given key exists
     * @see Map#containsKey(java.lang.Object)
     */
    public synchronized boolean containsLeft(L left) {
        return lrMap.containsKey(left);
    }

    /**
     * Check for the existence of the given right side key
     *
     * @param right
     *            a right side key
     * @return <code>true</code> iff the given key exists
     * @see Map#containsKey(java.lang.Object)
     */
    public synchronized boolean containsRight(R right) {
        return rlMap.containsKey(right);
    }

    /**
     * Get the left side key for the given right side key. This is the inverse
     * method to {@link #getRight(java.lang.Object) }.
     *
     * @param right
     *            the right side key used to lookup the query key
     * @return the left side key associated with the given right side key
     * @see Map#get(java.lang.Object)
     */
    public synchronized L getLeft(R right) {
        return rlMap.get(right);
    }

    /**
     * Get the right side key for the given left side key. This is the inverse
     * method to {@link #getLeft(java.lang.Object) }.
     *
     * @param left
     *            the left side key used to lookup the query key
     * @return the right side key associated with the given left side key
     * @see Map#get(java.lang.Object)
     */
    public synchronized R getRight(L left) {
        return lrMap.get(left);
    }

    /**
     * Remove a given right side key and its associated left side key. This is
     * the inverse method to {@link #removeLeft(java.lang.Object) }.
     *
     * @param right
     *            the right side key to remove
     * @return the associated left side key
     * @see Map#remove(java.lang.Object)
     */
    public synchronized L removeRight(R right) {
        // The guard keeps a missing right key from removing the pair whose left key is null. The
        // result is null both for a missing key and for a key mapped to null.
        if (rlMap.containsKey(right)) { // check if a pair with the given right
            // value exists => remove it
            L oldLeft = rlMap.get(right);
            lrMap.remove(oldLeft); // consider the previous mapping invalid
        }
        return rlMap.remove(right);
    }

    /**
     * Remove a given left side key and its associated right side key. This is
     * the inverse method to {@link #removeRight(java.lang.Object) }.
     *
     * @param left
     *            the left side key to remove
     * @return the associated right side key
     * @see Map#remove(java.lang.Object)
     */
    public synchronized R removeLeft(L left) {
        // Same guard as in removeRight, so a missing left key never removes the pair whose right
        // key is null.
        if (lrMap.containsKey(left)) { // check if a pair with the given left
            // value exists => remove it
            R oldRight = lrMap.get(left);
            rlMap.remove(oldRight); // consider the previous mapping invalid
        }
        return lrMap.remove(left);
    }

    /**
     * Get a {@link Set} of all left side keys.
     *
     * @return a copy of all left side keys
     * @see
     * Map#keySet()
     */
    public synchronized Set<L> keySetLeft() {
        // This is a copy, so changes to the returned set never reach the map.
        return new HashSet<L>(lrMap.keySet());
    }

    /**
     * Get a {@link Set} of all right side keys.
     *
     * @return a copy of all right side keys
     * @see
     * Map#keySet()
     */
    public synchronized Set<R> keySetRight() {
        return new HashSet<R>(rlMap.keySet());
    }

    /**
     * Adds all left-side keys to the given {@link Set}.
     *
     * @param set a set to add the keys to.
     */
    public synchronized void keySetLeft(Set<L> set) {
        // Adds to the caller's set without clearing it first.
        set.addAll(lrMap.keySet());
    }

    /**
     * Adds all right-side keys to the given {@link Set}.
     *
     * @param set a set to add the keys to.
     */
    public synchronized void keySetRight(Set<R> set) {
        set.addAll(rlMap.keySet());
    }

    /**
     * Returns a {@link Set} of the mappings contained in this map as
     * {@link Pair}s. Opposed to the methods of {@link Map}, the returned
     * {@link Set} is a new set. Any operations called on this set do not
     * appear on the map.
     *
     * @return a copy of all left-right mappings
     */
    public synchronized Set<Pair<L, R>> entrySet() {
        // This reentrant call to size() runs under the same lock and only sets the initial
        // capacity.
        HashSet<Pair<L, R>> result = new HashSet<>(size());
        for (final java.util.Map.Entry<L, R> entry : lrMap.entrySet()) {
            result.add(new Pair<>(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * The size of the backed maps.
     *
     * @return the size of this map
     * @see Map#size() 
     */
    public synchronized int size() {
        return lrMap.size();
    }

    /**
     * Alias for <code>size() == 0</code>.
     *
     * @return <code>true</code> iff this map is empty, i.e.,
     * <code>size() == 0</code>.
     * @see Map#isEmpty() 
     */
    public boolean isEmpty() {
        // Not synchronized itself, but size() takes the lock.
        return size() == 0;
    }

    /**
     * Clear all data structures.
     */
    public synchronized void clear() {
        lrMap.clear();
        rlMap.clear();
    }

    /**
     * Calculate the hash code based on the left-right map. This is to fulfill
     * the hash-equals contract.
     *
     * @return the hash code based on the left-right map.
     */
    @Override
    public synchronized int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only lrMap feeds the hash, matching equals, which also compares only lrMap.
        result = prime * result + ((lrMap == null) ? 0 : lrMap.hashCode());
        return result;
    }

    /**
     * Check for equal content. Note that only the left-right maps are compared
     * to each other. The right-left maps can be ignored since they need to
     * share the same internal state (which must be fulfilled by definition).
     *
     * @see Map#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Type arguments are erased, so maps with different declared L and R but equal pairs
        // compare equal.
        if (!(obj instanceof BijectiveMap)) {
            return false;
        }
        BijectiveMap<?, ?> other = (BijectiveMap<?, ?>) obj;
        final Map<Object, Object> otherLrMap;
        synchronized (other) {
            otherLrMap = (other.lrMap == null) ? null : new HashMap<Object, Object>(other.lrMap);
        }
        synchronized (this) {
            if (lrMap == null) {
                if (otherLrMap != null) {
                    return false;
                }
            } else if (!lrMap.equals(otherLrMap)) {
                return false;
            }
        }
        // the right-left map can be ignored (see above)
        return true;
    }
}
