package de.milaro.core.publishsubscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.FilterValue;
import de.milaro.core.base.filter.impl.AtomicFilter;
import de.milaro.core.base.filter.operator.FilterOperator;
import de.milaro.devices.eib.EventQueue;
import de.milaro.devices.eib.devices.Lamp;
import de.milaro.devices.projectors.implementations.StandInProcess;
import de.milaro.meta.fakelab.SimpleLamp;
import de.milaro.utilities.genericPublisher.GenericPublisherMain;

import java.net.InetAddress;

import org.junit.Test;

public class PublishSubscribeTest {

	private static Filter dimValue(FilterOperator op, float value) {
		return new AtomicFilter(op, new FilterValue("DimValue"), new FilterValue(Tree.fromObject(value)));
	}

	@Test(timeout = 60000)
	public void eventsOfAnotherJVMReachTheMatchingSubscribers() throws Exception {
		// the host manager of this machine, on loopback, so that no broadcast leaves the machine;
		// both JVMs connect to it
		HostManager manager = HostManager.getInstance(InetAddress.getLoopbackAddress());
		manager.init();
		PublishSubscribe pubsub = PublishSubscribeImpl.getInstance();
		EventQueue<Lamp.Event> high = new EventQueue<>(), low = new EventQueue<>(), all = new EventQueue<>(), state = new EventQueue<>();
		pubsub.subscribe(Lamp.Event.class, dimValue(FilterOperator.GREATER, 0.5f), high);
		pubsub.subscribe(Lamp.Event.class, dimValue(FilterOperator.LESS, 0.3f), low);
		pubsub.subscribe(Lamp.Event.class, Filter.EMPTY, all);
		// compares with the world state of the device "lamp"
		pubsub.subscribe(Lamp.Event.class, new AtomicFilter(FilterOperator.EQUAL, new FilterValue("DimValue"), new FilterValue("lamp", "DimValue")), state);

		// the second JVM: GenericPublisher offers a lamp, switched on, as "lamp" and sets its dim values
		try (StandInProcess peer = new StandInProcess("-cp", System.getProperty("java.class.path"), GenericPublisherMain.class.getName())) {
			peer.writeToStdin("object lamp \"($java-object " + SimpleLamp.class.getName() + ")\"\ninvoke \"(setPowerStatus true)\"\npubsub\n");
			peer.awaitLine("Published as PubSub");
			Thread.sleep(500);
			peer.writeToStdin("invoke \"(setDimValue 0.7)\"\n");
			assertEquals(0.7f, high.next(e -> true).getDimValue(), 0);
			assertEquals(0.7f, all.next(e -> true).getDimValue(), 0);
			assertEquals(0.7f, state.next(e -> true).getDimValue(), 0);
			peer.writeToStdin("invoke \"(setDimValue 0.1)\"\n");
			assertEquals(0.1f, low.next(e -> true).getDimValue(), 0);
			assertEquals(0.1f, all.next(e -> true).getDimValue(), 0);
			assertTrue(high.poll(0) == null && low.poll(0) == null);
			assertEquals(0.1f, pubsub.getWorldState().get("lamp", "DimValue").getAs(Float.class), 0);
		}
	}
}
