package de.milaro.devices.projectors.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * NEC_LT245 (GenericNECProjector) against the NEC stand-in projector.
 */
public class GenericNECProjectorTest {

	private static final int PORT = 23301;

	/**
	 * JUnit makes a new instance for each test, so these fields and the event list start fresh
	 * every time.
	 */
	private StandInProcess standIn;
	private NEC_LT245 projector;
	private final List<ProjectorEvent> events = new CopyOnWriteArrayList<ProjectorEvent>();

	@Before
	public void setUp() throws Exception {
		standIn = new StandInProcess("StandInNECProjector", PORT).awaitLine("listening");
		projector = new NEC_LT245("127.0.0.1", PORT, 3, 200, 300);
		// Events are recorded from the start so the power-on event can be found later.
		projector.addObserver((sender, event, filter) -> events.add(event));
		// Returns only once the driver is initialized, so every test starts with a connected
		// projector.
		projector.waitForInitialization();
	}

	@After
	public void tearDown() {
		projector.quit();
		standIn.close();
	}

	private static void await(String what, java.util.function.BooleanSupplier condition) {
		assertTrue(what, StandInProcess.waitFor(condition, 10000));
	}

	@Test
	public void setsAndPollsTheProjector() throws Exception {
		// standby: read-only information is polled, only power on is offered
		await("standby polled", () -> "off".equals(projector.getPower()) && "LT245".equals(projector.getModelName()));
		assertEquals("idle", projector.getStatusOfOperation());
		assertEquals("Lab projector", projector.getProjectorName());
		// The lamp hours are compared with a tolerance of 0.01.
		assertEquals(1234.0, projector.getLampHours(), 0.01);
		assertEquals(Byte.valueOf((byte) 39), projector.getLampRemainingAmount());
		assertEquals(Arrays.asList("on"), Arrays.asList(projector.getPowers()));
		// In standby, no mute values are offered at all.
		assertEquals(0, projector.getMutes().length);

		projector.setPower("on");
		await("power on", () -> "on".equals(projector.getPower()) && Integer.valueOf(50).equals(projector.getBrightness()));
		// The event must name "Power" among its changed properties and carry the new value "on".
		await("event", () -> events.stream().anyMatch(e -> Arrays.asList(e.getChangedStateProperties()).contains("Power")
				&& "on".equals(e.getPower())));
		assertEquals("power on", projector.getStatusOfOperation());
		assertEquals("4:3", projector.getAspect());
		assertEquals("PAL", projector.getIndicationType());
		assertEquals("48.36 kHz", projector.getHorizontalFrequency());
		assertEquals("Cross Hatch", projector.getTestPatternName());
		assertTrue(Arrays.asList(projector.getMutes()).containsAll(Arrays.asList("on", "off")));
		assertTrue(Arrays.toString(projector.getApplicableFunctions()).contains("setFreeze"));

		projector.setMute("on");
		projector.setInput("rgb2");
		projector.setAspect("16:9");
		projector.setBrightness(70);
		projector.setVolume(33);
		// Settings given by name are read back as numbers: "Vertical Detail 2" as 2, "Clamp Timing
		// Mode 3" as short 3, and "delay 3" as short 2.
		projector.setVerticalDetail("Vertical Detail 2");
		projector.setClampTiming("Clamp Timing Mode 3");
		projector.setVDDelayOffset("delay 3");
		projector.setFreeze(true);
		projector.setIsLampEco(true);
		projector.setOnScreenMute(true);
		await("settings polled", () -> "on".equals(projector.getMute()) && "rgb2".equals(projector.getInput())
				&& "16:9".equals(projector.getAspect()) && Integer.valueOf(70).equals(projector.getBrightness())
				&& Integer.valueOf(33).equals(projector.getVolume())
				&& Integer.valueOf(2).equals(projector.getVerticalDetail())
				&& Short.valueOf((short) 3).equals(projector.getClampTiming())
				&& Short.valueOf((short) 2).equals(projector.getVDDelayOffset())
				&& Boolean.TRUE.equals(projector.getFreeze()) && Boolean.TRUE.equals(projector.getIsLampEco())
				&& Boolean.TRUE.equals(projector.getOnScreenMute()));

		// frames without a polled state: checked on the stand-in
		projector.setSendKeycode("MENU");
		projector.setOrientation("Ceiling Front");
		projector.setPowerManagement("0:10");
		projector.setFactoryDefault("Current signal");
		standIn.awaitLine("key=6").awaitLine("commonSet a=3").awaitLine("commonSet 17=2").awaitLine("factoryDefault=1");

		projector.setPower("off");
		// After power off the projector reports that it is cooling.
		await("power off", () -> "off".equals(projector.getPower()) && Boolean.TRUE.equals(projector.getCooling()));
	}

	@Test
	public void rejectedCommandsRaiseProjectorException() throws Exception {
		await("standby polled", () -> "off".equals(projector.getPower()));
		// the projector answers an adjustment in standby with an error frame
		try {
			projector.setBrightness(10);
			fail("error reply accepted");
		} catch (Projector.ProjectorException e) {
			// The exception carries the answer frame; its first byte is checked.
			assertEquals((byte) 0xA3, e.getByteAnswer()[0]);
		}
		// unknown values are refused before anything is sent
		try {
			projector.setInput("hdmi");
			fail("unknown input accepted");
		} catch (Projector.ProjectorException e) {
			// A null byte message shows that no frame was built for the refused value.
			assertEquals(null, e.getByteMessage());
		}
	}
}
