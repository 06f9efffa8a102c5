/*
 * Starts the loopback infrastructure singleton, publishes two rooms, one of them hidden from the
 * user, and checks that the monitor's device table lists both while DeviceFilter narrows the view
 * by the hidden flag, a name pattern and a property. The test runs in a fixed order: start,
 * addDevice, initialize on the dispatch thread, wait for the table model to fill, then build a row
 * sorter over it. A second test checks that heartbeat rows change on the Swing dispatch thread
 * even when events come from another thread.
 */
package de.milaro.core.infrastructure.gui;

import static org.junit.Assert.assertEquals;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.infrastructure.Infrastructure;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.InfrastructureEventType;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.gui.device.StaticDevice;
import de.milaro.core.infrastructure.DistributedInfrastructure;
import de.milaro.devices.room.RoomImpl;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

import org.junit.After;
import org.junit.Test;

/**
 * The infrastructure monitor lists the devices of the (loopback) infrastructure; its filter
 * leaves out devices hidden from the user unless asked to show them.
 */
public class MonitorControlTest {

	/**
	 * These stay null until the test creates them; tearDown ignores any exception from removing
	 * them, so a test that fails early still stops the infrastructure.
	 */
	private DistributedInfrastructure infrastructure;
	private PublishedDeviceDescription room;
	private PublishedDeviceDescription hiddenRoom;

	@After
	public void tearDown() {
		if (infrastructure != null) {
			try {
				// the singleton keeps its devices for the next start in this JVM
				infrastructure.removeDevice(room);
				infrastructure.removeDevice(hiddenRoom);
			} catch (Exception e) {
				// not running or not added
			}
			infrastructure.stop();
		}
	}

	@Test(timeout = 30000)
	public void deviceListWithHiddenDevicesAndFilter() throws Exception {
		InetAddress lo = DistributedInfrastructure.getLoopbackAddress();
		infrastructure = DistributedInfrastructure.createInstance(lo, false);
		// Every InfrastructureException from start is ignored here, whatever its type, so a
		// singleton left running by an earlier test in this JVM is simply reused.
		try {
			infrastructure.start(lo);
		} catch (InfrastructureException e) {
			// already running
		}
		PropertyMap hidden = new PropertyMap();
		// A "hide" property listing "user" marks this device as hidden from the user, so a filter
		// that does not show hidden devices drops it.
		hidden.put("hide", Tree.fromObject(Arrays.asList("user")));
		room = new PublishedDeviceDescription("monitorRoom",
				ClassDescriptorCache.getClassDescriptor(RoomImpl.class), "test", "Socket", lo, 23250);
		hiddenRoom = new PublishedDeviceDescription("monitorHidden",
				ClassDescriptorCache.getClassDescriptor(RoomImpl.class), "test", "Socket", lo, 23251, hidden);
		infrastructure.addDevice(room);
		infrastructure.addDevice(hiddenRoom);

		// initialize is run on the event dispatch thread and waited for with invokeAndWait; the
		// table model then receives the devices from the infrastructure.
		final MonitorControl monitor = new MonitorControl();
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				monitor.initialize(new StaticDevice<Infrastructure>(infrastructure, "infrastructure"), MonitorControl.class.getClassLoader());
			}
		});
		// Polls until both devices arrive, bounded only by the test timeout; the extra sleep and
		// the empty invokeAndWait let any further updates queued on the dispatch thread finish, so
		// that a count of exactly 2 shows that no row was added twice.
		while (monitor.tableModel_device.getRowCount() < 2) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
		assertEquals(2, monitor.tableModel_device.getRowCount());

		// The sorter is built only after the rows are in. Each setRowFilter replaces the previous
		// filter and filters all model rows again.
		TableRowSorter<DeviceTableModel> sorter = new TableRowSorter<DeviceTableModel>(monitor.tableModel_device);
		sorter.setRowFilter(new DeviceFilter("", null, false));
		// With hidden devices left out, only monitorRoom remains, so view row 0 maps back to its
		// model row.
		assertEquals(1, sorter.getViewRowCount());
		assertEquals("monitorRoom", monitor.tableModel_device.getDevice(sorter.convertRowIndexToModel(0)).getID());
		sorter.setRowFilter(new DeviceFilter("", null, true));
		assertEquals(2, sorter.getViewRowCount());
		// The pattern is a regular expression: "Hid+en" matches "Hidden" inside monitorHidden and
		// nothing in monitorRoom.
		sorter.setRowFilter(new DeviceFilter("Hid+en", null, true));
		assertEquals(1, sorter.getViewRowCount());
		// With a list holding "hide", only monitorHidden remains, the one device that carries that
		// property.
		sorter.setRowFilter(new DeviceFilter("", Collections.singletonList("hide"), true));
		assertEquals(1, sorter.getViewRowCount());
	}

	@Test(timeout = 30000)
	public void heartbeatRowsChangeOnTheDispatchThread() throws Exception {
		// The model is used without a monitor or an infrastructure; notify is called directly on
		// the test thread, in place of the infrastructure's thread.
		HeartbeatTableModel heartbeats = new HeartbeatTableModel();
		final List<Boolean> onDispatchThread = new ArrayList<Boolean>();
		heartbeats.addTableModelListener(e -> onDispatchThread.add(SwingUtilities.isEventDispatchThread()));
		// heartbeats come in on the infrastructure's own thread
		heartbeats.notify(null, new InfrastructureEvent(InfrastructureEventType.HEARTBEAT, null, null,
				DistributedInfrastructure.getLoopbackAddress(), true), null);
		// The empty task runs after anything the model queued on the dispatch thread, so the
		// listener list is complete when it is checked; a single true means exactly one change
		// event, fired on the dispatch thread.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(Arrays.asList(true), onDispatchThread);
		assertEquals(1, heartbeats.getRowCount());
	}
}
