/*
 * Tests LabGUI end to end on loopback. The test starts the distributed infrastructure and
 * publishes a SimpleLamp on a socket server at port 23240, then registers its description. It
 * builds a LabGUI and polls its table until the lamp's device is fully set up. It then checks the
 * chosen instance, the components and the position, and calls the lamp through the GUI's device.
 * Finally it switches the control component through the table model and presses reset. tearDown
 * stops the server, removes the description and stops the infrastructure.
 */
package de.milaro.applications.labgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.milaro.applications.labgui.device.LabGUIDevice;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.gui.impl.DefaultControlComponent;
import de.milaro.core.gui.impl.DefaultRepresentationComponent;
import de.milaro.core.gui.impl.SimpleControlComponent;
import de.milaro.core.gui.informationprovider.ComponentFinderDeviceInformationProvider;
import de.milaro.core.gui.interfaces.DeviceControlComponent;
import de.milaro.core.infrastructure.DistributedInfrastructure;
import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.pojop.server.Server;
import de.milaro.devices.eib.devices.Lamp;
import de.milaro.meta.fakelab.SimpleLamp;

import java.awt.Component;
import java.awt.Container;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * LabGUI over the discovery infrastructure (loopback) finding a SimpleLamp that is published on a
 * socket, as LabGUI.main does it.
 */
public class LabGUITest {

	/**
	 * These are fields so tearDown can clean up after a failure partway through. Any that the test
	 * never reached stays null, and tearDown checks for that.
	 */
	private DistributedInfrastructure infrastructure;
	private Server server;
	private PublishedDeviceDescription description;

	@After
	public void tearDown() {
		if (server != null) {
			server.stopAllClients();
			server.stopListening();
		}
		if (infrastructure != null) {
			try {
				// the singleton keeps its devices for the next start in this JVM
				infrastructure.removeDevice(description);
			} catch (Exception e) {
				// not running or not added
			}
			infrastructure.stop();
		}
	}

	/**
	 * Depth-first search that checks each child before descending into it. Returns the first
	 * component of the class found in child order, or null if there is none.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container c, Class<T> clazz) {
		for (Component child : c.getComponents()) {
			if (clazz.isInstance(child)) {
				return (T) child;
			}
			if (child instanceof Container) {
				T t = find((Container) child, clazz);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Posts an empty task and waits for it, so every event already queued on the Swing thread has
	 * run. The polling loops call this so GUI updates land before the table is read.
	 */
	private static void flushEventQueue() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Test(timeout = 60000)
	public void labGUIFindsSocketDeviceAndSwitchesControlComponent() throws Exception {
		InetAddress lo = DistributedInfrastructure.getLoopbackAddress();
		infrastructure = DistributedInfrastructure.createInstance(lo, false);
		try {
			infrastructure.start(lo);
		} catch (InfrastructureException e) {
			// already running
		}

		SimpleLamp lamp = new SimpleLamp();
		PropertyMap properties = new PropertyMap();
		Map<String, Position> position = new HashMap<String, Position>();
		position.put("Lab", new Position(1, 2, 0));
		properties.put("position", Tree.fromObject(position));
		// Port 23240 must match the port in the description below, which is what the
		// infrastructure announces to LabGUI.
		server = new NetworkPublisher(lamp, "labguiLamp", properties).publish(NetworkPublisher.ServerType.Socket, 23240);
		description = new PublishedDeviceDescription("labguiLamp",
				ClassDescriptorCache.getClassDescriptor(SimpleLamp.class), "test", "Socket", lo, 23240, properties);
		infrastructure.addDevice(description);

		final LabGUI gui = new LabGUI(infrastructure,
				new ComponentFinderDeviceInformationProvider(ComponentFinderDeviceInformationProvider.SearchType.None), false);
		JTable table = find(gui, JTable.class);

		LabGUIDevice<?> device = null;
		// Waits until every part LabGUI fills in asynchronously is present: the row,
		// initialisation, a device instance, a control component and a Lab representation
		// component. The 60 s test timeout bounds this loop.
		while (device == null || !device.isInitialized() || device.getCurUsedDeviceInstance() == null
				|| device.getCurUsedControlComponent() == null
				|| device.getLocations().get("Lab") == null
				|| device.getLocations().get("Lab").getCurUsedRepresentationComponent() == null) {
			Thread.sleep(100);
			flushEventQueue();
			// Scans every row each round, since the lamp's row index is not fixed.
			for (int row = 0; row < table.getModel().getRowCount(); row++) {
				LabGUIDevice<?> d = (LabGUIDevice<?>) table.getModel().getValueAt(row, 0);
				if ("labguiLamp".equals(d.getID())) {
					device = d;
				}
			}
		}
		assertTrue(device.isInitialized());
		// The instance's text begins with the server type, showing the GUI reached the lamp over
		// the socket.
		assertTrue(device.getCurUsedDeviceInstance().toString().startsWith("Socket - "));
		assertTrue(device.getCurUsedControlComponent() instanceof DefaultControlComponent
				|| device.getCurUsedControlComponent() instanceof SimpleControlComponent);
		assertTrue(device.getLocations().get("Lab").getCurUsedRepresentationComponent() instanceof DefaultRepresentationComponent);
		assertEquals(new Position(1, 2, 0), device.getLocations().get("Lab").getPosition());
		JTabbedPane tabs = find(gui, JTabbedPane.class);
		// The Lab location is expected as the second tab, at index 1.
		assertEquals("Lab", tabs.getTitleAt(1));

		// calls go through the socket client to the published lamp
		((Lamp) device.getDevice()).setPowerStatus(true);
		assertTrue(lamp.getPowerStatus());

		// choosing another control component in the table shows it on the right
		final LabGUIDevice<?> selected = device;
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				gui.setSelectedDevice(selected);
			}
		});
		final JScrollPane controlPane = find((Container) find(gui, JSplitPane.class).getRightComponent(), JScrollPane.class);
		// The right side of the split pane shows the current control panel as the view of a scroll
		// pane.
		assertSame(device.getCurUsedControlComponent().getControlPanel(), controlPane.getViewport().getView());

		DeviceControlComponent<?> other = null;
		// Picks a control component other than the current one; if there are several, the last one
		// in the list wins.
		for (DeviceControlComponent<?> c : device.getControlComponents()) {
			if (c != device.getCurUsedControlComponent()) {
				other = c;
			}
		}
		assertNotNull(other);
		final DeviceControlComponent<?> chosen = other;
		// Converts the selected view row to its model row, since sorting may reorder rows. Column
		// 2 of the model takes the control component choice.
		final int row = table.convertRowIndexToModel(table.getSelectedRow());
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				find(gui, JTable.class).getModel().setValueAt(chosen, row, 2);
			}
		});
		// A further flush lets events posted as a result of setValueAt run before the viewport is
		// checked.
		flushEventQueue();
		assertSame(chosen.getControlPanel(), controlPane.getViewport().getView());

		// reset drops the devices and finds them again
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// Clicks every button in the whole GUI whose text is exactly reset.
				for (JButton b : findAll(gui, JButton.class)) {
					if ("reset".equals(b.getText())) {
						b.doClick();
					}
				}
			}
		});
		LabGUIDevice<?> again = null;
		// Waits for a new device object: the old one must be gone, exactly one row must be
		// present, and its control component must be chosen.
		while (again == null || again == device || again.getCurUsedControlComponent() == null) {
			Thread.sleep(100);
			flushEventQueue();
			again = table.getModel().getRowCount() == 1 ? (LabGUIDevice<?>) table.getModel().getValueAt(0, 0) : null;
		}
		assertEquals("labguiLamp", again.getID());
	}

	/**
	 * Collects every match depth-first, unlike find, which stops at the first. A matching
	 * container is still searched inside.
	 */
	private static java.util.List<JButton> findAll(Container c, Class<JButton> clazz) {
		java.util.List<JButton> result = new java.util.ArrayList<JButton>();
		for (Component child : c.getComponents()) {
			if (clazz.isInstance(child)) {
				result.add(clazz.cast(child));
			}
			if (child instanceof Container) {
				result.addAll(findAll((Container) child, clazz));
			}
		}
		return result;
	}
}
