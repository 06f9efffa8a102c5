package de.milaro.core.base.type.collection;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.interfaces.collection.PartialOrderSet;
import de.milaro.core.base.type.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * This implementation of a {@link PartialOrderSet} uses simple data structures
 * to store the data. It is based on {@link List}s and encapsulates them.
 * There is <strong>no</strong> checking for cycles in order constraints!!!
 * 
 * @param <E> type boundary
 */
@TypeName("poset")
public class PartialOrderSetImpl<E> implements PartialOrderSet<E> {

    /**
     * Order constraints name elements by their index in this list as (before, after) pairs.
     * Indices are not range-checked.
     */
    private List<E> elements = new ArrayList<E>();
    private List<Pair<Integer, Integer>> order = new ArrayList<Pair<Integer, Integer>>();

    /**
     * Create a partial order set with empty elements and order constraints.
     */
    public PartialOrderSetImpl() {
    }

    /**
     * Create a partial order set with elements and order constraints.
     *
     * @param elems the elements stored in the set
     * @param orders the order constraints
     */
    @DeserializationConstructor
    public PartialOrderSetImpl(@P("Elements") List<E> elems, @P("OrderConstraints") List<Pair<Integer, Integer>> orders) {
        // The lists are kept as passed, and the getters return them directly, so outside changes
        // show up here.
        elements = elems;
        order = orders;
    }

    @Override
    public int addElement(E element) {
        if (elements.contains(element)) {
            throw new IllegalArgumentException("The element " + element + " is already in the set.");
        }
        elements.add(element);
        // Duplicates are rejected above, so this is the index of the element just appended, size()
        // - 1.
        return elements.lastIndexOf(element);
    }

    @Override
    public void addOrderConstraint(int before, int after) {
        Pair<Integer, Integer> pair = new Pair<Integer, Integer>(before, after);
        // Only exact duplicate pairs are rejected. (1, 2) and (2, 1) can both be added, forming a
        // cycle.
        if (order.contains(pair)) {
            throw new IllegalArgumentException("The order constraint " + pair + " has been specified already.");
        }
        order.add(pair);
    }

    @Override
    @NoProperty
    public E getElement(int index) {
        return elements.get(index);
    }

    @Override
    public List<E> getElements() {
        return elements;
    }

    @Override
    public List<Pair<Integer, Integer>> getOrderConstraints() {
        return order;
    }
}
