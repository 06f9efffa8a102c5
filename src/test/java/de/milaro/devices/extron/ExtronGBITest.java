package de.milaro.devices.extron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.gbi.GoalType;
import de.milaro.core.gbi.exception.InconsistentGoalException;
import de.milaro.devices.extron.Extron.PortType;
import de.milaro.devices.extron.gbi.ExtronGBI;
import de.milaro.devices.projectors.implementations.StandInProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ExtronGBI goals implemented on an ExtronMVX_VGA_AImpl against the stand-in switcher (8 x 8).
 */
public class ExtronGBITest {

	private static final int PORT = 23402;
	private static StandInProcess standIn;
	private static ExtronMVX_VGA_AImpl extron;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandInProcess("stubs/ExtronSwitcher.java", Integer.toString(PORT), "8", "8").awaitLine("listening");
		extron = new ExtronMVX_VGA_AImpl("127.0.0.1", PORT);
	}

	@AfterClass
	public static void stop() {
		// Null checks cover a start() that failed before assigning; the client is closed before
		// its server.
		if (extron != null)
			extron.close();
		if (standIn != null)
			standIn.close();
	}

	/**
	 * For example, goal("5", "0") gives an InnerNode with two leaves, "5" then "0", in that order.
	 */
	private static InnerNode goal(String... leaves) {
		LeafNode[] nodes = new LeafNode[leaves.length];
		for (int i = 0; i < leaves.length; i++)
			nodes[i] = new LeafNode(leaves[i]);
		return new InnerNode(nodes);
	}

	private static void await(int output, PortType type, int input) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// Polls every 50 ms and fails once five seconds have passed.
		while (extron.getOutputBind(output, type) != input) {
			if (System.currentTimeMillis() > end)
				fail("output " + output + " " + type + " not tied to " + input);
			Thread.sleep(50);
		}
	}

	@Test
	public void goalsAreTiedByPriority() throws Exception {
		ExtronGBI gbi = new ExtronGBI(extron);
		// input 5 to all outputs, audio and video
		gbi.addGoal(GoalType.AMAINTAIN, goal("5", "0"), 1, -1);
		// Output 8 audio and output 1 video are the two ends of the range across both port types.
		await(8, PortType.AUDIO, 5);
		await(1, PortType.VIDEO, 5);
		// a higher priority goal for output 2 video wins over the lower one for all outputs
		gbi.addGoal(GoalType.AMAINTAIN, goal("3", "2", "VIDEO"), 2, -1);
		await(2, PortType.VIDEO, 3);
		try {
			// Same priority 2 and same output as the goal above, but a different input.
			gbi.addGoal(GoalType.AMAINTAIN, goal("4", "2", "VIDEO"), 2, -1);
			fail("two inputs for output 2 at the same priority accepted");
		} catch (InconsistentGoalException e) {
			// expected
		}
		try {
			gbi.addGoal(GoalType.AMAINTAIN, goal("4"), 1, -1);
			fail("goal without output accepted");
		} catch (InconsistentGoalException e) {
			// expected
		}
		// Goals are dropped so they do not keep acting on the shared client.
		gbi.dropAllGoals();
	}
}
