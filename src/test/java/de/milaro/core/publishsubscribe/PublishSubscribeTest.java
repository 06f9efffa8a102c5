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
import de.milaro.devices.sensfloor.SensFloorEvent;
import de.milaro.devices.sensfloor.SensFloorImpl;
import de.milaro.devices.sensfloor.message.BeaconSignalMessage;
import de.milaro.meta.fakelab.SimpleLamp;
import de.milaro.utilities.genericPublisher.GenericPublisherMain;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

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

	@Test(timeout = 60000)
	public void aSensFloorBeaconReachesASubscriber() throws Exception {
		HostManager.getInstance(InetAddress.getLoopbackAddress()).init();
		PublishSubscribe pubsub = PublishSubscribeImpl.getInstance();
		EventQueue<SensFloorEvent> events = new EventQueue<SensFloorEvent>();
		pubsub.subscribe(SensFloorEvent.class, Filter.EMPTY, events);
		// the stand-in's pseudo terminal, listed to RXTX as a serial port
		String port = new File(Files.createTempDirectory("sensfloor").toFile(), "ttySF0").getPath();
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
		SensFloorImpl sensFloor = new SensFloorImpl();
		try (StandInProcess floor = new StandInProcess("stubs/SensFloorStandIn.java", port).awaitLine("SensFloor stand-in on")) {
			try {
				sensFloor.connect(port);
				// as the pubsub command publishes it
				pubsub.addObservable(sensFloor, "floor");
				floor.writeToStdin("beacon 1 6\n");
				SensFloorEvent beacon = events.next(e -> e.toString().startsWith("MESSAGE_RECEIVED: BEACON_SIGNAL@0001-0006"));
				assertEquals(BeaconSignalMessage.class, beacon.getMessage().getClass());
			} finally {
				// closed while the stand-in's terminal is still there: the serial library can hang
				// in removeEventListener when the terminal ends at the same moment
				sensFloor.quit();
			}
		}
	}
}
