package de.milaro.devices.eib;

import static org.junit.Assert.assertTrue;

import de.milaro.devices.projectors.implementations.StandInProcess;
import de.milaro.utilities.genericPublisher.GenericPublisherMain;

import org.junit.Test;

/**
 * A lamp made without a gateway gets the gateway that another GenericPublisher publishes, through
 * addDevice (setEIBGateway with the proxy), refreshes when that gateway reconnects, and loses it
 * through removeDevice when that publisher quits.
 */
public class EIBAddDeviceTest {

	/** a GenericPublisher program fed on standard input */
	private static StandInProcess publisher() throws Exception {
		return new StandInProcess("-cp", System.getProperty("java.class.path"), GenericPublisherMain.class.getName());
	}

	/** repeats an invoke until a line printed after it contains text */
	private static boolean invokeUntil(StandInProcess publisher, String call, String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			int from = publisher.lines.size();
			publisher.writeToStdin("invoke \"" + call + "\"\n");
			if (StandInProcess.waitFor(() -> publisher.lines.stream().skip(from).anyMatch(l -> l.contains(text)), 1000))
				return true;
		}
		return false;
	}

	@Test(timeout = 120000)
	public void lampGetsThePublishedGateway() throws Exception {
		StandInProcess standIn = new StandInProcess("stubs/EIBGatewayStandIn.java", "23503", "copy:1/0/0:1/0/1", "value:1/0/1:0",
				"value:1/0/3:00").awaitLine("listening");
		StandInProcess devices = null, gateway = null;
		try {
			devices = publisher();
			devices.writeToStdin("init-infrastructure 127.0.0.1\n");
			devices.writeToStdin("object lamp \"($java-object (de.milaro.devices.eib.devices.LampImpl"
					+ " \\\"1/0/0\\\" \\\"1/0/1\\\" \\\"1/0/2\\\" \\\"1/0/3\\\" \\\"1/0/4\\\" false))\"\n");
			devices.writeToStdin("addDevice de.milaro.devices.eib.EIB * \"(setEIBGateway @PROXY @ID)\"\n");
			devices.writeToStdin("removeDevice de.milaro.devices.eib.EIB * \"(removeEIBGateway @ID)\"\n");
			devices.awaitLine("Created object");

			gateway = publisher();
			gateway.writeToStdin("init-infrastructure 127.0.0.1\n");
			gateway.writeToStdin("object eibgw \"($java-object (de.milaro.devices.eib.gateway.EIBGateway \\\"127.0.0.1\\\" 23503))\"\n");
			gateway.writeToStdin("socket\n");
			gateway.awaitLine("Published as Socket");

			// the reads queued without a gateway go out, the answers come back through the proxy
			assertTrue(invokeUntil(devices, "(isInitialized)", "Result: true", 30000));
			devices.writeToStdin("invoke \"(setPowerStatus true)\"\n");
			assertTrue(invokeUntil(devices, "(getPowerStatus)", "Result: true", 10000));

			// the gateway's "reconnect" reaches the lamp through the proxy, which then refreshes
			standIn.writeToStdin("set 1/0/1 0\ndrop\n");
			assertTrue(invokeUntil(devices, "(getPowerStatus)", "Result: false", 15000));

			gateway.writeToStdin("quit\n");
			assertTrue(invokeUntil(devices, "(setPowerStatus false)", "no EIB Gateway present", 30000));
		} finally {
			if (devices != null) {
				devices.writeToStdin("quit\n");
				devices.waitForExit(10000);
				devices.close();
			}
			if (gateway != null) {
				gateway.waitForExit(20000);
				gateway.close();
			}
			standIn.close();
		}
	}
}
