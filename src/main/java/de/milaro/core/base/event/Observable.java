package de.milaro.core.base.event;

import de.milaro.core.base.filter.Filter;

/**
 * Interface for a class which can notify event listeners.
 * 
 * @param <E>
 *            event type
 */
public interface Observable<E extends Event> {
	/**
	 * Add an observer without filtering the events (other implementation call
	 * {@link #addObserver(Observer, Filter)} with Filter.EMPTY)
	 * 
	 * @param observer
	 *            observer to add
	 */
	public void addObserver(Observer<E> observer);

	/**
	 * Add an observer with filtering the events
	 * 
	 * @param observer
	 *            observer to add
	 * @param filter
	 *            filter to use
	 */
	public void addObserver(Observer<E> observer, Filter filter);

	/**
	 * Remove an observer without filtering the events (other implementation call
	 * {@link #removeObserver(Observer, Filter)} with Filter.EMPTY)
	 * 
	 * @param observer
	 *            observer to remove
	 */
	public void removeObserver(Observer<E> observer);

	/**
	 * Remove an observer with filtering the events
	 * 
	 * @param observer
	 *            observer to remove
	 * @param filter
	 *            filter to remove
	 */
	public void removeObserver(Observer<E> observer, Filter filter);

	/**
	 * Remove all observers whith the same observer.
	 * 
	 * @param observer
	 *            Oberserver
	 */
	public void removeAllObserver(Observer<E> observer);
}
