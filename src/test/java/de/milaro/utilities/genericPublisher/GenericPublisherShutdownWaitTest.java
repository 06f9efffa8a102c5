package de.milaro.utilities.genericPublisher;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * quit with a shutdown wait that is done before the shutdown collects it (a client that
 * disconnects at once). A class of its own, because a GenericPublisher shuts down only once per JVM.
 */
public class GenericPublisherShutdownWaitTest {
	@Test
	public void quitEndsWhenAWaitIsDoneBeforeItIsCollected() throws java.lang.Exception {
		final GenericPublisher.ShutdownWait wait = new GenericPublisher.ShutdownWait() {
			@Override
			public String getAbortableDescription() {
				return "Disconnect";
			}

			@Override
			public void abort() {
			}
		};
		GenericPublisher.registerTaskHandler(GenericPublisher.TASK_SHUTDOWN, new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				GenericPublisher.executeTask(GenericPublisher.TASK_SHUTDOWN_NOTIFY, wait);
				return wait;
			}
		});
		final CountDownLatch finalShutdown = new CountDownLatch(1);
		GenericPublisher.registerTaskHandler(GenericPublisher.TASK_SHUTDOWN_FINAL, new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				finalShutdown.countDown();
				return null;
			}
		});

		GenericPublisher.parseOptions("use-infrastructure false\nquit");

		assertTrue(finalShutdown.await(10, TimeUnit.SECONDS));
	}
}
