package de.milaro.devices.projectors.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.gbi.GoalType;
import de.milaro.core.gui.device.StaticDevice;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.gbi.ProjectorGBI;
import de.milaro.devices.projectors.implementations.GenericNECProjector;
import de.milaro.devices.projectors.implementations.NEC_LT245;
import de.milaro.devices.projectors.implementations.StandInProcess;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.handler.ObjectHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The projector control and representation components and ProjectorGBI (through the gbi
 * command) on an NEC_LT245 against the NEC stand-in projector.
 */
public class ProjectorGUIAndGBITest {

	private static final int PORT = 23303;
	private static StandInProcess standIn;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandInProcess("StandInNECProjector", PORT).awaitLine("listening");
	}

	@AfterClass
	public static void stop() {
		standIn.close();
	}

	/**
	 * Fails with the given text as the message once the deadline has passed.
	 */
	private static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static <T extends Component> T find(Container in, Class<T> type, Predicate<T> match) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && match.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, match);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * An empty task run by invokeAndWait returns only after the tasks queued before it.
	 */
	private static void flush() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	/**
	 * Reads the table's model, so view sorting does not matter. Column 0 is matched against the
	 * state and column 1 is returned, or null when no row matches.
	 */
	private static Object tableValue(JTable table, String state) {
		for (int row = 0; row < table.getModel().getRowCount(); row++)
			if (state.equals(table.getModel().getValueAt(row, 0)))
				return table.getModel().getValueAt(row, 1);
		return null;
	}

	@Test
	public void controlAndRepresentationComponents() throws Exception {
		NEC_LT245 projector = new NEC_LT245("127.0.0.1", PORT, 3, 200, 300);
		try {
			projector.waitForInitialization();
			await("standby", () -> "off".equals(projector.getPower()), 10000);
			ProjectorControlComponent control = new ProjectorControlComponent();
			control.initialize(new StaticDevice<Projector>(projector, "nec"), getClass().getClassLoader());
			// The test sends the connected status itself instead of waiting for one.
			control.notify(null, new ConnectionStatusEvent(true), null);
			flush();
			JTabbedPane tabs = find(control, JTabbedPane.class, t -> true);
			assertEquals("Basic", tabs.getTitleAt(0));
			assertEquals("Extended", tabs.getTitleAt(1));
			Container basic = (Container) tabs.getComponentAt(0);
			Container extended = (Container) tabs.getComponentAt(1);

			// Basic tab: power button, mute radio button, input combo box
			JButton on = find(basic, JButton.class, b -> "On".equals(b.getText()));
			SwingUtilities.invokeAndWait(on::doClick);
			// Brightness is also awaited, as a sign that the state was read after power on.
			await("power on", () -> "on".equals(projector.getPower()) && projector.getBrightness() != null, 10000);
			// Searching by type tells the mute radio button apart from the power button, which is
			// also labelled "On".
			JRadioButton muteOn = find(basic, JRadioButton.class, b -> "On".equals(b.getText()));
			await("mute enabled", muteOn::isEnabled, 10000);
			SwingUtilities.invokeAndWait(muteOn::doClick);
			// The input combo is the enabled one with more than one entry and "rgb" first.
			Predicate<JComboBox> inputCombo = c -> c.isEnabled() && c.getModel().getSize() > 1 && "rgb".equals(c.getModel().getElementAt(0));
			await("inputs offered", () -> find(basic, JComboBox.class, inputCombo) != null, 10000);
			@SuppressWarnings("unchecked")
			JComboBox<Object> inputs = find(basic, JComboBox.class, inputCombo);
			// Besides setting the model's selection, each action listener is called by hand with
			// modifiers 0x10, so the event looks made by mouse.
			SwingUtilities.invokeAndWait(() -> {
				inputs.getModel().setSelectedItem("video");
				// a selection made with mouse button 1
				for (ActionListener l : inputs.getActionListeners())
					l.actionPerformed(new ActionEvent(inputs, ActionEvent.ACTION_PERFORMED, "comboBoxChanged", 0x10));
			});
			// The message is built once, before the wait begins.
			await("mute and input " + projector.getMute() + " " + projector.getInput(), () -> "on".equals(projector.getMute()) && "video".equals(projector.getInput()), 10000);

			// Extended tab: the state table and a double click on an applicable function
			JTable states = find(extended, JTable.class, t -> true);
			await("state table", () -> "LT245".equals(tableValue(states, "ModelName")), 10000);
			@SuppressWarnings("unchecked")
			JList<Object> functions = find(extended, JList.class, l -> true);
			int index = -1;
			// The last entry matching "(setFreeze true)" is kept; the assertion message below
			// shows the list size.
			for (int i = 0; i < functions.getModel().getSize(); i++)
				if (String.valueOf(functions.getModel().getElementAt(i)).matches("\\(setFreeze\\s+true\\)"))
					index = i;
			assertTrue(String.valueOf(functions.getModel().getSize()), index >= 0);
			final int freezeIndex = index;
			SwingUtilities.invokeAndWait(() -> {
				functions.setSelectedIndex(freezeIndex);
				// Click count 2 makes this a double click on the selected entry.
				functions.dispatchEvent(new MouseEvent(functions, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 2,
						false, MouseEvent.BUTTON1));
			});
			await("freeze", () -> Boolean.TRUE.equals(projector.getFreeze()), 10000);

			// the representation component draws the placeholder picture of the power state
			ProjectorRepresentationComponent representation = new ProjectorRepresentationComponent();
			representation.initialize(new StaticDevice<Projector>(projector, "nec"), getClass().getClassLoader());
			representation.notify(null, new ConnectionStatusEvent(true), null);
			representation.setSize(100, 100);
			assertNotNull(ProjectorRepresentationComponent.class.getResource("ProjectorON.gif"));
			BufferedImage shot = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(() -> representation.paint(shot.getGraphics()));
			// Scans every pixel for the gold colour 0xffd700 of the placeholder picture.
			boolean gold = false;
			for (int x = 0; x < 100; x++)
				for (int y = 0; y < 100; y++)
					gold |= (shot.getRGB(x, y) & 0xffffff) == 0xffd700;
			assertTrue("ProjectorON.gif drawn", gold);
		} finally {
			projector.quit();
		}
	}

	@Test
	public void goalsThroughTheGbiCommand() throws Exception {
		// Two option lines: the first creates the projector under the id necgbi, the second wraps
		// it in a ProjectorGBI. Both are then looked up in ObjectHandler.idmap, the gbi under
		// @necgbi_GBI.
		GenericPublisher.parseOptions("object necgbi \"($java-object (" + NEC_LT245.class.getName() + " \\\"127.0.0.1\\\" " + PORT
				+ " 3 200 300))\"\n" + "gbi \"($java-object (" + ProjectorGBI.class.getName() + " @necgbi))\" -1");
		GenericNECProjector projector = (GenericNECProjector) ObjectHandler.idmap.get("@necgbi");
		ProjectorGBI gbi = (ProjectorGBI) ObjectHandler.idmap.get("@necgbi_GBI");
		try {
			projector.waitForInitialization();
			await("known power", () -> projector.getPower() != null, 10000);
			// An INPUT goal for component1 at priority 1 is expected to switch power on, set the
			// input and leave mute off.
			gbi.addGoal(GoalType.AMAINTAIN, new InnerNode(new LeafNode("INPUT"), Tree.fromObject("component1")), 1, -1);
			await("input goal", () -> "on".equals(projector.getPower()) && "component1".equals(projector.getInput())
					&& "off".equals(projector.getMute()), 20000);
			// POWER_OFF at the higher priority 2 must win over the input goal.
			gbi.addGoal(GoalType.AMAINTAIN, new InnerNode(new LeafNode("POWER_OFF")), 2, -1);
			await("power off goal", () -> "off".equals(projector.getPower()), 20000);
			gbi.dropAllGoals();
		} finally {
			projector.quit();
		}
	}
}
