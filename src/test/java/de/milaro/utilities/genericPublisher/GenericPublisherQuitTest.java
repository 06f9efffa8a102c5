package de.milaro.utilities.genericPublisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.core.base.interfaces.Quitable;
import de.milaro.utilities.genericPublisher.handler.ObjectHandler;
import de.milaro.utilities.genericPublisher.handler.PublishHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * quit as typed: shutdown methods run, published devices are unpublished, Quitable objects quit.
 * A class of its own, because a GenericPublisher shuts down only once per JVM.
 */
public class GenericPublisherQuitTest {
	public static class Device implements Quitable {
		public final List<String> calls = new ArrayList<String>();

		public void note(String s) {
			calls.add(s);
		}

		@Override
		public void quit() {
			calls.add("quit");
		}
	}

	@Test
	public void quitRunsShutdownMethodsUnpublishesAndQuits() throws java.lang.Exception {
		final CountDownLatch published = new CountDownLatch(1);
		GenericPublisher.registerTaskHandler(PublishHandler.TASK_PUBLISHED_OBJECT, new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				published.countDown();
				return null;
			}
		});
		GenericPublisher.parseOptions("use-infrastructure false\n"
				+ "object dev \"($java-object de.milaro.utilities.genericPublisher.GenericPublisherQuitTest$Device)\"\n"
				+ "shutdown-method \"(note \\\"bye\\\")\"\n"
				+ "socket 23852");
		Device dev = (Device)ObjectHandler.idmap.get("@dev");
		// the socket server is published on a thread of its own
		assertTrue(published.await(10, TimeUnit.SECONDS));
		// two proxies of one remote object: equal hash codes, the shutdown must not compare them
		GenericPublisher.parseOptions("proxy p1 localhost 23852\nproxy p2 localhost 23852");
		
		GenericPublisher.parseOptions("quit");
		
		assertEquals("bye", dev.calls.get(0));
		assertTrue(dev.calls.contains("quit"));
		try (Socket s = new Socket("127.0.0.1", 23852)) {
			fail("still published after quit");
		} catch (IOException expected) {
			// the server is closed
		}
	}
}
