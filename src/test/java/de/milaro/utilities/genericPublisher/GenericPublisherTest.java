/*
 * Feeds command scripts with one command per line to GenericPublisher.parseOptions, in the same
 * JVM, and checks their effects through ObjectHandler.idmap, task handlers, log files and local
 * servers. The publisher keeps its state across calls, so a later script's invoke acts on the
 * object an earlier script selected. Publishing happens on other threads. Tests therefore register
 * TASK_PUBLISHED_OBJECT handlers and wait on latches counted down for the expected ids. Ids reach
 * those handlers prefixed with socket_ or space_. Fixed loopback ports (23851, 23853, 23855,
 * 23856) keep each test's servers apart.
 */
package de.milaro.utilities.genericPublisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.Pair;
import de.milaro.core.infrastructure.DistributedInfrastructure;
import de.milaro.core.tuplespace.TuplespacePublisherClient;
import de.milaro.devices.eib.devices.Lamp;
import de.milaro.meta.fakelab.SimpleLamp;
import de.milaro.utilities.genericPublisher.handler.ObjectHandler;
import de.milaro.utilities.genericPublisher.handler.PublishHandler;
import de.milaro.utilities.genericPublisher.handler.TuplespaceHandler;
import de.milaro.utilities.genericPublisher.localInfrastructure.LocalDeviceInformationProvider;
import de.milaro.utilities.optionparser.OptionParser;
import de.milaro.utilities.rssupload.RSSUpload;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * Runs GenericPublisher commands in-process, as they are typed.
 */
public class GenericPublisherTest {
	/** quit: stops the servers the commands started. */
	@AfterClass
	public static void quit() throws java.lang.Exception {
		GenericPublisher.parseOptions("quit");
	}
	
	@Test
	public void objectInvokeNameAndLocalInfrastructure() throws java.lang.Exception {
		// object stores a new SimpleLamp as lamp1 and later lines act on it: invoke calls
		// setPowerStatus(true), name gives it an English display name, and local registers the
		// local provider read below as @_LDIP. Each \\\" in the Java literal becomes \" in the
		// script, so the inner quotes survive the outer quoting.
		GenericPublisher.parseOptions("object lamp1 \"($java-object de.milaro.meta.fakelab.SimpleLamp)\"\n"
				+ "invoke \"(setPowerStatus true)\"\n"
				+ "name \"((\\\"eng\\\" \\\"Desk lamp\\\"))\"\n"
				+ "local");
		
		// Ids are stored in idmap with an "@" in front, while the provider below is asked with the
		// bare id.
		SimpleLamp lamp = (SimpleLamp)ObjectHandler.idmap.get("@lamp1");
		assertTrue(lamp.getPowerStatus());
		
		Map<String, String> names = ((LocalDeviceInformationProvider)ObjectHandler.idmap.get("@_LDIP")).getDisplayName("lamp1");
		assertEquals("Desk lamp", names.get("eng"));
	}
	
	@Test(timeout = 60000)
	public void aSubscribersCallRunsWhileAnInvokedMethodWaitsForIt() throws java.lang.Exception {
		// Infrastructure on loopback, a lamp published through pubsub, and an EventQueue whose
		// subscription calls its notify with each received event bound to @EVENT.
		GenericPublisher.parseOptions("init-infrastructure 127.0.0.1\n"
				+ "object evlamp \"($java-object de.milaro.meta.fakelab.SimpleLamp)\"\n"
				+ "pubsub\n"
				+ "object queue \"($java-object de.milaro.devices.eib.EventQueue)\"\n"
				+ "subscribeC EMPTY \"(notify null @EVENT null)\"");
		// as a device's call that waits for its own reader thread, which hands on the events
		Thread invoking = new Thread(() -> {
			try {
				// poll(30000) blocks inside the invoke command. The test needs subscriber calls to
				// reach the queue while this call is still running.
				GenericPublisher.parseOptions("invoke \"(poll 30000)\"");
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}
		});
		invoking.start();
		// Waiting for TIMED_WAITING means poll is already blocking before any event is produced.
		while (invoking.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		// the lamp is published on a thread of its own: its events count once it is
		SimpleLamp lamp = (SimpleLamp)ObjectHandler.idmap.get("@evlamp");
		// i % 2 * 0.5f gives 0, 0.5, 0, 0.5 every 100 ms, so each step changes the dim value. The
		// loop ends as soon as the invoking thread finishes.
		Thread events = new Thread(() -> {
			for (int i = 0; invoking.isAlive(); i++) {
				lamp.setDimValue(i % 2 * 0.5f);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// Daemon, so a loop that never ends does not keep the JVM alive.
		events.setDaemon(true);
		events.start();
		// Ten seconds is a third of poll's 30 s timeout, so a finished thread shows that an event
		// arrived, not that poll timed out.
		invoking.join(10000);
		assertFalse(invoking.isAlive());
	}
	
	@Test
	public void logFileOfOneCategoryGoesIntoReports() throws java.lang.Exception {
		File log = File.createTempFile("gp-cat", ".log");
		log.deleteOnExit();
		// Category gptest.cat at INFO goes to the temp file. The child logger gptest.cat.sub
		// writes into it, while gptest.other stays out even at ERROR.
		GenericPublisher.parseOptions("log-file-cat gptest.cat INFO " + log.getAbsolutePath() + " true");
		
		LogManager.getLogger("gptest.cat.sub").info("in the category");
		LogManager.getLogger("gptest.other").error("outside the category");
		
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text.contains("in the category"));
		assertFalse(text.contains("outside the category"));
		
		List<Object> data = new ArrayList<Object>();
		// executeTask returns one result per registered handler. Only list results are merged, and
		// the file must be among them as the pair of its name and File.
		for (Object o : GenericPublisher.executeTask("get report data")) {
			if (o instanceof List) {
				data.addAll((List<?>)o);
			}
		}
		assertTrue(data.contains(new Pair<String, File>(log.getName(), log)));
	}
	
	@Test
	public void sendReportUploadsZip() throws java.lang.Exception {
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		// A loopback HTTP server on fixed port 23851 captures each upload body; a backlog of 0
		// takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 23851), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().transferTo(received);
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			GenericPublisher.parseOptions("sendReport \"lamp broken\" http://localhost:23851/upload bug me@example");
			// an entry without a value is left out, the others still go
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("empty.txt", null);
			data.put("note.txt", "n");
			// A direct upload with a null-valued entry. note.txt appearing in the body shows the
			// null entry was skipped rather than ending the upload.
			RSSUpload.uploadReport(data, "http://localhost:23851/upload", "bug", "title", "me@example", "note", null);
		} finally {
			// Stopped in finally, so the port is freed even if a command throws.
			server.stop(0);
		}
		
		// ISO-8859-1 maps each byte to one char, so the binary zip body can be searched for the
		// plain entry names stored in its headers.
		String body = received.toString("ISO-8859-1");
		assertTrue(body.contains("filename=\"SmartLabReport"));
		assertTrue(body.contains("description.txt"));
		assertTrue(body.contains("note.txt"));
	}

	@Test
	public void tuplespaceDeviceReachedThroughProxy4idAndAddDevice() throws java.lang.Exception {
		final CountDownLatch spacePublished = new CountDownLatch(1);
		final CountDownLatch lampPublished = new CountDownLatch(1);
		GenericPublisher.registerTaskHandler(PublishHandler.TASK_PUBLISHED_OBJECT, new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				// socket_ marks publishing through socket, and space_ marks publishing into a
				// tuplespace.
				if ("socket_space".equals(args[0])) spacePublished.countDown();
				if ("space_tlamp".equals(args[0])) lampPublished.countDown();
				return null;
			}
		});
		GenericPublisher.parseOptions("init-infrastructure 127.0.0.1\n"
				+ "object space \"($java-object de.milaro.services.simpletuplespace.SimpleTuplespace)\"\n"
				+ "socket 23853");
		assertTrue(spacePublished.await(10, TimeUnit.SECONDS));
		// set-space connects to the space at localhost:23853 and names it s1. tuplespace then
		// publishes tlamp into it, reported as space_tlamp.
		GenericPublisher.parseOptions("set-space \"(\\\"localhost\\\")\" 23853 s1\n"
				+ "object tlamp \"($java-object de.milaro.meta.fakelab.SimpleLamp)\"\n"
				+ "tuplespace");
		assertTrue(lampPublished.await(20, TimeUnit.SECONDS));
		
		// proxy4id finds tlamp through Tuplespace within 5000 ms, and invoke goes through that
		// proxy. addDevice then runs (add @PROXY) on @found for each Lamp with any id (*) found
		// through Tuplespace.
		GenericPublisher.parseOptions("proxy4id p tlamp Tuplespace 5000\n"
				+ "invoke \"(setPowerStatus true)\"\n"
				+ "object found \"($java-object java.util.ArrayList)\"\n"
				+ "addDevice de.milaro.devices.eib.devices.Lamp * \"(add @PROXY)\" Tuplespace");
		assertTrue(((SimpleLamp)ObjectHandler.idmap.get("@tlamp")).getPowerStatus());
		
		List<?> found = (List<?>)ObjectHandler.idmap.get("@found");
		long end = System.currentTimeMillis() + 10000;
		// Devices are added asynchronously, so this polls for up to 10 s before reading element 0.
		while (found.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// The found proxy sees the power status set earlier through the other proxy.
		assertTrue(((Lamp)found.get(0)).getPowerStatus());
		GenericPublisher.parseOptions("unpublish space_tlamp");
	}

	@Test
	public void flagsHoldAsTheyStoodWhenThePublishingCommandRan() throws java.lang.Exception {
		// the infrastructure's "published object" handler comes before the one below
		GenericPublisher.parseOptions("init-infrastructure 127.0.0.1");
		final CountDownLatch spacePublished = new CountDownLatch(1);
		// Two counts: one for socket_flaglamp and one for space_flaglamp.
		final CountDownLatch lampPublished = new CountDownLatch(2);
		GenericPublisher.registerTaskHandler(PublishHandler.TASK_PUBLISHED_OBJECT, new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				if ("socket_space2".equals(args[0])) spacePublished.countDown();
				if ("socket_flaglamp".equals(args[0]) || "space_flaglamp".equals(args[0])) lampPublished.countDown();
				return null;
			}
		});
		GenericPublisher.parseOptions("object space2 \"($java-object de.milaro.services.simpletuplespace.SimpleTuplespace)\"\n"
				+ "socket 23855");
		assertTrue(spacePublished.await(10, TimeUnit.SECONDS));
		// each flag is set back on the line after the publishing commands, before their threads have published
		GenericPublisher.parseOptions("set-space \"(\\\"localhost\\\")\" 23855 s2\n"
				+ "object flaglamp \"($java-object de.milaro.meta.fakelab.SimpleLamp)\"\n"
				+ "property room 218\n"
				+ "use-infrastructure false\n"
				+ "write-device-info false\n"
				+ "socket 23856\n"
				+ "tuplespace\n"
				+ "use-infrastructure true\n"
				+ "write-device-info true");
		assertTrue(lampPublished.await(20, TimeUnit.SECONDS));
		
		// No device is found within 1000 ms, because use-infrastructure was false when socket and
		// tuplespace ran, even though it was true again before they published.
		assertNull(DistributedInfrastructure.getInstance().searchSingleDevice(new PublishedDeviceDescription("flaglamp", null, null, null, null, -1), 1000));
		TuplespacePublisherClient client = new TuplespacePublisherClient(TuplespaceHandler.spaces.get("s2"), "flaglamp");
		client.reconnect();
		// room is absent because write-device-info was false when tuplespace ran.
		assertFalse(client.getDeviceProperties().containsKey("room"));
		client.close();
		GenericPublisher.parseOptions("unpublish space_flaglamp");
	}
	
	@Test
	public void lineEndingWithBackslashContinuesOnTheNext() throws java.lang.Exception {
		// Trailing backslash joins the next line and its leading spaces are dropped, giving one
		// (command, arguments) pair.
		List<Pair<String, List<String>>> commands = OptionParser.parseOptions("use-infrastructure \\\n  false");
		assertEquals(1, commands.size());
		assertEquals("use-infrastructure", commands.get(0).getFirst());
		assertEquals(Arrays.asList("false"), commands.get(0).getSecond());
	}
}
