package de.milaro.core.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.InfrastructureEventType;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.devices.projectors.implementations.StandInProcess;
import de.milaro.devices.room.RoomImpl;
import de.milaro.utilities.genericPublisher.GenericPublisherMain;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Discovery on this machine: a second process runs the HostServer (TCP 21800, UDP broadcast on
 * the loopback address), this JVM connects as a client, and takes over when that process ends.
 */
public class DistributedInfrastructureTest {

	private final List<InfrastructureEvent> events = new ArrayList<InfrastructureEvent>();
	private DistributedInfrastructure infrastructure;
	private StandInProcess host;
	private PublishedDeviceDescription mine;
	private final Observer<InfrastructureEvent> recorder = new Observer<InfrastructureEvent>() {
		@Override
		public void notify(Observable<? extends InfrastructureEvent> sender, InfrastructureEvent event, Filter filter) {
			synchronized (events) {
				events.add(event);
				events.notifyAll();
			}
		}
	};

	/**
	 * Starts (or restarts) the singleton on the loopback address, so that broadcasts stay on this
	 * machine.
	 */
	static DistributedInfrastructure startOnLoopback() throws InfrastructureException {
		InetAddress lo = DistributedInfrastructure.getLoopbackAddress();
		DistributedInfrastructure infrastructure = DistributedInfrastructure.createInstance(lo, false);
		try {
			infrastructure.start(lo);
		} catch (InfrastructureException e) {
			if (e.getType() == InfrastructureException.Type.NOT_RUNNING) {
				throw e;
			}
			// already running
		}
		return infrastructure;
	}

	private InfrastructureEvent waitFor(InfrastructureEventType type, String id, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (events) {
			while (true) {
				for (InfrastructureEvent e : events) {
					if (e.getEventType() == type && (id == null || (e.device != null && id.equals(e.device.getID())))) {
						return e;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				events.wait(left);
			}
		}
	}

	private static PublishedDeviceDescription pattern(String id) {
		return new PublishedDeviceDescription(id, null, null, null, null, -1);
	}

	@After
	public void tearDown() {
		if (infrastructure != null) {
			try {
				// the singleton keeps its devices for the next start in this JVM
				infrastructure.removeDevice(mine);
			} catch (Exception e) {
				// not running or not added
			}
			infrastructure.stop();
		}
		if (host != null) {
			host.close();
		}
	}

	@Test(timeout = 60000)
	public void discoveryTakeoverAndRebind() throws Exception {
		System.setProperty("jnlp.Infrastructure.heartbeatPeriod", "1");
		// GenericPublisher starts the infrastructure on the loopback address (so it runs the
		// HostServer) and publishes the device "hostDevice"
		host = new StandInProcess("-cp", System.getProperty("java.class.path"), GenericPublisherMain.class.getName());
		host.writeToStdin("init-infrastructure 127.0.0.1\nobject hostDevice \"($java-object (" + RoomImpl.class.getName()
				+ " 1.0 2.0))\"\nsocket 23201\ninfo\n");
		host.awaitLine("Published as Socket").awaitLine("is running host server");
		assertTrue(host.lines.toString(), host.lines.stream().anyMatch(l -> l.matches("\\s*is running host server \\(UDP\\):\\s+true")));

		InetAddress lo = DistributedInfrastructure.getLoopbackAddress();
		infrastructure = DistributedInfrastructure.createInstance(lo, false);
		infrastructure.addObserver(recorder);
		infrastructure = startOnLoopback();

		mine = new PublishedDeviceDescription("clientDevice",
				ClassDescriptorCache.getClassDescriptor(RoomImpl.class), "client", "Socket", lo, 23202);
		infrastructure.addDevice(mine);
		assertNotNull(waitFor(InfrastructureEventType.NEW_DEVICE, "clientDevice", 5000));

		PublishedDeviceDescription found = infrastructure.searchSingleDevice(pattern("hostDevice"), 5000);
		assertNotNull(found);
		assertEquals(23201, found.getPort());
		assertNull(infrastructure.searchSingleDevice(pattern("noSuchDevice"), 500));

		infrastructure.searchDevice(new PublishedDeviceDescription());
		assertNotNull(waitFor(InfrastructureEventType.ANSWER_DEVICE, "clientDevice", 5000));

		infrastructure.requestHeartbeat();
		assertNotNull(waitFor(InfrastructureEventType.HEARTBEAT, null, 5000));

		infrastructure.removeDevice(mine);
		assertNotNull(waitFor(InfrastructureEventType.DEVICE_REMOVED, "clientDevice", 5000));
		// answers of the earlier searches may still be on their way: a search matches any answer
		// to its pattern, so the removed device is searched for until none comes any more
		assertTrue(StandInProcess.waitFor(() -> {
			try {
				return infrastructure.searchSingleDevice(pattern("clientDevice"), 500) == null;
			} catch (InfrastructureException e) {
				throw new AssertionError(e);
			}
		}, 10000));
		infrastructure.addDevice(mine);

		// the host process ends: this process starts its own HostServer (the only one left) and
		// keeps its devices
		host.writeToStdin("quit\n");
		assertNotNull(waitFor(InfrastructureEventType.MIGRATED, null, 15000));
		assertNotNull(infrastructure.searchSingleDevice(pattern("clientDevice"), 5000));
		assertNull(infrastructure.searchSingleDevice(pattern("hostDevice"), 500));

		// heartbeats go out again after a rebind
		infrastructure.rebind(lo);
		synchronized (events) {
			events.clear();
		}
		assertNotNull(waitFor(InfrastructureEventType.HEARTBEAT, null, 5000));
		assertNotNull(infrastructure.searchSingleDevice(pattern("clientDevice"), 5000));
	}

	@Test(timeout = 60000)
	public void rebindThatCannotBindLeavesBothProcessesAsTheyWere() throws Exception {
		InetAddress lo = DistributedInfrastructure.getLoopbackAddress();
		infrastructure = startOnLoopback();
		infrastructure.addObserver(recorder);
		host = new StandInProcess("-cp", System.getProperty("java.class.path"), GenericPublisherMain.class.getName());
		host.writeToStdin("init-infrastructure " + lo.getHostAddress() + "\nobject lampB \"($java-object de.milaro.meta.fakelab.SimpleLamp)\"\nsocket 23203\n");
		assertNotNull(waitFor(InfrastructureEventType.NEW_DEVICE, "lampB", 20000));

		// an address of no interface of this machine: a rebind to it, here and as the other process's command
		InetAddress foreign = InetAddress.getByName("192.0.2.1");
		try {
			infrastructure.rebind(foreign);
			fail();
		} catch (InfrastructureException e) {
			// expected
		}
		host.writeToStdin("rebind " + foreign.getHostAddress() + "\nunpublish socket_lampB\n");
		// both processes still run on the old address, and the other one's device keeps its host
		InfrastructureEvent removed = waitFor(InfrastructureEventType.DEVICE_REMOVED, "lampB", 20000);
		assertNotNull(removed);
		assertEquals(lo, removed.device.getHost());
		assertEquals(lo, infrastructure.getBindAddress());
	}
}
