package de.milaro.devices.projectors.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.devices.projectors.ProjectorEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * CanonXEED_SX80 and its main program against the Canon stand-in projector.
 */
public class CanonXEED_SX80Test {

	private static final int PORT = 23310;

	private static void await(String what, java.util.function.BooleanSupplier condition) {
		assertTrue(what, StandInProcess.waitFor(condition, 10000));
	}

	@Test
	public void setsAndPollsTheProjector() throws Exception {
		try (StandInProcess standIn = new StandInProcess("StandInCanonProjector", PORT).awaitLine("listening")) {
			CanonXEED_SX80 projector = new CanonXEED_SX80("127.0.0.1", PORT, 3, 200, 300);
			List<ProjectorEvent> events = new CopyOnWriteArrayList<ProjectorEvent>();
			projector.addObserver((sender, event, filter) -> events.add(event));
			try {
				projector.waitForInitialization();
				await("standby", () -> "off".equals(projector.getPower()));
				// In standby, "on" is the only power value offered.
				assertEquals(Arrays.asList("on"), Arrays.asList(projector.getPowers()));

				projector.setPower("on");
				// A non-null image mode shows that a poll after power-on has completed, not just
				// that the power flag changed.
				await("power on", () -> "on".equals(projector.getPower()) && projector.getImageMode() != null);
				await("event", () -> events.stream().anyMatch(e -> "on".equals(e.getPower())));
				assertTrue(Arrays.asList(projector.getInputs()).contains("hdmi"));

				projector.setInput("hdmi");
				projector.setMute("on");
				projector.setAspect("16:9");
				projector.setBrightness(5);
				projector.setContrast(-3);
				projector.setSharpness(2);
				projector.setLampMode("silent");
				projector.setImageMode("movie");
				// Integer.valueOf(...).equals(...) stays false while a getter still returns null,
				// so the wait simply continues until every value has been polled back.
				await("settings polled", () -> "hdmi".equals(projector.getInput()) && "on".equals(projector.getMute())
						&& "16:9".equals(projector.getAspect()) && Integer.valueOf(5).equals(projector.getBrightness())
						&& Integer.valueOf(-3).equals(projector.getContrast()) && Integer.valueOf(2).equals(projector.getSharpness())
						&& "silent".equals(projector.getLampMode()) && "movie".equals(projector.getImageMode()));
				assertTrue(Arrays.toString(projector.getApplicableFunctions()).contains("setLampMode"));

				projector.setPower("off");
				// After power off the driver clears polled settings, so the input returning to
				// null marks the end of the change.
				await("power off", () -> "off".equals(projector.getPower()) && projector.getInput() == null);
			} finally {
				projector.quit();
			}
		}
	}

	@Test
	public void mainPrintsEventsAndPowerState() throws Exception {
		// the main program names projector-host.example:7001; a hosts file points the name here
		File hosts = File.createTempFile("hosts", ".txt");
		hosts.deleteOnExit();
		Files.write(hosts.toPath(), "127.0.0.1 projector-host.example\n".getBytes());
		// Port 7001 is fixed because the main program names it; the second StandInProcess starts
		// main with the test's own classpath.
		try (StandInProcess standIn = new StandInProcess("StandInCanonProjector", 7001).awaitLine("listening");
				StandInProcess main = new StandInProcess(Arrays.asList("-Djdk.net.hosts.file=" + hosts.getAbsolutePath(),
						"-cp", System.getProperty("java.class.path"), CanonXEED_SX80.class.getName()))) {
			// Both lines are searched among all output so far, so their order is not checked.
			main.awaitLine("INIT").awaitLine("ProjectorEvent");
			// lines.contains needs a line that is exactly "off".
			assertTrue(main.lines.toString(), StandInProcess.waitFor(() -> main.lines.contains("off"), 10000));
			// Writes a newline to main's standard input before try-with-resources destroys both
			// processes.
			main.writeToStdin("\n");
		}
	}
}
