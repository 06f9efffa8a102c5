package de.milaro.utilities.genericPublisher;

import static org.junit.Assert.assertFalse;

import de.milaro.utilities.consoleWrapper.ConsoleWrapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * quit with the console window (gui) and windows opened from it. A class of its own, because a
 * GenericPublisher shuts down only once per JVM. Needs a display (e.g. xvfb-run); skipped when
 * headless.
 */
public class GenericPublisherGUIQuitTest {
	private static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			if (child instanceof Container && button((Container) child, text) != null) {
				return button((Container) child, text);
			}
		}
		return null;
	}

	@Test(timeout = 30000)
	public void quitClosesUndockedTabsAndSelectThreads() throws java.lang.Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		GenericPublisher.parseOptions("gui\n"
				+ "panel Alpha \"($java-object (javax.swing.JLabel \\\"alpha\\\"))\"\n"
				+ "undockTab 1");
		SwingUtilities.invokeAndWait(() -> button(ConsoleWrapper.getInstance(), "Select Threads").doClick());
		
		GenericPublisher.parseOptions("quit");
		SwingUtilities.invokeAndWait(() -> {});
		
		// a window left on screen keeps the program running
		for (Window w : Window.getWindows()) {
			assertFalse(w.toString(), w.isDisplayable());
		}
	}
}
