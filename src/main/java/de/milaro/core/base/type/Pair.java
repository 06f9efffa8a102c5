package de.milaro.core.base.type;

/**
 * Two values of possibly different types; equal pairs hold equal values (null allowed).
 * 
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B> {
	private A first;
	
	private B second;
	
	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
	
	public A getFirst() {
		return first;
	}
	
	public B getSecond() {
		return second;
	}
	
	public void setFirst(A first) {
		this.first = first;
	}
	
	public void setSecond(B second) {
		this.second = second;
	}
	
	@Override
	public int hashCode() {
		return ((first == null) ? 0 : first.hashCode()) * 31 + ((second == null) ? 0 : second.hashCode());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		
		Pair<?, ?> other = (Pair<?, ?>)obj;
		
		return ((first == null) ? (other.first == null) : first.equals(other.first))
				&& ((second == null) ? (other.second == null) : second.equals(other.second));
	}
	
	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
