/*
 * Event that reports a set of enum values as its types.
 */
package de.milaro.core.base.event2;

import de.milaro.core.base.event.Event;

import java.util.Set;

public interface TypedEvent<T extends Enum<T>> extends Event {


	public Set<T> getEventTypes();
}
