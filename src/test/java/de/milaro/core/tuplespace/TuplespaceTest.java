package de.milaro.core.tuplespace;

import static org.junit.Assert.assertEquals;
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

	private static Tree t(String s) throws Exception {
		return SExpressionParser.parseUTF8(s);
	}

	@Test(timeout = 60000)
	public void publisherAndClientMeetThroughAPublishedSpace() throws Exception {
		Server server = new NetworkPublisher(new SimpleTuplespace(), "space").publish(NetworkPublisher.ServerType.Socket, 23120);
		NetworkPublisherClient publisherSide = new NetworkPublisherClient("127.0.0.1", 23120);
		NetworkPublisherClient clientSide = new NetworkPublisherClient("127.0.0.1", 23120);
		TuplespacePublisher publisher = null;
		TuplespacePublisherClient client = null;
		try {
			Tuplespace space = PublisherClientProxy.createProxy(Tuplespace.class, clientSide);

			// a blocking take on one connection does not hold up the others; a lease ends a tuple
			space.write(t("(lease 1)"), 300);
			space.write(t("(plain 2)"));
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
			assertEquals(0.7f, events.poll(10, TimeUnit.SECONDS).getDimValue(), 0);
		} finally {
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
}
