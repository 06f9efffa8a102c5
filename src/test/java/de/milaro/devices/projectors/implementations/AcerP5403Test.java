package de.milaro.devices.projectors.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * AcerP5403 against the Acer P5403 stand-in projector.
 */
public class AcerP5403Test {

	private static final int PORT = 23340;

	/**
	 * Polls the condition every 50 ms for up to 10 s and fails with the given message if it never
	 * holds.
	 */
	private static void await(String what, java.util.function.BooleanSupplier condition) {
		assertTrue(what, StandInProcess.waitFor(condition, 10000));
	}

	@Test
	public void setsAndPollsTheProjector() throws Exception {
		try (StandInProcess standIn = new StandInProcess("StandInAcerP5403Projector", PORT).awaitLine("listening")) {
			AcerP5403 projector = new AcerP5403("127.0.0.1", PORT, 3, 200, 300);
			List<ProjectorEvent> events = new CopyOnWriteArrayList<ProjectorEvent>();
			// The copy-on-write list lets the assertions stream over the events while
			// notifications may still be adding to it.
			projector.addObserver((sender, event, filter) -> events.add(event));
			try {
				projector.waitForInitialization();
				await("standby", () -> "off".equals(projector.getPower()));
				// the projector refuses commands while its lamp is off
				try {
					projector.setInput("hdmi");
					// Reached only if setInput returned normally, which the test treats as a
					// failure.
					throw new AssertionError("*001 accepted");
				} catch (Projector.ProjectorException e) {
					assertTrue(new String(e.getByteAnswer()).startsWith("*001"));
				}

				projector.setPower("on");
				standIn.awaitLine("power=on");
				// the driver polls again only 15 s after power on
				assertTrue("power on", StandInProcess.waitFor(() -> "on".equals(projector.getPower())
						&& events.stream().anyMatch(e -> "on".equals(e.getPower())), 25000));
				assertTrue(Arrays.toString(projector.getApplicableFunctions()).contains("resync"));

				projector.setInput("hdmi");
				projector.setAspect("16:9");
				projector.setMute("on");
				projector.resync();
				// awaitLine searches every line printed so far, so this chain proves all four
				// commands arrived but not their order.
				standIn.awaitLine("input=hdmi").awaitLine("aspect=16:9").awaitLine("mute=on").awaitLine("resync");
				assertEquals("hdmi", projector.getInput());

				projector.setPower("off");
				// Straight after the off command the driver reports the transitional value
				// "on2off"; only a later poll turns it into "off".
				assertEquals("on2off", projector.getPower());
				await("power off", () -> "off".equals(projector.getPower()));
			} finally {
				projector.quit();
			}
		}
	}
}
