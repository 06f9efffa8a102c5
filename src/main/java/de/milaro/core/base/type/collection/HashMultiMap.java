/*
 * Keeps several values per key as a list inside the inherited hash map.
 */
package de.milaro.core.base.type.collection;

import de.milaro.core.base.interfaces.collection.MultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A {@link MultiMap} kept in a hash map of lists.
 */
public class HashMultiMap<K, V> extends HashMap<K, List<V>> implements MultiMap<K, V> {
	private static final long serialVersionUID = 1L;
	
	@Override
	public void add(K key, V value) {
		// A missing key and a key mapped to null both lead to a fresh list, which is stored before
		// the value is appended.
		List<V> list = get(key);
		
		if (list == null) {
			list = new ArrayList<V>();
			put(key, list);
		}
		
		list.add(value);
	}
}
