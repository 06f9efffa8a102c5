/*
 * Tests TaskScheduler's handling of tasks grouped by key. Tasks under one key run one after
 * another, in the order added and on one thread, while other keys go on without waiting for them.
 * A task can call stopTasks on its own key to drop the tasks still queued behind it. stopAll
 * interrupts a blocked task, and the scheduler still runs tasks added afterwards. CountDownLatch
 * objects fix the order in which the threads meet, and every test ends with stopAll.
 */
package de.milaro.core.pojop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskSchedulerTest {

	@Test(timeout = 10000)
	public void keysRunInOrderOnOneThreadAndApartFromEachOther() throws Exception {
		TaskScheduler scheduler = new TaskScheduler("test");
		final List<String> done = Collections.synchronizedList(new ArrayList<String>());
		final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
		// Only k2 counts this down, so n1 can finish only after both "k" tasks ran; if keys shared
		// one queue, n1 would block the "k" tasks and the test would time out.
		final CountDownLatch blocked = new CountDownLatch(1);
		// One count for each of the five tasks, so the await below returns only once all of them
		// have run.
		final CountDownLatch finished = new CountDownLatch(5);
		// the null key blocks until the other key has run
		scheduler.add(null, new Runnable() {
			public void run() {
				try {
					blocked.await();
				} catch (InterruptedException e) {
				}
				done.add("n1");
				threads.add(Thread.currentThread());
				finished.countDown();
			}
		});
		for (final String name : new String[] {"n2", "n3"})
			scheduler.add(null, new Runnable() {
				public void run() {
					done.add(name);
					threads.add(Thread.currentThread());
					finished.countDown();
				}
			});
		scheduler.add("k", new Runnable() {
			public void run() {
				done.add("k1");
				finished.countDown();
			}
		});
		scheduler.add("k", new Runnable() {
			public void run() {
				done.add("k2");
				blocked.countDown();
				finished.countDown();
			}
		});
		assertTrue(finished.await(5, TimeUnit.SECONDS));
		// k1 and k2 come first because n1 waits for k2; n2 and n3 follow n1 because they queue
		// behind it under the same null key.
		assertEquals("[k1, k2, n1, n2, n3]", done.toString());
		// Only the three null-key tasks add to threads, so this checks that one key's tasks shared
		// a single thread.
		assertTrue(threads.get(0) == threads.get(1) && threads.get(1) == threads.get(2));
		scheduler.stopAll();
	}

	@Test(timeout = 10000)
	public void stopTasksFromInsideDropsWaitingTasksAndStopAllInterrupts() throws Exception {
		final TaskScheduler scheduler = new TaskScheduler("test", 0, 60000);
		final List<String> done = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch first = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		scheduler.add("dev", new Runnable() {
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				// The stopper removes the tasks waiting under its own key, so "dropped", queued
				// behind it, must never run.
				scheduler.stopTasks("dev");
				done.add("stopper");
				first.countDown();
			}
		});
		scheduler.add("dev", new Runnable() {
			public void run() {
				done.add("dropped");
			}
		});
		// Released only after both adds, so "dropped" is surely queued when stopTasks runs.
		release.countDown();
		assertTrue(first.await(5, TimeUnit.SECONDS));

		// a blocked task ends with stopAll, and the scheduler runs new tasks afterwards
		final CountDownLatch interrupted = new CountDownLatch(1);
		scheduler.add("dev", new Runnable() {
			public void run() {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					interrupted.countDown();
				}
			}
		});
		// Gives the sleeping task time to start, so stopAll meets a running task to interrupt
		// instead of a queued one.
		Thread.sleep(100);
		scheduler.stopAll();
		assertTrue(interrupted.await(5, TimeUnit.SECONDS));
		final CountDownLatch again = new CountDownLatch(1);
		scheduler.add("dev", new Runnable() {
			public void run() {
				again.countDown();
			}
		});
		assertTrue(again.await(5, TimeUnit.SECONDS));
		// Checked only after another "dev" task has run, so a dropped task that had survived would
		// have had time to appear.
		assertEquals("[stopper]", done.toString());
		scheduler.stopAll();
	}

	@Test(timeout = 10000)
	public void taskAddedAfterStopTasksWaitsForTheRunningOne() throws Exception {
		TaskScheduler scheduler = new TaskScheduler("test");
		final List<String> done = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch finished = new CountDownLatch(1);
		scheduler.add("dev", new Runnable() {
			public void run() {
				running.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				done.add("first");
			}
		});
		// Makes sure the first task is running before stopTasks, so the second is added while it
		// is still busy.
		assertTrue(running.await(5, TimeUnit.SECONDS));
		scheduler.stopTasks("dev");
		scheduler.add("dev", new Runnable() {
			public void run() {
				done.add("second");
				finished.countDown();
			}
		});
		// If "second" did not wait for the running task, it would run during this pause and come
		// before "first" in the list.
		Thread.sleep(200);
		release.countDown();
		assertTrue(finished.await(5, TimeUnit.SECONDS));
		assertEquals("[first, second]", done.toString());
		scheduler.stopAll();
	}
}
