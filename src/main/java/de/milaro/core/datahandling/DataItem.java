/*
 * Holds one timestamped sample as a flat array of values, whose layout a TypeTree describes by
 * mapping its leaves to consecutive slots. Typed getters cast the slot at an index and wrap any
 * failure, such as a wrong type, a null or an index out of range, in DataItemException, while
 * getAs hands conversion to TypeTransformer. UnSetElement fills slots that have no value.
 */
package de.milaro.core.datahandling;

import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.TypeTransformer;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * DataItem contains index data of sample
 * 
 */
public class DataItem {
	/**
	 * Keeps the cause in its own field rather than passing it to the superclass, so getCause and
	 * toString read that field.
	 */
	public class DataItemException extends RuntimeException {
		private static final long serialVersionUID = 2465800048308592458L;
		private Exception cause;

		@Override
		public Exception getCause() {
			return cause;
		}

		public DataItemException(Exception cause) {
			this.cause = cause;
		}

		@Override
		public String toString() {
			return "An Error occured while trying to get an Element from an DataItem because of "
					+ cause.toString();
		}

	}

	/**
	 * Every UnSetElement equals every other one and all share one hash code, so any instance works
	 * as the marker; it prints as ?.
	 */
	public static class UnSetElement {
		@Override
		public String toString() {
			return "?";
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof UnSetElement))
				return false;
			return true;
		}

		public int hashCode() {
			return 0xdeadc0de;
		}

	}

	private Object[] values;
	private long timestamp;

	public DataItem(long timestamp, Object... pValue) {
		// The varargs array is kept as given, and get() returns that same array, so writes through
		// it change this item.
		values = pValue;
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Object[] get() {
		return values;
	}

	public int getAsInt(int index) throws DataItemException {
		try {
			// Any Number is accepted; a Double is truncated by intValue, e.g. 3.7 gives 3.
			return ((Number) values[index]).intValue();
		} catch (Exception e) {
			throw new DataItemException(e);
		}
	}

	public long getAsLong(int index) throws DataItemException {
		try {
			return ((Number) values[index]).longValue();
		} catch (Exception e) {
			// Fallback for slots that are not a Number: a LeafNode reporting isLong is read as a
			// long; anything else rethrows the original cast failure wrapped.
			if (values[index] instanceof LeafNode) {
				if (((LeafNode) values[index]).isLong()) {
					try {
						return ((LeafNode) values[index]).getAsLong();
					} catch (DeserializableException e1) {
						throw new DataItemException(e);
					}
				}
			}
			throw new DataItemException(e);
		}
	}

	public double getAsDouble(int index) throws DataItemException {
		try {
			return ((Number) values[index]).doubleValue();
		} catch (Exception e) {
			throw new DataItemException(e);
		}
	}

	public String getAsString(int index) throws DataItemException {
		try {
			return (String) values[index];
		} catch (Exception e) {
			throw new DataItemException(e);
		}
	}

	public Date getAsDate(int index) throws DataItemException {
		try {
			return (Date) values[index];
		} catch (Exception e) {
			throw new DataItemException(e);
		}
	}

	public Object get(int index) {
		return values[index];
	}

	public boolean getAsBoolean(int index) throws DataItemException {
		try {
			// Unboxing a null slot fails too and is wrapped like a wrong type.
			return (Boolean) values[index];
		} catch (Exception e) {
			throw new DataItemException(e);
		}
	}

	public Tree getAsTree(int index) throws DataItemException {
		try {
			return (Tree) values[index];
		} catch (Exception e) {
			throw new DataItemException(e);
		}
	}

	public <T> T getAs(int index, Class<T> clazz) throws IllegalArgumentException  {
		return TypeTransformer.getAs(values[index], clazz);
	}

	public boolean isUnSet(int index) {
		// Only the exact UnSetElement class counts, and a null slot throws NullPointerException
		// here.
		return values[index].getClass().equals(UnSetElement.class);
	}

	/**
	 * Returns a copy of the slots belonging to the subtree reached by following path, where each
	 * entry picks a child index at one level; an empty path returns a copy of all values.
	 */
	public Object[] get(TypeTree tt, int... path) {
		int from = 0;
		int to = values.length;
		for (int i = 0 ; i < path.length ; i++) {
			if (tt.isLeaf())
				throw new IllegalArgumentException(
						"You have given a path that is too long, it ends at " + i);
			TypeNode node = (TypeNode) tt;
			List<TypeTree> subtrees = node.getSubTrees();
			if (path[i] >= subtrees.size())
				throw new IllegalArgumentException(
						"The index at position " +
								i +
								" is to high, only " +
								subtrees.size() +
								" would be allowed");
			// Narrows the range [from, to): from grows by the leaf counts of the siblings before
			// the chosen child, and to is from plus that child's count. Example: root children of
			// 2, 3 and 1 leaves with path {1} give from 2 and to 5, so slots 2 to 4.
			for (int j = 0 ; j < path[i] ; j++) {
				from += subtrees.get(j).getNumberOfLeafs();
			}
			to = from + subtrees.get(path[i]).getNumberOfLeafs();
			tt = node.getSubTrees().get(path[i]);
		}
		return Arrays.copyOfRange(values, from, to);
	}

	@Override
	public String toString() {
		// Formats as timestamp : [v1,v2,...], e.g. 5 : [1,?] for the values 1 and an UnSetElement.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(timestamp);
		stringBuilder.append(" : [");
		for (int i = 0 ; i < values.length ; i++) {
			if (i != 0)
				stringBuilder.append(",");
			stringBuilder.append(values[i]);
		}
		stringBuilder.append("]");
		return stringBuilder.toString();
	}
}
