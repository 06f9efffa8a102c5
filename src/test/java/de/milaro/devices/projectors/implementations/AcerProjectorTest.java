package de.milaro.devices.projectors.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.gbi.GoalType;
import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.ProjectorEvent;
import de.milaro.devices.projectors.gbi.ProjectorGBI;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.handler.ObjectHandler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * AcerProjector (write-only frames) against the generic Acer stand-in projector.
 */
public class AcerProjectorTest {

	private static final int PORT = 23350;

	@Test
	public void sendsFramesAndReportsState() throws Exception {
		try (StandInProcess standIn = new StandInProcess("StandInAcerProjector", PORT).awaitLine("listening")) {
			AcerProjector projector = new AcerProjector("127.0.0.1", PORT, 3, 200, 300);
			List<ProjectorEvent> events = new CopyOnWriteArrayList<ProjectorEvent>();
			projector.addObserver((sender, event, filter) -> events.add(event));
			try {
				projector.waitForInitialization();
				projector.setPower("on");
				projector.setMute("on");
				projector.setInput("HDMI");
				standIn.awaitLine("power=on").awaitLine("mute=on").awaitLine("input=HDMI");
				// Index 2 is the third event, so this assumes exactly one event for each of the
				// three set calls above, in call order.
				assertEquals("HDMI", events.get(2).getInput());
				// With power on, the only power value still offered is "off".
				assertEquals(Arrays.asList("off"), Arrays.asList(projector.getPowers()));
				try {
					projector.setInput("DVI");
					throw new AssertionError("unknown input accepted");
				} catch (Projector.ProjectorException e) {
					// The rejected input leaves the stored input at its previous value.
					assertEquals("HDMI", projector.getInput());
				}
				projector.setPower("off");
				standIn.awaitLine("power=off");
				// After powering off, "on" is offered again.
				assertTrue(Arrays.asList(projector.getPowers()).contains("on"));
			} finally {
				projector.quit();
			}
		}
	}

	@Test
	public void stateGivenInCapitalsOffersOnlyTheOtherValue() throws Exception {
		try (StandInProcess standIn = new StandInProcess("StandInAcerProjector", PORT + 2).awaitLine("listening")) {
			AcerProjector projector = new AcerProjector("127.0.0.1", PORT + 2, 3, 200, 300);
			try {
				projector.waitForInitialization();
				projector.setPower("ON");
				projector.setMute("ON");
				standIn.awaitLine("power=on").awaitLine("mute=on");
				assertEquals(Arrays.asList("off"), Arrays.asList(projector.getPowers()));
				assertEquals(Arrays.asList("off"), Arrays.asList(projector.getMutes()));
			} finally {
				projector.quit();
			}
		}
	}

	/** The power of a write-only projector is unknown: the GBI sends the power command rather than waiting. */
	@Test
	public void gbiTurnsOnAProjectorOfUnknownPower() throws Exception {
		try (StandInProcess standIn = new StandInProcess("StandInAcerProjector", PORT + 1).awaitLine("listening")) {
			// The options define an object "acergbi" that constructs the projector, with the host
			// quoted inside the outer quoted string, and a "gbi" entry that builds a ProjectorGBI
			// over "@acergbi".
			GenericPublisher.parseOptions("object acergbi \"($java-object (" + AcerProjector.class.getName() + " \\\"127.0.0.1\\\" "
					+ (PORT + 1) + " 3 200 300))\"\n" + "gbi \"($java-object (" + ProjectorGBI.class.getName() + " @acergbi))\" -1");
			AcerProjector projector = (AcerProjector) ObjectHandler.idmap.get("@acergbi");
			// The GBI is looked up under the projector's id with "_GBI" appended.
			ProjectorGBI gbi = (ProjectorGBI) ObjectHandler.idmap.get("@acergbi_GBI");
			try {
				// Adds a maintain goal for INPUT = HDMI; the power is unknown, so the GBI has to
				// send the command rather than wait for a state report.
				gbi.addGoal(GoalType.AMAINTAIN, new InnerNode(new LeafNode("INPUT"), Tree.fromObject("HDMI")), 1, -1);
				assertTrue(standIn.lines.toString(), StandInProcess.waitFor(() -> standIn.lines.contains("input=HDMI"), 10000));
				// The maintain goal is still listed after it has been reached.
				assertEquals(1, gbi.getCurrentGoals().size());
			} finally {
				projector.quit();
			}
		}
	}
}
