/*
 * Implements Map over one list of key/value pairs, so iteration and toString follow insertion
 * order and every lookup is a linear scan using equals, with a null key or value matching only
 * null. put first removes any pair for the key and then appends, which keeps each key at most
 * once. The key, value and entry views report the list's current size but iterate over copies made
 * when iterator() is called.
 */
package de.milaro.utilities.optionparser;

import de.milaro.core.base.type.Pair;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DetailMap<K, V> implements Map<K, V> {
	
	/**
	 * Holds the pairs in insertion order; no two pairs share a key, because put always removes an
	 * earlier one before adding.
	 */
	private final ArrayList<Pair<K,V>> list = new ArrayList<Pair<K,V>>();
	public DetailMap(){}
	public DetailMap(Map<? extends K, ? extends V> m){
		putAll(m);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		for ( Pair<K,V> p : list )
			if ( (key == null && p.getFirst() == null) || (key != null && key.equals(p.getFirst())) )
				return true;
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		for ( Pair<K,V> p : list )
			if ( (value == null && p.getSecond() == null) || (value != null && value.equals(p.getSecond())) )
				return true;
		return false;
	}

	@Override
	public V get(Object key) {
		for ( Pair<K,V> p : list )
			if ( (key == null && p.getFirst() == null) || (key != null && key.equals(p.getFirst())) )
				return p.getSecond();
		return null;
	}

	@Override
	public V put(K key, V value) {
		// Removing before appending moves a re-put key to the end: put a, put b, put a gives order
		// b, a. The returned value is null both for a new key and for a key that was mapped to
		// null.
		V old = remove(key);
		list.add(new Pair<K,V>(key,value));
		return old;
	}

	@Override
	public V remove(Object key) {
		// An explicit iterator lets the matching pair be removed during the scan; stopping at the
		// first match is enough since keys are unique.
		for ( Iterator<Pair<K,V>> it = list.iterator(); it.hasNext(); ){			
			Pair<K,V> p = it.next();
			if ( (key == null && p.getFirst() == null) || (key != null && key.equals(p.getFirst())) ){
				it.remove();
				return p.getSecond();
			}
		}
		return null;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for ( java.util.Map.Entry<? extends K, ? extends V> e : m.entrySet() )
			put(e.getKey(),e.getValue());
	}

	@Override
	public void clear() {
		list.clear();		
	}

	@Override
	public Set<K> keySet() {
		return new AbstractSet<K>() {			
			@Override
			public Iterator<K> iterator() {
				// Copies the keys at this moment, so pairs put after iterator() is called are not
				// visited.
				ArrayList<K> l = new ArrayList<K>(list.size());
				for ( Pair<K,V> p : list )
					l.add(p.getFirst());
				final Iterator<K> i = l.iterator();
				return new Iterator<K>() {
					private K last;
					@Override
					public boolean hasNext() {
						return i.hasNext();
					}
					@Override
					public K next() {
						return last = i.next();
					}
					@Override
					public void remove() {
						i.remove();
						// The call above only drops the key from the copy; this removes the pair
						// from the backing list, found again by the key last returned.
						DetailMap.this.remove(last);
					}
				};
			}			
			@Override
			public int size() {
				return list.size();
			}
		};
	}

	@Override
	public Collection<V> values() {
		return new AbstractCollection<V>() {			
			@Override
			public Iterator<V> iterator() {
				ArrayList<V> l = new ArrayList<V>(list.size());
				for ( Pair<K,V> p : list )
					l.add(p.getSecond());
				return l.iterator();
			}			
			@Override
			public int size() {
				return list.size();
			}
		};
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return new AbstractSet<java.util.Map.Entry<K,V>>() {			
			@Override
			public Iterator<java.util.Map.Entry<K, V>> iterator() {
				ArrayList<Entry<K, V>> l = new ArrayList<java.util.Map.Entry<K, V>>(list.size());
				for ( Pair<K,V> p : list )
					l.add(new AbstractMap.SimpleEntry<K, V>(p.getFirst(), p.getSecond()));
				return l.iterator();
			}			
			@Override
			public int size() {
				return list.size();
			}
		};
	}
	
	@Override
	public String toString() {
		return list.toString();
	}

}
