/*
 * Drives the GenericPublisher console window through typed commands and synthetic mouse events,
 * then reads Swing state back on the event thread. The class setup runs once: it skips every test
 * on a headless JVM, then opens the gui with two label panels, Alpha and Beta. Each test flushes
 * the event queue before it looks up components, so the window and any command effects exist by
 * then. Components are found by walking the console window's component tree with findAll.
 */
package de.milaro.utilities.genericPublisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.milaro.core.gui.impl.ControlComponentsTest.findAll;

import de.milaro.utilities.consoleWrapper.ConsoleWrapper;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console window (gui) as its commands and the mouse drive it. Needs a display (e.g.
 * xvfb-run); skipped when headless.
 */
public class GenericPublisherGUITest {
	@BeforeClass
	public static void gui() throws java.lang.Exception {
		// Assume rather than assert, so a run without a display reports the tests as skipped
		// instead of failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		GenericPublisher.parseOptions("gui\n"
				+ "panel Alpha \"($java-object (javax.swing.JLabel \\\"alpha\\\"))\"\n"
				+ "panel Beta \"($java-object (javax.swing.JLabel \\\"beta\\\"))\"");
	}

	/** the commands hand their work to the event thread; this waits until it has run */
	private static void eventsDone() throws java.lang.Exception {
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * The event carries button 1 both as the held modifier and as the button, with click count 1,
	 * and targets the centre of the given tab's bounds.
	 */
	private static void mouse(JTabbedPane tabs, int id, Rectangle at) {
		tabs.dispatchEvent(new MouseEvent(tabs, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
				at.x + at.width / 2, at.y + at.height / 2, 1, false, MouseEvent.BUTTON1));
	}

	@Test(timeout = 30000)
	public void undockTabAfterADragUndocksTheTabAtThatIndex() throws java.lang.Exception {
		eventsDone();
		// Taking element 0 relies on the first tabbed pane found in the console window being the
		// one that holds Alpha and Beta.
		final JTabbedPane tabs = findAll(ConsoleWrapper.getInstance(), JTabbedPane.class, new ArrayList<JTabbedPane>()).get(0);
		// drag "Beta" onto "Alpha": Console, Beta, Alpha
		SwingUtilities.invokeAndWait(() -> {
			// Press on index 2 (Beta) and release over index 1 (Alpha) inside one invokeAndWait,
			// so both events run in order on the event thread.
			mouse(tabs, MouseEvent.MOUSE_PRESSED, tabs.getBoundsAt(2));
			mouse(tabs, MouseEvent.MOUSE_RELEASED, tabs.getBoundsAt(1));
		});
		
		// Index 1 means Beta only in the order after the drag; if the command used the order
		// before it, Alpha would be undocked and both assertions below would fail.
		GenericPublisher.parseOptions("undockTab 1");
		eventsDone();
		
		List<String> undocked = new ArrayList<String>();
		// Only showing frames other than the console count, so the list names exactly the panels
		// that are undocked now.
		for (Window w : Window.getWindows()) {
			if (w instanceof JFrame && w != ConsoleWrapper.getInstance() && w.isShowing()) {
				undocked.add(((JFrame) w).getTitle());
			}
		}
		assertEquals("[Beta]", undocked.toString());
		// Alpha moves from index 2 to index 1 once Beta leaves the pane.
		assertEquals("Alpha", tabs.getTitleAt(1));
	}

	@Test(timeout = 30000)
	public void guiCapacityMinusOneShowsAllOutput() throws java.lang.Exception {
		GenericPublisher.parseOptions("gui-capacity -1");
		System.out.println("shown without a limit");
		eventsDone();
		
		final String[] text = new String[1];
		// The one-element array carries the text out of the lambda, which cannot assign a local
		// variable.
		SwingUtilities.invokeAndWait(() -> text[0] = findAll(ConsoleWrapper.getInstance(), JTextPane.class, new ArrayList<JTextPane>()).get(0).getText());
		// The pane's whole text is the failure message, so a failed run shows what reached the
		// console.
		assertTrue(text[0], text[0].contains("shown without a limit"));
	}
}
