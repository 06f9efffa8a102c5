package de.milaro.devices.eib;

import static org.junit.Assert.assertTrue;

import de.milaro.core.config.Config;
import de.milaro.devices.eib.devices.EIBLogger;
import de.milaro.devices.projectors.implementations.StandInProcess;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Assume;
import org.junit.Test;

/**
 * The EIBLogger program against the stand-in gateway on Config's gateway host and port; the host
 * name is pointed at this machine by /etc/hosts (.ci/run).
 */
public class EIBLoggerTest {

	@Test(timeout = 60000)
	public void printsTelegramsOfTheBus() throws Exception {
		try {
			Assume.assumeTrue(InetAddress.getByName(Config.EIB_GATEWAY_HOST).isLoopbackAddress());
		} catch (UnknownHostException e) {
			Assume.assumeNoException(Config.EIB_GATEWAY_HOST + " must point at this machine", e);
		}
		StandInProcess standIn = new StandInProcess("stubs/EIBGatewayStandIn.java", Integer.toString(Config.EIB_GATEWAY_PORT))
				.awaitLine("listening");
		try (StandInProcess logger = new StandInProcess("-cp", System.getProperty("java.class.path"), EIBLogger.class.getName())) {
			// a sensor sends until the logger, once connected, prints its telegram
			String printed = null;
			for (int i = 0; i < 20 && printed == null; i++) {
				standIn.writeToStdin("send 5/0/2 0c33\n");
				StandInProcess.waitFor(() -> logger.lines.stream().anyMatch(l -> l.contains("5/0/2")), 800);
				printed = logger.lines.stream().filter(l -> l.contains("5/0/2")).findFirst().orElse(null);
			}
			assertTrue("logger printed " + printed, printed != null && printed.contains("0c33") && printed.contains("Write"));

			// Enter ends the program
			logger.writeToStdin("\n");
			assertTrue(logger.waitForExit(10000));
		} finally {
			standIn.close();
		}
	}
}
