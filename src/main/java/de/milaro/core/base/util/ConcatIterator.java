/*
 * Walks a list of iterators in order, yielding all elements of one before moving to the next.
 * Index i marks the current iterator and only moves forward, and last remembers the iterator that
 * produced the latest element so that remove can delegate to it.
 */
package de.milaro.core.base.util;

import java.util.ArrayList;
import java.util.Iterator;

class ConcatIterator implements Iterator {
	
	final ArrayList iterators;
	private int i;
	private Iterator last;
	
	ConcatIterator(ArrayList iterators) {
		this.iterators = iterators;
		i = 0;
		last = null;
	}
	
	@Override
	public boolean hasNext() {
		while (i < iterators.size()) {
			Iterator<?> it = (Iterator<?>) iterators.get(i);
			if (it.hasNext()) {
				return true;
			}
			++i;
		}
		return false;
	}
	
	@Override
	public Object next() {
		while (i < iterators.size()) {
			Iterator<?> it = (Iterator<?>) iterators.get(i);
			if (it.hasNext()) {
				last = it;
				return it.next();
			}
			++i;
		}
		// Once every iterator is exhausted, next returns null instead of throwing and clears last,
		// so a following remove throws IllegalStateException.
		last = null;
		return null;
	}
	
	@Override
	public void remove() {
		if (last == null) {
			throw new IllegalStateException("No element to be removed, call next() first");
		}
		last.remove();
	}
}
