/*
 * Base for events whose single enum type value is fixed at construction.
 */
package de.milaro.core.base.event;

public abstract class AbstractTypedEvent<T extends Enum<T>> implements TypedEvent<T> {

	private final T type;

	public AbstractTypedEvent(T type) {
		super();
		this.type = type;
	}

	@Override
	public T getEventType() {
		return type;
	}

	@Override
	public String toString() {
		return "AbstractTypedEvent [type=" + type + "]";
	}

}
