package de.milaro.utilities.pds;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A simple set that gives index access to its elements and cannot be modified after construction.
 * 
 * 
 * 
 * @param <E>
 *            type of the elements managed by this set
 */
public final class ImmutableSet<E> implements Iterable<E> {

	/**
	 * An iterator for an immutable set
	 * 
	 * 
	 * 
	 * 
	 */
	private class ISIterator implements Iterator<E> {

		private int i = 0;

		public ISIterator() {
		}

		@Override
		public boolean hasNext() {
			return i < es.size();
		}

		@Override
		public E next() {
			return es.get(i++);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException(
					"Calling remove on an immutable set is not allowed!");
		}

	}

	private ArrayList<E> es = new ArrayList<E>();

	/**
	 * Duplicates are dropped and the first occurrence is kept, so indices follow first-seen order:
	 * a, b, a gives a at 0 and b at 1. The source stays locked during the copy.
	 */
	public ImmutableSet(Iterable<E> source) {
		synchronized (source) {
			for (E e : source)
				if (!es.contains(e))
					es.add(e);
		}
	}

	public ImmutableSet(E... source) {
		synchronized (source) {
			for (E e : source)
				if (!es.contains(e))
					es.add(e);
		}
	}

	/**
	 * Returns -1 when the element is not in the set.
	 */
	public int getIndex(E element) {
		return es.indexOf(element);
	}

	public E getElement(int index) {
		return es.get(index);
	}

	@Override
	public Iterator<E> iterator() {
		return new ISIterator();
	}

}
