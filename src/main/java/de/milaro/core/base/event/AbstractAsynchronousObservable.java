/*
 * Queues events from any thread and delivers them on one daemon thread per instance, which passes
 * each event to the inherited synchronous fireEvent. The constructor creates the queue and then
 * starts the thread with a runnable that holds the instance only through a weak reference, so the
 * running thread does not keep an unreferenced observable alive. The loop ends when close() clears
 * the running flag and interrupts the thread, or when the garbage collector enqueues that weak
 * reference.
 */
package de.milaro.core.base.event;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for a class which can notify event listeners.
 * 
 * @param <ET>
 *            event type
 */
public abstract class AbstractAsynchronousObservable<ET extends Event> extends AbstractObservable<ET> {

	private static final Logger LOGGER = LogManager.getLogger(AbstractAsynchronousObservable.class);

	/**
	 * Every instance built with the no-argument constructor puts its dispatch thread in this
	 * shared group.
	 */
	private static final ThreadGroup THREAD_GROUP = new ThreadGroup(AbstractAsynchronousObservable.class.getName());

	private static class EventFireRunnable<ET extends Event> implements Runnable {
		private final LinkedBlockingQueue<ET> eventQueue;
		private final WeakReference<AbstractAsynchronousObservable<ET>> ref;

		/**
		 * Once the observable is collected, the weak reference is placed in this queue, which the
		 * loop checks as a second stop signal.
		 */
		private final ReferenceQueue<AbstractAsynchronousObservable<ET>> refQueue = new ReferenceQueue<>();

		public EventFireRunnable(AbstractAsynchronousObservable<ET> observable) {
			this.ref = new WeakReference<>(observable, refQueue);
			// The queue is held strongly so polling works without going through the weak
			// reference.
			this.eventQueue = observable.eventQueue;
		}

		private boolean isRunning() {
			AbstractAsynchronousObservable<ET> aao = ref.get();
			return (aao != null && aao.isRunning);
		}

		private void fireEvent(ET event) {
			AbstractAsynchronousObservable<ET> aao = ref.get();
			if (aao != null) {
				aao.fireEvent(event);
			}
		}

		@Override
		public void run() {
			while (isRunning()) {
				ET event = null;
				try {
					// Waits at most ten seconds, so the running flag and the reference queue are
					// rechecked at least that often even when no events arrive.
					event = eventQueue.poll(10000, TimeUnit.MILLISECONDS);

					if (event != null) {
						fireEvent(event);
					}

					if (refQueue.poll() != null) {
						break;
					}
				} catch (InterruptedException e) {
					// An interrupt after close() ends the loop; any other interrupt is logged and
					// polling resumes.
					if (isRunning()) {
						LOGGER.error("take unexpectedly interrupted", e);
					} else {
						break;
					}
				} catch (Exception e) {
					// Exceptions thrown while notifying are logged so one failing observer does
					// not end the dispatch thread.
					LOGGER.error("unexpected exception while dispatching event " + event, e);
				}
			}
		}

	}

	private boolean isRunning = true;

	private final Thread eventFireThread;

	private final LinkedBlockingQueue<ET> eventQueue;

	public AbstractAsynchronousObservable() {
		this(null, THREAD_GROUP);
	}

	public AbstractAsynchronousObservable(String threadName, ThreadGroup threadGroup) {
		eventQueue = new LinkedBlockingQueue<>();

		eventFireThread = new Thread(threadGroup, new EventFireRunnable<>(this));
		eventFireThread.setName(threadName != null ? threadName : "AbstractAsynchronousObservable eventFireThread for " + this);

		// A daemon thread does not keep the JVM from exiting while an observable is still open.
		eventFireThread.setDaemon(true);
		eventFireThread.start();
	}

	/**
	 * Events still in the queue are not delivered once the loop sees the cleared flag.
	 */
	public void close() {
		isRunning = false;
		eventFireThread.interrupt();		
	}
	
	/**
	 * Returns at once; the event is delivered later on the dispatch thread, and a null event makes
	 * the queue throw NullPointerException.
	 */
	public void queueEvent(ET event) {
		eventQueue.add(event);
	}
}
