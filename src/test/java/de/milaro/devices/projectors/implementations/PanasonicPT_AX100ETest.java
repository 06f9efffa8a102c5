package de.milaro.devices.projectors.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.devices.projectors.ProjectorEvent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * PanasonicPT_AX100E against the Panasonic stand-in projector.
 */
public class PanasonicPT_AX100ETest {

	private static final int PORT = 23330;

	private static void await(String what, java.util.function.BooleanSupplier condition) {
		assertTrue(what, StandInProcess.waitFor(condition, 10000));
	}

	@Test
	public void setsAndPollsTheProjector() throws Exception {
		try (StandInProcess standIn = new StandInProcess("StandInPanasonicProjector", PORT).awaitLine("listening")) {
			PanasonicPT_AX100E projector = new PanasonicPT_AX100E("127.0.0.1", PORT, 3, 200, 300);
			List<ProjectorEvent> events = new CopyOnWriteArrayList<ProjectorEvent>();
			projector.addObserver((sender, event, filter) -> events.add(event));
			try {
				projector.waitForInitialization();
				await("standby", () -> "off".equals(projector.getPower()));
				// In standby, "on" is the only power value offered.
				assertEquals(Arrays.asList("on"), Arrays.asList(projector.getPowers()));

				projector.setPower("on");
				// A polled mute of "off" shows that the first poll after power-on has completed.
				await("power on", () -> "on".equals(projector.getPower()) && "off".equals(projector.getMute()));
				await("event", () -> events.stream().anyMatch(e -> "on".equals(e.getPower())));
				assertTrue(Arrays.toString(projector.getApplicableFunctions()).contains("setPicture"));
				// an extra function runs as the control panel runs it
				Tree dynamic = SExpressionParser.parseUTF8("(setPicture \"dynamic\")");
				// The parsed tree must equal an entry in the driver's function list exactly.
				assertTrue(Arrays.asList(projector.getApplicableFunctions()).contains(dynamic));
				// Calls setPicture with "dynamic" through the class descriptor, as the control
				// panel would.
				SerializerHelper.invokeObjectMethod(projector, ClassDescriptorCache.getClassDescriptor(PanasonicPT_AX100E.class),
						dynamic, getClass().getClassLoader(), null);
				await("picture", () -> "dynamic".equals(projector.getPicture()));

				projector.setMute("on");
				// The mute state must be polled as "on" before the second call, otherwise the
				// driver could not know the toggle is already on.
				await("mute polled", () -> "on".equals(projector.getMute()));
				projector.setMute("on"); // already on: the toggle must not be sent again
				projector.setInput("hdmi");
				projector.setPicture("cinema 2");
				projector.setFreeze("on");
				projector.setAutomaticShutdown("120 min");
				await("settings polled", () -> "on".equals(projector.getMute()) && "hdmi".equals(projector.getInput())
						&& "cinema 2".equals(projector.getPicture()) && "on".equals(projector.getFreeze())
						&& "120 min".equals(projector.getAutomaticShutdown()));

				projector.setAspect();
				projector.setMenuCommand("enter");
				projector.setReset();
				standIn.awaitLine("aspect=16:9").awaitLine("menu=OEN").awaitLine("reset");

				projector.setPower("off");
				await("power off", () -> "off".equals(projector.getPower()) && projector.getInput() == null);
			} finally {
				projector.quit();
			}
			// Counted after quit, when the driver can send nothing more; exactly one "mute=on"
			// line proves the second setMute sent nothing.
			assertEquals(1, standIn.lines.stream().filter(l -> l.equals("mute=on")).count());
		}
	}
}
