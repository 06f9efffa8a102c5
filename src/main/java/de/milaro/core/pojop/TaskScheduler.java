package de.milaro.core.pojop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs tasks that are queued under a key. The tasks of one key run one after another in the order
 * they were added, always on the same thread while that key's thread lives; tasks of different keys
 * run at the same time, each key on its own thread. The key may be <code>null</code>.
 * <p>
 * A key's thread that has been idle for the keep alive time ends, as long as more than the given
 * number of core threads are alive; a keep alive time of 0 or less keeps idle threads forever.
 */
public class TaskScheduler {

	private static final Logger LOGGER = LogManager.getLogger(de.milaro.core.pojop.TaskScheduler.class);

	private final String name;
	private final int coreThreads;
	private final long keepAliveMillis;

	/* the worker of every key that has a thread */
	private final Map<Object, Worker> workers = new HashMap<Object, Worker>();

	/**
	 * A scheduler whose key threads stay until {@link #stopTasks(Object)} or {@link #stopAll()}.
	 * 
	 * @param name
	 *            the name of the scheduler, used for its thread names
	 */
	public TaskScheduler(String name) {
		this(name, Integer.MAX_VALUE, 0);
	}

	/**
	 * @param name
	 *            the name of the scheduler, used for its thread names
	 * @param coreThreads
	 *            the number of idle key threads that are kept although their keep alive time is over
	 * @param keepAliveMillis
	 *            the idle time in milliseconds after which a key's thread ends
	 */
	public TaskScheduler(String name, int coreThreads, long keepAliveMillis) {
		this.name = name;
		this.coreThreads = coreThreads;
		this.keepAliveMillis = keepAliveMillis;
	}

	/**
	 * Queue a task under a key. It runs after all tasks added before under the same key.
	 * 
	 * @param key
	 *            the key, may be <code>null</code>
	 * @param task
	 *            the task to run
	 */
	public void add(Object key, Runnable task) {
		synchronized (workers) {
			Worker worker = workers.get(key);
			if (worker == null) {
				worker = new Worker(key);
				workers.put(key, worker);
				worker.tasks.add(task);
				worker.start();
			} else {
				worker.stopped = false;
				worker.tasks.add(task);
			}
			workers.notifyAll();
		}
	}

	/**
	 * Drop the waiting tasks of a key; a running task of the key is finished. May be called from a task
	 * of the same key.
	 * 
	 * @param key
	 *            the key whose tasks are dropped
	 */
	public void stopTasks(Object key) {
		synchronized (workers) {
			Worker worker = workers.get(key);
			if (worker != null) {
				worker.stopped = true;
				worker.tasks.clear();
				workers.notifyAll();
			}
		}
	}

	/**
	 * Drop all waiting tasks and interrupt the running ones. Tasks added afterwards are run again.
	 */
	public void stopAll() {
		List<Worker> stopped;
		synchronized (workers) {
			stopped = new ArrayList<Worker>(workers.values());
			workers.clear();
			for (Worker worker : stopped) {
				worker.stopped = true;
				worker.tasks.clear();
			}
			workers.notifyAll();
		}
		for (Worker worker : stopped)
			if (worker != Thread.currentThread())
				worker.interrupt();
	}

	private class Worker extends Thread {

		private final Object key;
		private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
		private boolean stopped = false;

		Worker(Object key) {
			super(name + " [" + key + "]");
			this.key = key;
			setDaemon(true);
		}

		/** @return the next task of this key or <code>null</code> when this thread ends */
		private Runnable nextTask() {
			synchronized (workers) {
				long idleSince = System.currentTimeMillis();
				while (!stopped && tasks.isEmpty()) {
					long wait = 0;
					if (keepAliveMillis > 0) {
						wait = idleSince + keepAliveMillis - System.currentTimeMillis();
						if (wait <= 0) {
							if (workers.size() > coreThreads) {
								workers.remove(key);
								return null;
							}
							idleSince = System.currentTimeMillis();
							wait = keepAliveMillis;
						}
					}
					try {
						workers.wait(wait);
					} catch (InterruptedException ie) {
						// stopAll interrupts; the stopped flag decides
					}
				}
				if (stopped) {
					if (workers.get(key) == this)
						workers.remove(key);
					return null;
				}
				return tasks.removeFirst();
			}
		}

		@Override
		public void run() {
			Runnable task;
			while ((task = nextTask()) != null)
				try {
					task.run();
				} catch (Throwable t) {
					LOGGER.error("task of " + getName() + " failed", t);
				} finally {
					// a stopAll interrupt meant for the finished task is not carried over
					Thread.interrupted();
				}
		}
	}
}
