/*
 * Tests the tuple space and the publisher and client built on it, over a socket server on port
 * 23120 and on a local SimpleTuplespace. The first test checks leases and blocking take through a
 * proxy. It then makes a TuplespacePublisher expose a lamp through the space, and a
 * TuplespacePublisherClient drive that lamp through a proxy and receive its events, also on a
 * connection of its own across a reconnect. The other tests check that a client can be closed or
 * observe before any call, and that a lease removes only the tuple it was given with.
 */
package de.milaro.core.tuplespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClientProxy;
import de.milaro.core.pojop.server.Server;
import de.milaro.devices.eib.devices.Lamp;
import de.milaro.meta.fakelab.SimpleLamp;
import de.milaro.services.simpletuplespace.SimpleTuplespace;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TuplespaceTest {

	/**
	 * Parses an s-expression into the Tree form the space stores and matches.
	 */
	private static Tree t(String s) throws Exception {
		return SExpressionParser.parseUTF8(s);
	}

	@Test(timeout = 60000)
	public void publisherAndClientMeetThroughAPublishedSpace() throws Exception {
		Server server = new NetworkPublisher(new SimpleTuplespace(), "space").publish(NetworkPublisher.ServerType.Socket, 23120);
		NetworkPublisherClient publisherSide = new NetworkPublisherClient("127.0.0.1", 23120);
		// Two connections, so the publisher's traffic and the client's blocking calls go over
		// separate sockets.
		NetworkPublisherClient clientSide = new NetworkPublisherClient("127.0.0.1", 23120);
		TuplespacePublisher publisher = null;
		TuplespacePublisherClient client = null;
		TuplespacePublisherClient own = null;
		try {
			Tuplespace space = PublisherClientProxy.createProxy(Tuplespace.class, clientSide);

			// a blocking take on one connection does not hold up the others; a lease ends a tuple
			space.write(t("(lease 1)"), 300);
			space.write(t("(plain 2)"));
			// The matching tuple already exists, so take returns it at once instead of waiting up
			// to 2000 ms.
			assertEquals(t("(plain 2)"), space.take(t("(plain ?)"), 2000));
			Thread.sleep(1500);
			assertNull(space.readIfExists(t("(lease ?)")));

			// set before publishing: from then on its events queue up in the space
			SimpleLamp lamp = new SimpleLamp();
			lamp.setDimValue(0.5f);
			publisher = new TuplespacePublisher(lamp, "lamp", new PropertyMap(), PublisherClientProxy.createProxy(Tuplespace.class, publisherSide));
			// two publishers of one class take and write its interface tuples in two steps, so one can stand twice
			space.write(space.readIfExists(t("(? implements ?)")));
			client = new TuplespacePublisherClient(space, "lamp");
			// Calls on this proxy go through the space to the publisher, which runs them on the
			// real lamp.
			Lamp proxy = PublisherClientProxy.createProxy(Lamp.class, client);
			assertEquals(0.5f, proxy.getDimValue(), 0);
			final LinkedBlockingQueue<Lamp.Event> events = new LinkedBlockingQueue<Lamp.Event>();
			proxy.addObserver(new Observer<Lamp.Event>() {
				@Override
				public void notify(Observable<? extends Lamp.Event> sender, Lamp.Event event, Filter filter) {
					events.add(event);
				}
			});
			proxy.setDimValue(0.7f);
			assertEquals(0.7f, lamp.getDimValue(), 0);
			// poll returns null after 10 seconds without an event, and the test then fails on
			// getDimValue.
			assertEquals(0.7f, events.poll(10, TimeUnit.SECONDS).getDimValue(), 0);

			// a client on a connection of its own keeps observing over a reconnect
			own = new TuplespacePublisherClient("127.0.0.1", 23120, "lamp");
			final LinkedBlockingQueue<Tree> ownEvents = new LinkedBlockingQueue<Tree>();
			own.addObserver((sender, event, filter) -> ownEvents.add(event.getEvent()));
			own.startObservation();
			// Observation started before the reconnect must still deliver events sent after it.
			own.reconnect();
			lamp.setDimValue(0.9f);
			assertEquals(0.9f, ownEvents.poll(10, TimeUnit.SECONDS).getAs(Lamp.Event.class).getDimValue(), 0);
		} finally {
			// Each object is closed only if it was created, in reverse order of creation, before
			// the connections and the server are stopped.
			if (own != null)
				own.close();
			if (client != null)
				client.close();
			if (publisher != null)
				publisher.close();
			publisherSide.close();
			clientSide.close();
			server.stopListening();
			server.stopAllClients();
		}
	}

	@Test(timeout = 60000)
	public void clientGivenASpaceClosesOrObservesBeforeAnyCall() throws Exception {
		// Works on the space directly, with no server or connection.
		SimpleTuplespace space = new SimpleTuplespace();
		TuplespacePublisher publisher = new TuplespacePublisher(new SimpleLamp(), "lamp", new PropertyMap(), space);
		// Closed straight after construction, before any call or observation.
		new TuplespacePublisherClient(space, "lamp").close();
		TuplespacePublisherClient client = new TuplespacePublisherClient(space, "lamp");
		client.startObservation();
		client.close();
		client = new TuplespacePublisherClient(space, "lamp");
		// A fresh client on the same space must still answer after the earlier clients were
		// closed.
		assertNotNull(client.getDeviceProperties());
		client.close();
		publisher.close();
	}

	@Test(timeout = 20000)
	public void leaseEndsOnlyItsOwnTuple() throws Exception {
		SimpleTuplespace space = new SimpleTuplespace();
		// Leased for 200 ms and taken at once, so its lease ends while the equal tuple written
		// below is in the space.
		space.write(t("(job 1)"), 200);
		space.take(t("(job ?)"));
		// an equal tuple written without a lease outlives the lease of the one taken
		space.write(t("(job 1)"));
		Thread.sleep(600);
		// After 600 ms the old lease has expired, and the tuple written without a lease must still
		// be there.
		assertEquals(t("(job 1)"), space.readIfExists(t("(job ?)")));
	}
}
