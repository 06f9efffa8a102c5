/*
 * Keeps a thread-safe collection of observer and filter pairs and notifies each observer whose
 * filter matches an event. Each event is wrapped in an ObjectPropertySource so filters can test
 * its properties; a filter that fails to evaluate is logged and its observer skipped while the
 * remaining observers still get the event. The static fireEvent does the same for an external
 * list, copying it under its lock first.
 */
package de.milaro.core.base.event;

import de.milaro.core.base.exception.FilterException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.sources.ObjectPropertySource;
import de.milaro.core.base.type.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for a class which can notify event listeners.
 * 
 * @param <E>
 *            event type
 */
public class AbstractObservable<E extends Event> implements Observable<E> {

	private static final Logger LOGGER = LogManager.getLogger(AbstractObservable.class);

	/**
	 * The copy is made while holding the list's monitor, then observers run without the lock, so
	 * changes made to the list during notification do not affect this pass.
	 */
	public static <ET extends Event> void fireEvent(Observable<ET> sender, ET event,
			List<Pair<Observer<ET>, Filter>> observers) {
		ObjectPropertySource propertySource = new ObjectPropertySource(event, null);

		List<Pair<Observer<ET>, Filter>> observersCopy;

		synchronized(observers){
			observersCopy	= new ArrayList<>(observers);
		}
		
		
		for (Pair<Observer<ET>, Filter> p : observersCopy) {
			try {
				Filter f = p.getSecond();
				if ((f.matches(propertySource, null))) {
					p.getFirst().notify(sender, event, f);
				}
			} catch (FilterException e) {
				LOGGER.warn("Can't check if filter matches, filter=" + p.getSecond(), e);
			}
		}
	}
	
	/**
	 * The same observer may be added several times, with equal or different filters, and each
	 * entry is notified separately.
	 */
	private final Queue<Pair<Observer<E>, Filter>> observers = new ConcurrentLinkedQueue<>();

	@Override
	public void addObserver(Observer<E> observer) {
		addObserver(observer, Filter.EMPTY);
	}

	@Override
	public void addObserver(Observer<E> observer, Filter filter) {
		// Null arguments are ignored rather than stored.
		if (observer == null || filter == null) {
			return;
		}

		observers.add(new Pair<Observer<E>, Filter>(observer, filter));
	}

	@Override
	public void removeObserver(Observer<E> observer) {
		// Removes only entries registered with Filter.EMPTY, as addObserver(Observer) creates;
		// entries with other filters stay.
		removeObserver(observer, Filter.EMPTY);
	}

	@Override
	public void removeObserver(Observer<E> observer, Filter filter) {
		if (observer == null || filter == null) {
			return;
		}

		Iterator<Pair<Observer<E>, Filter>> iterator = observers.iterator();
		while (iterator.hasNext()) {
			Pair<Observer<E>, Filter> entry = iterator.next();
			// Every pair equal in both observer and filter is removed, so an observer added twice
			// with the same filter loses both entries.
			if (entry.getFirst().equals(observer) && entry.getSecond().equals(filter)) {
				iterator.remove();
			}
		}
	}

	@Override
	public void removeAllObserver(Observer<E> observer) {
		if (observer == null) {
			return;
		}

		Iterator<Pair<Observer<E>, Filter>> iterator = observers.iterator();
		while (iterator.hasNext()) {
			Pair<Observer<E>, Filter> entry = iterator.next();
			if (entry.getFirst().equals(observer)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Iterates the live queue, so entries added during dispatch may or may not be notified;
	 * exceptions other than FilterException propagate and skip the remaining observers.
	 */
	protected void fireEvent(E event) {
		ObjectPropertySource propertySource = new ObjectPropertySource(event, null);
		for (Pair<Observer<E>, Filter> entry : observers) {
			try {
				Filter f = entry.getSecond();
				if (f.matches(propertySource, null)) {
					entry.getFirst().notify(this, event, f);
				}
			} catch (FilterException e) {
				LOGGER.warn("Can't check if filter matches, filter=" + entry.getSecond(), e);
			}
			
		}
	}
}
