package de.milaro.core.base.event;

import de.milaro.core.base.filter.Filter;

/**
 * Listener for event that gets notified about an event.
 * 
 * @param <E>
 *            event type
 */
public interface Observer<E extends Event> {
	/**
	 * Notify this listener
	 * 
	 * @param sender
	 *            sender of this event
	 * @param event
	 *            event to notify
	 * @param filter
	 *            filter which matched this event
	 */
	public void notify(Observable<? extends E> sender, E event, Filter filter);
}
