package de.milaro.core.base.event;

/**
 * An event that knows when it happened.
 */
public interface TimedEvent extends Event {
	/**
	 * @return the time of the event in milliseconds since the epoch
	 */
	public long getEventMillis();
}
