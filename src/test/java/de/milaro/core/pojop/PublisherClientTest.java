/*
 * Checks the client side of the publisher protocol against live servers on loopback ports: a typed
 * proxy over a socket client, with calls, errors, observation and reconnection; an HTTP client
 * with calls, jar data and observation; ending an HTTP observation; and loading classes and
 * reading device information through a client. Each test closes its clients and stops its servers
 * in finally, so the fixed ports are free for the next test.
 */
package de.milaro.core.pojop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.util.GetJarData;
import de.milaro.core.pojop.NetworkPublisher.ServerType;
import de.milaro.core.pojop.server.Server;
import de.milaro.devices.eib.devices.Lamp;
import de.milaro.devices.eib.devices.LampImpl;
import de.milaro.meta.fakelab.SimpleLamp;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PublisherClientTest {

	private static void stop(Server server) {
		server.stopListening();
		server.stopAllClients();
	}

	/**
	 * Events arrive on the client's listener thread, so they are collected in a blocking queue;
	 * next waits up to five seconds and returns -1 if nothing came.
	 */
	private static class Recorder implements Observer<Lamp.Event> {
		final LinkedBlockingQueue<Lamp.Event> events = new LinkedBlockingQueue<Lamp.Event>();

		@Override
		public void notify(Observable<? extends Lamp.Event> sender, Lamp.Event event, Filter filter) {
			events.add(event);
		}

		float next() throws InterruptedException {
			Lamp.Event e = events.poll(5, TimeUnit.SECONDS);
			return e == null ? -1 : e.getDimValue();
		}
	}

	@Test(timeout = 40000)
	public void proxyCallsObservesAndReconnects() throws Exception {
		// the listener waits this long after a lost connection before it connects again (10 s)
		Field pause = Class.forName(NetworkPublisherClient.class.getName() + "$NetworkPublisherClientSocketListener").getDeclaredField("ERROR_SLEEP_MILLIS");
		pause.setAccessible(true);
		pause.set(null, 200L);
		SimpleLamp lamp = new SimpleLamp();
		Server server = new NetworkPublisher(lamp, "lamp").publish(ServerType.Socket, 23110);
		NetworkPublisherClient client = new NetworkPublisherClient("127.0.0.1", 23110);
		// no SimpleLamp method throws; without an EIB gateway LampImpl has no status
		Server eibServer = new NetworkPublisher(new LampImpl(null, null, null, null, null, false), "eib lamp").publish(ServerType.Socket, 23113);
		NetworkPublisherClient eibClient = new NetworkPublisherClient("127.0.0.1", 23113);
		try {
			Lamp proxy = PublisherClientProxy.createProxy(Lamp.class, client);
			assertTrue(proxy.setDimValue(0.5f));
			try {
				// The server's IllegalStateException reaches the proxy caller with its message
				// unchanged.
				PublisherClientProxy.createProxy(Lamp.class, eibClient).getPowerStatus();
				fail();
			} catch (IllegalStateException e) {
				assertEquals("Lamp object not initialized yet", e.getMessage());
			}
			Recorder recorder = new Recorder();
			proxy.addObserver(recorder);
			proxy.setDimValue(0.3f);
			// The proxy passes the observer to the client, so the server's event for 0.3 arrives
			// through the recorder.
			assertEquals(0.3f, recorder.next(), 0);

			// the server drops the connection; the client connects again and restores the observation
			// on a thread of its own, so the lamp reports its level until an event is heard
			server.stopAllClients();
			lamp.setDimValue(0.8f);
			Lamp.Event heard;
			while ((heard = recorder.events.poll(100, TimeUnit.MILLISECONDS)) == null)
				lamp.refreshDimStatus();
			assertEquals(0.8f, heard.getDimValue(), 0);
			assertEquals(0.8f, proxy.getDimValue(), 0);
			// Once the observer is removed, a level change still works, but no event reaches the
			// recorder.
			proxy.removeObserver(recorder);
			recorder.events.clear();
			proxy.setDimValue(0.9f);
			assertEquals(0.9f, proxy.getDimValue(), 0);
			assertTrue(recorder.events.isEmpty());
		} finally {
			client.close();
			stop(server);
			eibClient.close();
			stop(eibServer);
		}
	}

	@Test(timeout = 30000)
	public void httpClientCallsAndObserves() throws Exception {
		SimpleLamp lamp = new SimpleLamp();
		Server server = new NetworkPublisher(lamp, "lamp").publish(ServerType.HTTP, 23111);
		HTTPPublisherClient client = new HTTPPublisherClient("127.0.0.1", 23111);
		try {
			assertEquals(SExpressionParser.parseUTF8("true"), client.callMethod(SExpressionParser.parseUTF8("(setDimValue 0.5)")));
			assertTrue(client.getDeviceType().getJavaClass() == SimpleLamp.class);
			assertTrue(client.getJarData(GetJarData.classNameToResourceName(Lamp.Event.class.getName())).length > 0);
			final LinkedBlockingQueue<Tree> events = new LinkedBlockingQueue<Tree>();
			client.addObserver(new Observer<PublisherClient.PublisherEvent>() {
				@Override
				public void notify(Observable<? extends PublisherClient.PublisherEvent> sender, PublisherClient.PublisherEvent event, Filter filter) {
					events.add(event.getEvent());
				}
			});
			client.startObservation();
			// The pause gives the observation time to be set up before the level changes.
			Thread.sleep(500);
			lamp.setDimValue(0.6f);
			assertEquals(0.6f, events.poll(5, TimeUnit.SECONDS).getAs(Lamp.Event.class).getDimValue(), 0);
		} finally {
			client.close();
			stop(server);
		}
	}

	@Test(timeout = 30000)
	public void httpStopObservationEndsTheListenerAndLeavesTheCaller() throws Exception {
		Server server = new NetworkPublisher(new SimpleLamp(), "lamp").publish(ServerType.HTTP, 23114);
		HTTPPublisherClient client = new HTTPPublisherClient("127.0.0.1", 23114);
		try {
			client.startObservation();
			Thread listener = null;
			// The listener thread is found by its name, which contains the host and port.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("HTTPPublisherClient listenThread 127.0.0.1:23114"))
					listener = t;
			client.stopObservation();
			// stopObservation must not leave the caller's interrupt flag set; Thread.interrupted
			// also clears the flag so it cannot affect the rest of the test.
			assertFalse(Thread.interrupted());
			listener.join(5000);
			assertFalse(listener.isAlive());
		} finally {
			client.close();
			stop(server);
		}
	}

	@Test(timeout = 30000)
	public void classLoaderAndInformationProviderWorkThroughTheClient() throws Exception {
		PropertyMap properties = new PropertyMap();
		// The properties are given to the publisher as trees, a position per place and a display
		// name per language, and are read back below through the information provider.
		properties.put("position", Tree.fromObject(Collections.singletonMap("hall", new Position(1, 2)), true));
		properties.put("display-name", Tree.fromObject(Collections.singletonMap("en", "Lamp"), true));
		Server server = new NetworkPublisher(new SimpleLamp(), "lamp", properties).publish(ServerType.Socket, 23112);
		NetworkPublisherClient client = new NetworkPublisherClient("127.0.0.1", 23112);
		try {
			// no parent loader: the class comes from the jar data the server sends
			PublisherClientClassLoader loader = new PublisherClientClassLoader(client, null);
			Class<?> remote = loader.loadClass(Lamp.Event.class.getName());
			assertSame(loader, remote.getClassLoader());
			// A class defined by another loader is a different Class object, even though its name
			// is the same.
			assertNotSame(Lamp.Event.class, remote);

			PublisherClientInformationProvider info = new PublisherClientInformationProvider(client, null, getClass().getClassLoader(), true);
			assertTrue(info.getDeviceType("lamp").getJavaClass().getName().endsWith("SimpleLamp"));
			assertEquals(4, info.getInterfaces(null).length);
			assertEquals("Lamp", info.getDisplayName("lamp").get("en"));
			assertEquals(new Position(1, 2), info.getPosition("lamp").get("hall"));
		} finally {
			client.close();
			stop(server);
		}
	}
}
