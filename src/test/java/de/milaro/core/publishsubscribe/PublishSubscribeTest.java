package de.milaro.core.publishsubscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.FilterValue;
import de.milaro.core.base.filter.impl.AtomicFilter;
import de.milaro.core.base.filter.operator.FilterOperator;
import de.milaro.core.pojop.PojopTestObjects.LevelEvent;
import de.milaro.devices.eib.EventQueue;
import de.milaro.devices.sensfloor.SensFloorEvent;
import de.milaro.devices.sensfloor.SensFloorImpl;
import de.milaro.devices.sensfloor.SensFloorStandInRule;
import de.milaro.devices.sensfloor.message.BeaconSignalMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class PublishSubscribeTest {

	@Rule
	public final SensFloorStandInRule floor = new SensFloorStandInRule();

	private static class Recorder implements Observer<LevelEvent> {
		final LinkedBlockingQueue<Integer> levels = new LinkedBlockingQueue<Integer>();

		@Override
		public void notify(Observable<? extends LevelEvent> sender, LevelEvent event, Filter filter) {
			levels.add(event.level);
		}

		Integer next() throws InterruptedException {
			return levels.poll(5, TimeUnit.SECONDS);
		}
	}

	private static Filter level(FilterOperator op, int value) {
		return new AtomicFilter(op, new FilterValue("Level"), new FilterValue(Tree.fromObject(value)));
	}

	@Test(timeout = 60000)
	public void eventsOfAnotherJVMReachTheMatchingSubscribers() throws Exception {
		// the host manager of this machine, on loopback, so that no broadcast leaves the machine;
		// both JVMs connect to it
		HostManager manager = HostManager.getInstance(InetAddress.getLoopbackAddress());
		manager.init();
		PublishSubscribe pubsub = PublishSubscribeImpl.getInstance();
		Recorder high = new Recorder(), low = new Recorder(), all = new Recorder(), state = new Recorder();
		pubsub.subscribe(LevelEvent.class, level(FilterOperator.GREATER, 5), high);
		pubsub.subscribe(LevelEvent.class, level(FilterOperator.LESS, 3), low);
		pubsub.subscribe(LevelEvent.class, Filter.EMPTY, all);
		// compares with the world state of the device "lamp"
		pubsub.subscribe(LevelEvent.class, new AtomicFilter(FilterOperator.EQUAL, new FilterValue("Level"), new FilterValue("lamp", "Level")), state);

		Process peer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), PubSubPeer.class.getName()).redirectErrorStream(true).start();
		try {
			BufferedReader peerOut = new BufferedReader(new InputStreamReader(peer.getInputStream()));
			String line;
			while ((line = peerOut.readLine()) != null && !line.equals("ready"))
				;
			Thread.sleep(500);
			OutputStream peerIn = peer.getOutputStream();
			peerIn.write("7\n".getBytes());
			peerIn.flush();
			assertEquals(Integer.valueOf(7), high.next());
			assertEquals(Integer.valueOf(7), all.next());
			assertEquals(Integer.valueOf(7), state.next());
			peerIn.write("1\n".getBytes());
			peerIn.flush();
			assertEquals(Integer.valueOf(1), low.next());
			assertEquals(Integer.valueOf(1), all.next());
			assertTrue(high.levels.isEmpty() && low.levels.isEmpty());
			assertEquals(Tree.fromObject(1), pubsub.getWorldState().get("lamp", "Level"));
			peerIn.close();
		} finally {
			peer.destroy();
			peer.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test(timeout = 60000)
	public void aSensFloorBeaconReachesASubscriber() throws Exception {
		HostManager.getInstance(InetAddress.getLoopbackAddress()).init();
		PublishSubscribe pubsub = PublishSubscribeImpl.getInstance();
		EventQueue<SensFloorEvent> events = new EventQueue<SensFloorEvent>();
		pubsub.subscribe(SensFloorEvent.class, Filter.EMPTY, events);
		SensFloorImpl sensFloor = new SensFloorImpl();
		sensFloor.connect(floor.getPort());
		try {
			// as the pubsub command publishes it
			pubsub.addObservable(sensFloor, "floor");
			floor.send("beacon 1 6");
			SensFloorEvent beacon = events.next(e -> e.toString().startsWith("MESSAGE_RECEIVED: BEACON_SIGNAL@0001-0006"));
			assertEquals(BeaconSignalMessage.class, beacon.getMessage().getClass());
		} finally {
			sensFloor.quit();
		}
	}
}
