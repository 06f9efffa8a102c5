/*
 * Adds to a typed event an event time in milliseconds, fixed at construction and returned
 * unchanged.
 */
package de.milaro.core.base.event;

import de.milaro.core.base.annotation.P;

public abstract class AbstractTypedTimedEvent<T extends Enum<T>> extends AbstractTypedEvent<T> implements TimedEvent {

	private final long eventTime;

	public AbstractTypedTimedEvent(@P("EventType") T type, @P("EventMillis") long eventTime) {
		super(type);
		this.eventTime = eventTime;
	}

	@Override
	public long getEventMillis() {
		return eventTime;
	}
}
