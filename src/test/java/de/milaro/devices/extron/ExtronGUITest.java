package de.milaro.devices.extron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import de.milaro.core.gui.device.StaticDevice;
import de.milaro.devices.extron.Extron.PortType;
import de.milaro.devices.extron.gui.ExtronControlComponent;
import de.milaro.devices.extron.gui.ExtronRepresentationComponent;
import de.milaro.devices.projectors.implementations.StandInProcess;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The control and representation components of the Extron on an ExtronMVX_VGA_AImpl against the
 * stand-in switcher (4 x 4).
 */
public class ExtronGUITest {

	private static final int PORT = 23403;
	private static StandInProcess standIn;
	private static ExtronMVX_VGA_AImpl extron;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandInProcess("stubs/ExtronSwitcher.java", Integer.toString(PORT), "4", "4").awaitLine("listening");
		extron = new ExtronMVX_VGA_AImpl("127.0.0.1", PORT);
	}

	@AfterClass
	public static void stop() {
		if (extron != null)
			extron.close();
		if (standIn != null)
			standIn.close();
	}

	/**
	 * The search is depth first, so a match inside an earlier child's subtree wins over a later
	 * sibling. A container that does not match is still searched. Returns null when nothing
	 * matches.
	 */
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
	 * A single click at (1, 1) is dispatched straight to the component, which reaches its mouse
	 * listeners. invokeAndWait returns only after dispatch.
	 */
	private static void click(Component c) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
	}

	@Test
	public void controlComponentTiesFromItsButtons() throws Exception {
		// The rename comes before initialize, so the button for input 2 is labelled "Laptop".
		extron.setInputName(2, "Laptop");
		ExtronControlComponent control = new ExtronControlComponent();
		control.initialize(new StaticDevice<Extron>(extron, "extron"), getClass().getClassLoader());
		// initialize fills the tabs on the event dispatch thread
		SwingUtilities.invokeAndWait(() -> {
		});
		// With a predicate that accepts all, this returns the first tabbed pane found.
		JTabbedPane tabs = find(control, JTabbedPane.class, t -> true);
		// Expects four tabs, with General last at index 3.
		assertEquals(4, tabs.getTabCount());
		assertEquals("General", tabs.getTitleAt(3));
		JLabel firmware = find((Container) tabs.getComponentAt(3), JLabel.class,
				l -> l.getText().startsWith("firmware"));
		assertEquals("firmware verison: 1.00", firmware.getText());

		Container ties = (Container) tabs.getComponentAt(0);
		// The input button is pressed before the output button. Here that ties input 2 to output
		// 3.
		click(find(ties, AbstractButton.class, b -> b.getText().equals("Laptop")));
		click(find(ties, AbstractButton.class, b -> b.getText().equals("Output 3")));
		long end = System.currentTimeMillis() + 5000;
		// Only audio is polled; once it changes, video is expected to be tied as well.
		while (extron.getOutputBind(3, PortType.AUDIO) != 2) {
			if (System.currentTimeMillis() > end)
				fail("output 3 not tied to input 2");
			Thread.sleep(50);
		}
		assertEquals(2, extron.getOutputBind(3, PortType.VIDEO));
	}

	@Test
	public void controlComponentOnTheOtherSwitcher() throws Exception {
		ExtronMVX_VGA_44_48_84_88Impl mvx44 = new ExtronMVX_VGA_44_48_84_88Impl("127.0.0.1", PORT);
		try {
			ExtronControlComponent control = new ExtronControlComponent();
			control.initialize(new StaticDevice<Extron>(mvx44, "mvx44"), getClass().getClassLoader());
			SwingUtilities.invokeAndWait(() -> {
			});
			Container ties = (Container) find(control, JTabbedPane.class, t -> true).getComponentAt(0);
			// this switcher keeps no names: its ports are shown by number
			click(find(ties, AbstractButton.class, b -> b.getText().equals("Input 4")));
			// Same order as above, input first and then output: input 4 to output 1.
			click(find(ties, AbstractButton.class, b -> b.getText().equals("Output 1")));
			long end = System.currentTimeMillis() + 5000;
			while (mvx44.getOutputBind(1, PortType.VIDEO) != 4) {
				if (System.currentTimeMillis() > end)
					fail("output 1 not tied to input 4");
				Thread.sleep(50);
			}
		} finally {
			mvx44.close();
		}
	}

	@Test
	public void presetsThatShareANameStayApart() throws Exception {
		// the stand-in's presets all start with the same name
		Map<Integer, Integer> tie = Collections.singletonMap(4, 3);
		// Both presets are cleared first, so the final check on preset 1 does not depend on
		// earlier runs.
		extron.clearPreset(1);
		extron.clearPreset(3);
		// The map keys are outputs and the values are inputs. Preset 3 ties input 3 to output 4
		// for video and audio.
		extron.savePreset(3, tie, tie);
		// The live tie differs from preset 3, so loading that preset shows up as output 4 changing
		// to input 3.
		extron.bindInputToOutput(1, 4, PortType.VIDEO);
		ExtronControlComponent control = new ExtronControlComponent();
		control.initialize(new StaticDevice<Extron>(extron, "extron"), getClass().getClassLoader());
		SwingUtilities.invokeAndWait(() -> {
		});
		JTabbedPane tabs = find(control, JTabbedPane.class, t -> true);
		Container presets = (Container) tabs.getComponentAt(tabs.indexOfTab("Presets"));
		JComboBox<?> combo = find(presets, JComboBox.class, c -> true);
		// The wait below expects the entry at index 2 to load preset 3.
		SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(2));
		press(presets, "apply Preset");
		long end = System.currentTimeMillis() + 5000;
		while (extron.getOutputBind(4, PortType.VIDEO) != 3) {
			if (System.currentTimeMillis() > end)
				fail("preset 3 not loaded");
			Thread.sleep(50);
		}
		// an edit of the selected preset is saved to it alone
		press(presets, extron.getInputName(1));
		// The input button and then the output button edit the selected preset to tie input 1 to
		// output 2.
		press(presets, extron.getOutputName(2));
		press(presets, "save Preset");
		// Preset tie arrays are indexed by output minus one: [1] is output 2 and [3] is output 4.
		// Preset 1's entry for output 2 stays 0.
		assertEquals(1, extron.getPresetTies(3, PortType.VIDEO)[1]);
		assertEquals(3, extron.getPresetTies(3, PortType.VIDEO)[3]);
		assertEquals(0, extron.getPresetTies(1, PortType.VIDEO)[1]);
	}

	/**
	 * doClick fires the button's action listeners, unlike the raw mouse event in click.
	 */
	private static void press(Container in, String text) throws Exception {
		AbstractButton button = find(in, AbstractButton.class, b -> text.equals(b.getText()));
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** The spinner that stands before the given label in the audio tab. */
	private static JSpinner spinner(ExtronControlComponent control, String label) {
		// Matches the label text exactly.
		JLabel l = find(control, JLabel.class, x -> x.getText().equals(label));
		Container panel = l.getParent();
		// Starts at 1 because the spinner must come before the label. A label at index 0 or a
		// missing one ends in the AssertionError.
		for (int i = 1; i < panel.getComponentCount(); i++)
			if (panel.getComponent(i) == l)
				return (JSpinner) panel.getComponent(i - 1);
		throw new AssertionError(label);
	}

	@Test
	public void gainSpinnersSetTheSwitcherAndFollowIt() throws Exception {
		// more inputs than outputs
		StandInProcess wide = new StandInProcess("stubs/ExtronSwitcher.java", Integer.toString(PORT + 1), "8", "4").awaitLine("listening");
		ExtronMVX_VGA_AImpl extron8x4 = new ExtronMVX_VGA_AImpl("127.0.0.1", PORT + 1);
		try {
			ExtronControlComponent control = new ExtronControlComponent();
			control.initialize(new StaticDevice<Extron>(extron8x4, "extron8x4"), getClass().getClassLoader());
			SwingUtilities.invokeAndWait(() -> {
			});
			JSpinner input8 = spinner(control, "Volume of Input 8");
			// The gain is read back at once with no polling, so setting the spinner is expected to
			// reach the switcher before invokeAndWait returns.
			SwingUtilities.invokeAndWait(() -> input8.setValue(3));
			assertEquals(3, extron8x4.getAudioInputGain(8));
			// a gain changed elsewhere shows in its spinner
			JSpinner input2 = spinner(control, "Volume of Input 2");
			// This time the gain is set through the client, not the spinner, and the spinner is
			// polled until it follows.
			extron8x4.setAudioInputGain(2, 5);
			long end = System.currentTimeMillis() + 5000;
			// Compares with an Integer, so a spinner value of another number type would not match.
			while (!Integer.valueOf(5).equals(input2.getValue())) {
				if (System.currentTimeMillis() > end)
					fail("input 2 spinner shows " + input2.getValue());
				Thread.sleep(50);
			}
		} finally {
			extron8x4.close();
			wide.close();
		}
	}

	@Test
	public void representationComponentShowsTheSwitcherPicture() throws Exception {
		ExtronRepresentationComponent representation = new ExtronRepresentationComponent();
		representation.initialize(new StaticDevice<Extron>(extron, "extron"), getClass().getClassLoader());
		// Without a size the component has no area to paint, as it is not laid out in a window.
		representation.setSize(400, 100);
		BufferedImage shot = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics g = shot.getGraphics();
			representation.paint(g);
			g.dispose();
		});
		// The picture file must be on the class path.
		assertNotNull(getClass().getResource("/de/milaro/devices/extron/gui/Mvx1616vga-lg.png"));
		// the dark face of the placeholder picture, not the panel's light grey
		assertEquals(0x28282d, shot.getRGB(10, 90) & 0xffffff);
	}
}
