/*
 * Keeps the visible elements in the Vector itself and the hidden ones in a second vector.
 * setStatus moves an element between the two, and removeAllElements and removeElement act on both.
 */
package de.milaro.core.base.type.collection;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;

import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

/**
 * A vector holding the visible elements; elements set inactive are moved to a
 * separate invisible vector and can be made visible again.
 * 
 * @param <E> element type
 */
@TypeName("visiblevector")
public class VisibleVector<E> extends Vector<E> {

    /**
     * The deserialization constructor stores the given vector as is.
     */
    private Vector<E> invisible;

    public VisibleVector() {
        super();
        invisible = new Vector<>();
    }

    
    @DeserializationConstructor
    public VisibleVector(@P("VisibleVector") Collection<E> vis, @P("InvisibleVector")Vector<E> invis) {
        super(vis);
        invisible = invis;
    }
    
    public Vector<E> getInvisibleVector() {
        return invisible;
    }

    public Collection<E> getVisibleVector() {
        // Builds a new list from the visible elements, so changing the result does not change this
        // vector.
        return Collections.list(elements());
    }
    
    @Override
    public synchronized void removeAllElements() {
        super.removeAllElements();
        invisible.removeAllElements();
    }

    @Override
    public synchronized boolean removeElement(Object obj) {
        // The hidden vector is searched only when no visible match exists, and at most one
        // occurrence is removed.
        return super.removeElement(obj) || invisible.removeElement(obj);
    }

    /**
     * An element moves only if it is found in its current vector, and it is appended at the end of
     * the other one, so its former position is lost.
     */
    public synchronized void setStatus(E e, boolean active) {
        if (active) {
            if (invisible.remove(e)) {
                add(e);
            }
        } else {
            if (remove(e)) {
                invisible.add(e);
            }
        }
    } 
}
