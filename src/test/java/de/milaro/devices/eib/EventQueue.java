package de.milaro.devices.eib;

import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Observer for the tests that keeps the events it gets, to be taken in order.
 */
public class EventQueue<E extends Event> implements Observer<E> {
	private final LinkedBlockingQueue<E> events = new LinkedBlockingQueue<E>();

	@Override
	public void notify(Observable<? extends E> sender, E event, Filter filter) {
		events.add(event);
	}

	/** the next event that matches, skipping others; fails after 5 s */
	public E next(Predicate<E> match) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			E e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (e == null)
				throw new AssertionError("no matching event within 5 s");
			if (match.test(e))
				return e;
		}
	}

	/** the next event, or null if none comes within millis */
	public E poll(long millis) throws InterruptedException {
		return events.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** waits until no event came for quietMillis, dropping the events */
	public void drain(long quietMillis) throws InterruptedException {
		while (events.poll(quietMillis, TimeUnit.MILLISECONDS) != null)
			;
	}
}
