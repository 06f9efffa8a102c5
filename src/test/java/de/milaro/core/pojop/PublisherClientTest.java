package de.milaro.core.pojop;

import static org.junit.Assert.assertEquals;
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
import de.milaro.core.pojop.PojopTestObjects.Dimmer;
import de.milaro.core.pojop.PojopTestObjects.DimmerImpl;
import de.milaro.core.pojop.PojopTestObjects.LevelEvent;
import de.milaro.core.pojop.server.Server;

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

	private static class Recorder implements Observer<LevelEvent> {
		final LinkedBlockingQueue<LevelEvent> events = new LinkedBlockingQueue<LevelEvent>();

		@Override
		public void notify(Observable<? extends LevelEvent> sender, LevelEvent event, Filter filter) {
			events.add(event);
		}

		int next() throws InterruptedException {
			LevelEvent e = events.poll(5, TimeUnit.SECONDS);
			return e == null ? -1 : e.level;
		}
	}

	@Test(timeout = 40000)
	public void proxyCallsObservesAndReconnects() throws Exception {
		// the listener waits this long after a lost connection before it connects again (10 s)
		Field pause = Class.forName(NetworkPublisherClient.class.getName() + "$NetworkPublisherClientSocketListener").getDeclaredField("ERROR_SLEEP_MILLIS");
		pause.setAccessible(true);
		pause.set(null, 200L);
		DimmerImpl dimmer = new DimmerImpl();
		Server server = new NetworkPublisher(dimmer, "dimmer").publish(ServerType.Socket, 23110);
		NetworkPublisherClient client = new NetworkPublisherClient("127.0.0.1", 23110);
		try {
			Dimmer proxy = PublisherClientProxy.createProxy(Dimmer.class, client);
			assertEquals(5, proxy.add(2, 3));
			try {
				proxy.fail("broken");
				fail();
			} catch (IllegalStateException e) {
				assertEquals("broken", e.getMessage());
			}
			Recorder recorder = new Recorder();
			proxy.addObserver(recorder);
			proxy.setLevel(3);
			assertEquals(3, recorder.next());

			// the server drops the connection; the client connects again and restores the observation
			server.stopAllClients();
			while (server.getActiveClients().size() != 1)
				Thread.sleep(50);
			dimmer.setLevel(8);
			assertEquals(8, recorder.next());
			assertEquals(4, proxy.add(2, 2));
			proxy.removeObserver(recorder);
			proxy.setLevel(9);
			assertEquals(9, proxy.getLevel());
			assertTrue(recorder.events.isEmpty());
		} finally {
			client.close();
			stop(server);
		}
	}

	@Test(timeout = 30000)
	public void httpClientCallsAndObserves() throws Exception {
		DimmerImpl dimmer = new DimmerImpl();
		Server server = new NetworkPublisher(dimmer, "dimmer").publish(ServerType.HTTP, 23111);
		HTTPPublisherClient client = new HTTPPublisherClient("127.0.0.1", 23111);
		try {
			assertEquals(SExpressionParser.parseUTF8("5"), client.callMethod(SExpressionParser.parseUTF8("(add 2 3)")));
			assertTrue(client.getDeviceType().getJavaClass() == DimmerImpl.class);
			assertTrue(client.getJarData(GetJarData.classNameToResourceName(LevelEvent.class.getName())).length > 0);
			final LinkedBlockingQueue<Tree> events = new LinkedBlockingQueue<Tree>();
			client.addObserver(new Observer<PublisherClient.PublisherEvent>() {
				@Override
				public void notify(Observable<? extends PublisherClient.PublisherEvent> sender, PublisherClient.PublisherEvent event, Filter filter) {
					events.add(event.getEvent());
				}
			});
			client.startObservation();
			Thread.sleep(500);
			dimmer.setLevel(6);
			assertEquals(6, events.poll(5, TimeUnit.SECONDS).getAs(LevelEvent.class).level);
		} finally {
			client.close();
			stop(server);
		}
	}

	@Test(timeout = 30000)
	public void classLoaderAndInformationProviderWorkThroughTheClient() throws Exception {
		PropertyMap properties = new PropertyMap();
		properties.put("position", Tree.fromObject(Collections.singletonMap("hall", new Position(1, 2)), true));
		properties.put("display-name", Tree.fromObject(Collections.singletonMap("en", "Dimmer"), true));
		Server server = new NetworkPublisher(new DimmerImpl(), "dimmer", properties).publish(ServerType.Socket, 23112);
		NetworkPublisherClient client = new NetworkPublisherClient("127.0.0.1", 23112);
		try {
			// no parent loader: the class comes from the jar data the server sends
			PublisherClientClassLoader loader = new PublisherClientClassLoader(client, null);
			Class<?> remote = loader.loadClass(LevelEvent.class.getName());
			assertSame(loader, remote.getClassLoader());
			assertNotSame(LevelEvent.class, remote);

			PublisherClientInformationProvider info = new PublisherClientInformationProvider(client, null, getClass().getClassLoader(), true);
			assertTrue(info.getDeviceType("dimmer").getJavaClass().getName().endsWith("DimmerImpl"));
			assertEquals(2, info.getInterfaces(null).length);
			assertEquals("Dimmer", info.getDisplayName("dimmer").get("en"));
			assertEquals(new Position(1, 2), info.getPosition("dimmer").get("hall"));
		} finally {
			client.close();
			stop(server);
		}
	}
}
