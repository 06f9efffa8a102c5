/*
 * Builds each EIB device on its own gateway to a process on port 23504, then attaches the device's
 * control component and, for some devices, a representation component, without putting them in any
 * window. The devices are driven by clicking buttons on the event thread or by having the process
 * send bus values. Results are checked by polling the device state, the text of a component's
 * first JTextField, or whether an offscreen painting of the component contains a given RGB colour.
 */
package de.milaro.devices.eib;

import static org.junit.Assert.assertTrue;

import de.milaro.core.gui.device.StaticDevice;
import de.milaro.core.gui.impl.AbstractGUIComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.devices.eib.devices.LampImpl;
import de.milaro.devices.eib.devices.MotionSensorImpl;
import de.milaro.devices.eib.devices.PowerSocketImpl;
import de.milaro.devices.eib.devices.ScreenImpl;
import de.milaro.devices.eib.devices.SwitchImpl;
import de.milaro.devices.eib.devices.TemperatureSensorImpl;
import de.milaro.devices.eib.devices.WindowSensorImpl;
import de.milaro.devices.eib.devices.gui.LampControlComponent;
import de.milaro.devices.eib.devices.gui.LampRepresentationComponent;
import de.milaro.devices.eib.devices.gui.MotionSensorControlComponent;
import de.milaro.devices.eib.devices.gui.PowerSocketControlComponent;
import de.milaro.devices.eib.devices.gui.PowerSocketRepresentationComponent;
import de.milaro.devices.eib.devices.gui.ScreenRepresentationComponent;
import de.milaro.devices.eib.devices.gui.SwitchControlComponent;
import de.milaro.devices.eib.devices.gui.SwitchRepresentationComponent;
import de.milaro.devices.eib.devices.gui.TemperatureSensorControlComponent;
import de.milaro.devices.eib.devices.gui.WindowSensorControlComponent;
import de.milaro.devices.eib.gateway.EIBGateway;
import de.milaro.devices.projectors.implementations.StandInProcess;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The control and representation components of the EIB devices, set up as GenericPublisher's
 * control/representation commands do, against the stand-in gateway.
 */
public class EIBGUITest {
	/**
	 * Started once for the class with a start value for every address the test uses, and closed
	 * after the class.
	 */
	private static StandInProcess standIn;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandInProcess("stubs/EIBGatewayStandIn.java", "23504", "copy:1/0/0:1/0/1", "value:1/0/1:0", "value:1/0/3:00", "copy:2/0/0:2/0/1",
				"value:2/0/1:0", "value:2/0/2:00", "value:3/0/2:01", "value:5/0/0:0", "value:5/0/1:0", "value:5/0/2:0c33")
				.awaitLine("listening");
	}

	@AfterClass
	public static void stop() {
		standIn.close();
	}

	/**
	 * Initializes the component with a StaticDevice named eib and the test's class loader, then
	 * sends a connected ConnectionStatusEvent; the 100 by 100 size matches the image that shows()
	 * paints into.
	 */
	private static <D> AbstractGUIComponent<D> show(AbstractGUIComponent<D> component, D device) {
		component.initialize(new StaticDevice<D>(device, "eib"), EIBGUITest.class.getClassLoader());
		component.notify(null, new ConnectionStatusEvent(true), null);
		component.setSize(100, 100);
		return component;
	}

	/**
	 * Polls every 50 ms for up to 10000 ms and fails with the given name; the condition's
	 * exceptions are not caught, so callers that paint catch them and return false.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(what);
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first search in component order; with a null text the first component of the type
	 * wins, otherwise only a JButton with exactly that label matches.
	 */
	private static <T extends Component> T find(Container in, Class<T> type, String text) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && (text == null || (c instanceof JButton && text.equals(((JButton) c).getText()))))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void click(Container in, String button) throws Exception {
		JButton b = find(in, JButton.class, button);
		// find must have located the button, since a null b makes the method reference throw
		// NullPointerException; invokeAndWait returns only after the click's listeners ran on the
		// event thread.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** whether the painted component shows the colour (of its placeholder image) */
	private static boolean shows(Component c, int rgb) throws Exception {
		// Paints on the event thread into a fresh image and scans every pixel; masking with
		// 0xffffff drops the top byte that getRGB returns, so rgb is compared in the form
		// 0xRRGGBB.
		BufferedImage shot = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> c.paint(shot.getGraphics()));
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				if ((shot.getRGB(x, y) & 0xffffff) == rgb)
					return true;
		return false;
	}

	@Test(timeout = 60000)
	public void componentsShowAndDriveTheDevices() throws Exception {
		EIBGateway gw = new EIBGateway("127.0.0.1", 23504);
		// A gap of 0 removes the pause between commands on this test's own gateway.
		gw.setMinTimeBetweenCommands(0);
		LampImpl lamp = new LampImpl("1/0/0", "1/0/1", "1/0/2", "1/0/3", "1/0/4", true, gw);
		Container lampControl = show(new LampControlComponent(), lamp);
		Component lampPicture = show(new LampRepresentationComponent(), lamp);
		click(lampControl, "on");
		await("lamp on", lamp::getPowerStatus);
		// Painting can throw, so the lambda turns any exception into false and await keeps
		// polling.
		await("LightOn.gif", () -> { try { return shows(lampPicture, 0xffff00); } catch (Exception e) { return false; } });

		PowerSocketImpl socket = new PowerSocketImpl("2/0/0", "2/0/1", "2/0/2", true, gw);
		Container socketControl = show(new PowerSocketControlComponent(), socket);
		Component socketPicture = show(new PowerSocketRepresentationComponent(), socket);
		// find compares the label with equals, so this string must match the button text exactly.
		click(socketControl, "an");
		standIn.writeToStdin("send 2/0/2 01f4\n");
		// The field must show both the on state from the click and the 500 milliamperes from the
		// value 01f4.
		await("socket status", () -> "active (500 milliamperes)".equals(find(socketControl, JTextField.class, null).getText()));
		// Checked once, right after the status text appeared, not polled.
		assertTrue("no red face when on", !shows(socketPicture, 0xff0000));

		ScreenImpl screen = new ScreenImpl(Arrays.asList("3/0/0"), Arrays.asList("3/0/1"), "3/0/2", true, gw);
		Component screenPicture = show(new ScreenRepresentationComponent(), screen);
		standIn.writeToStdin("send 3/0/2 ff\n");
		await("VDDown.gif", () -> { try { return shows(screenPicture, 0x000000); } catch (Exception e) { return false; } });

		SwitchImpl sw = new SwitchImpl("4/0/0", true, gw);
		Container switchControl = show(new SwitchControlComponent(), sw);
		Component switchPicture = show(new SwitchRepresentationComponent(), sw);
		click(switchControl, "On");
		await("SwitchOn.png", () -> { try { return shows(switchPicture, 0x00a000); } catch (Exception e) { return false; } });

		Container motion = show(new MotionSensorControlComponent(), new MotionSensorImpl("5/0/0", true, gw));
		Container window = show(new WindowSensorControlComponent(), new WindowSensorImpl("5/0/1", true, gw));
		Container temperature = show(new TemperatureSensorControlComponent(), new TemperatureSensorImpl("5/0/2", true, gw));
		// All three values are sent before any wait, and each await then checks only its own
		// sensor's field.
		standIn.writeToStdin("send 5/0/0 01\n");
		standIn.writeToStdin("send 5/0/1 01\n");
		standIn.writeToStdin("send 5/0/2 879c\n");
		await("motion", () -> "ja".equals(find(motion, JTextField.class, null).getText()));
		await("window", () -> "offen".equals(find(window, JTextField.class, null).getText()));
		// The field must show the value 879c as the text -1.0, the same value that
		// temperatureSensor expects.
		await("temperature", () -> "-1.0".equals(find(temperature, JTextField.class, null).getText()));
	}
}
