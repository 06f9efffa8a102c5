package de.milaro.core.base.interfaces.collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A Multidimensional hash map is an extension to the usual one-dimensional key
 * association. It works basically like a 1 to 1 relation, even if it is possible
 * to access a value of it through several different key objects. It is
 * internally mapped to a single value. This may be useful for getting a faster
 * way to access the value by chaning the requested state of the key.
 * 
 * @param <V>
 *          the value type of this map.
 */
public interface MultidimensionalMap<V> {

	/**
	 * Returns the number of key-value mappings in this map. If the map contains more
	 * than Integer.MAX_VALUE elements, returns Integer.MAX_VALUE.
	 * 
	 * @return the number of key-value mappings in this map
	 */
	public int size();

	/**
	 * Returns true if this map contains no key-value mappings.
	 * 
	 * @return true if this map contains no key-value mappings
	 */
	public boolean isEmpty();

	/**
	 * Returns true if this map contains a mapping for at least one of the specified
	 * keys.
	 * 
	 * @param {@link Object...} keys the keys which should be checked
	 * @return true if this map contains a mapping for at least one of the specified
	 *         keys
	 */
	public boolean containsKey(Object... keys);

	/**
	 * Returns true if this map maps one or more keys to the specified value.
	 * 
	 * @param {@link Object} value the value to check for key mappings
	 * @return true if this map maps one or more keys to the specified value
	 */
	public boolean containsValue(Object value);

	/**
	 * Returns the value to which the specified keys are related to, or null if this
	 * map contains no mapping for any of the keys.
	 * 
	 * @param {@link Object...} keys
	 */
	public V get(Object... keys);

	/**
	 * Associates the specified value with the specified key in this map.
	 * <p>
	 * As this map does not support key replacement, if any of the key objects are
	 * already contained in the map, the mapping to the old value is removed and
	 * replaced by a mapping to the new one.
	 * 
	 * 
	 * @param {@link V}        value the mapped value
	 * @param {@link Object...} keys  the related keys
	 * @return the previous value associated with the mapped value and one of the
	 *         related keys, or null if there was no mapping for any of the related
	 *         keys. (A null return can also indicate that the map previously
	 *         associated null with one of the keys.)
	 */
	public V put(V value, Object... keys);

	/**
	 * Removes the mapping for any of the specified keys if present.
	 * <p>
	 * Returns the previous value associated with the mapped value and one of the
	 * related keys, or null if there was no mapping for any of the related keys.
	 * (A null return can also indicate that the map previously associated null with
	 * one of the keys.)
	 * 
	 * @param {@link Object...} keys the related keys
	 * @return the previous value, or null if there was no mapping for any of the
	 *         related keys.
	 */
	public V remove(Object... keys);

	/**
	 * Removes every mapping, that matches the key component in the given dimension.
	 * 
	 * @param int    dimension the dimension that should be targeted
	 * @param Object key       the key component, that should be deleted
	 * 
	 * @return A {@link Collection} with all deleted values.
	 */
	public Collection<V> removeAll(int dimension, Object key);

	/**
	 * @see #removeAll(int, Object)
	 * 
	 * @param {@link int[]}           dimensions array of dimensions to look for.
	 * @param {@link Object[] keys}   array of key components to remove
	 * 
	 * @return A {@link Collection} with all deleted values.
	 */
	public Collection<V> removeAll(int[] dimensions, Object[] keys);

	/**
	 * Copies all of the mappings from the specified map to this map. These mappings
	 * will replace any mappings that this map had for any of the keys currently in
	 * the specified map.
	 * 
	 * @param {@link MultidimensionalMap<V>} map mappings to be stored in this map
	 */
	public void putAll(MultidimensionalMap<? extends V> map);

	/**
	 * Removes all of the mappings from this map.
	 */
	public void clear();

	/**
	 * Returns a Set view of the all keys contained in this map. The set is backed by
	 * the map, so changes to the map are reflected in the set, and vice-versa. If
	 * the map is modified while an iteration over the set is in progress (except
	 * through the iterator's own remove operation), the results of the iteration
	 * are undefined. The set supports element removal, which removes only the entry
	 * sets from the map, via the Iterator.remove, Set.remove, removeAll,
	 * retainAll, and clear operations. It does not support the add or addAll
	 * operations.
	 * 
	 * @return a set view of the keys contained in this map
	 */
	public Set<Object[]> keySet();

	/**
	 * Returns a Collection view of the all values contained in this map. The
	 * collection is backed by the map, so changes to the map are reflected in the
	 * collection, and vice-versa. If all the map is modified while an iteration
	 * over the collection is in progress (except through the iterator's own remove
	 * operation), the results of the iteration are undefined. The collection
	 * supports element removal, which removes only rhe value and the related key,
	 * via the Iterator.remove, Collection.remove, removeAll, retainAll and clear
	 * operations. It does not support the add or addAll operations.
	 * 
	 * @return a collection view of the values contained in this map
	 */
	public Collection<V> values();

	/**
	 * Returns a Set view of the mappings contained in this map. The set is backed by
	 * the map, so changes to the map are reflected in the set, and vice-versa. It
	 * is not possible to delete a key component (Object), but it is possible to
	 * delete a complete mapping, via the Entry.remove, Iterator.remove, Set.remove,
	 * removeAll, retainAll and clear operations. It is not possible to modify the
	 * set!
	 * 
	 * @return a set view of the mappings contained in this map
	 */
	public Set<Map.Entry<Object[], V>> entrySet();

	/**
	 * Compares the specified object with this map for equality. Returns true if the
	 * given object is also a map and the two maps represent the same mappings.
	 * 
	 * @param {@link Object} that the object to be compared for equality with this
	 *        map
	 * 
	 * @return true if the specified object is equal to this map
	 */
	@Override
	public boolean equals(Object that);

	/**
	 * Returns the hash code value for this map. The hash code of a map is defined
	 * as the sum of the hash codes of each entry in the map's entrySet view, which
	 * is a set of the entries contained in this map.
	 * 
	 * @return the hash code value for this map
	 */
	@Override
	public int hashCode();
}
