/*
 * Static helpers for collections: flattening nested iterables into a given collection, applying a
 * callback to each element, chaining iterables lazily through ConcatIterator, and formatting a map
 * as column-aligned text.
 */
package de.milaro.core.base.util;

import de.milaro.core.base.interfaces.Callback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class CollectionUtils {
	public static <E, C extends Collection<E>> C flatten(Iterable<?> input, C result) {
		// throw null raises a NullPointerException.
		if (result == null || input == null) {
			throw null;
		}
		ArrayDeque<Iterable<?>> collections = new ArrayDeque<Iterable<?>>();
		// push inserts at the head and pollLast takes from the tail, so the deque acts as a queue
		// and nesting is flattened breadth first: [1, [2, 3], 4] yields 1, 4, 2, 3.
		collections.push(input);
		while (!collections.isEmpty()) {
			Iterable<?> c = collections.pollLast();
			for (Object o : c) {
				// Null elements are kept as nulls; other non-iterable elements are added with an
				// unchecked cast to E.
				if (o == null) {
					result.add(null);
				} else if (o instanceof Iterable) {
					collections.push((Iterable<?>) o);
				} else {
					result.add((E) o);
				}
			}
		}
		return result;
	}

	/**
	 * Adds f's result for each element in iteration order and returns the same collection it was
	 * given.
	 */
	public static <A, B, L extends Collection<B>> L map(Iterable<A> as, Callback<A, B> f, L result) {
		for (A a : as) {
			result.add(f.call(a));
		}
		return result;
	}

	public static <T> Iterable<T> concat(Iterable... iterables) {
		Callback<Iterable, Iterator> f = new Callback<Iterable, Iterator>() {

			@Override
			public Iterator call(Iterable arg) {
				return arg.iterator();
			}
		};
		// The iterators are created once, here, and every iterator() of the returned Iterable
		// shares them, so elements consumed in one traversal are gone for the next.
		final ArrayList<Iterator> iterators = CollectionUtils.map(Arrays.asList(iterables), f, new ArrayList<Iterator>());

		return new Iterable<T>() {

			@Override
			public Iterator<T> iterator() {
				return new ConcatIterator(iterators);
			}
		};
	}

	public static String prettyPrintMap(Map<?, ?> m, String linePrefix, String keyPrefix, String postfix) {
		StringBuilder s = new StringBuilder();
		prettyPrintMap(s, m, linePrefix, keyPrefix, postfix);
		return s.toString();
	}

	public static void prettyPrintMap(StringBuilder s, Map<?, ?> m, String linePrefix, String keyPrefix, String postfix) {
		if (m == null) {
			return;
		}
		int width = 0;
		for (Map.Entry<?, ?> e : m.entrySet()) {
			width = Math.max(e.getKey().toString().length(), width);
		}
		// The column width is the longest key plus two: keys "a" and "abc" give width 5, so "a" is
		// padded with 4 spaces and "abc" with 2.
		width += 2;
		for (Map.Entry<?, ?> e : m.entrySet()) {
			String k = e.getKey().toString();
			String v = e.getValue().toString();
			int spaces = width - k.length();
			s.append(linePrefix).append(keyPrefix).append(k).append(postfix);
			for (int i = 0; i < spaces; i++) {
				s.append(' ');
			}
			int index;
			// Each line break in a value is followed by linePrefix and enough spaces that
			// continuation lines start in the same column as the value's first line.
			while ((index = v.indexOf('\n')) >= 0) {
				s.append(v, 0, index + 1);
				v = v.substring(index + 1);
				s.append(linePrefix);
				for (int i = 0; i < width + keyPrefix.length() + postfix.length(); i++)
					s.append(' ');
			}
			// Every entry ends with a newline, the last one included.
			s.append(v).append('\n');
		}
	}
}
