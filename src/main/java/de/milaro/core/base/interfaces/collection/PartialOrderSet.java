/*
 * A set whose elements are addressed by int ids returned from addElement, with order constraints
 * stored as id pairs.
 */
package de.milaro.core.base.interfaces.collection;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.type.Pair;

import java.util.List;

public interface PartialOrderSet<E> {
	
	public int addElement( E element );
	public void addOrderConstraint( int firstId, int followingId );
	
	@NoProperty
	public E getElement( int id );
	public List<E> getElements();
	public List<Pair<Integer,Integer>> getOrderConstraints();
}
