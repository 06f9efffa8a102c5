/*
 * Event that reports a single enum value as its type.
 */
package de.milaro.core.base.event;

public interface TypedEvent<T extends Enum<T>> extends Event{

	public T getEventType();
}
