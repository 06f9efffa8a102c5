/*
 * Subtype of Observable that adds no methods.
 */
package de.milaro.core.base.event2;

import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;

public interface Observable2<E extends Event> extends Observable<E> {

}
