package de.milaro.devices.eib;

import static org.junit.Assert.assertTrue;

import de.milaro.devices.projectors.implementations.StandInProcess;
import de.milaro.utilities.genericPublisher.GenericPublisherMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A lamp made without a gateway gets the gateway that another GenericPublisher publishes, through
 * addDevice (setEIBGateway with the proxy), refreshes when that gateway reconnects, and loses it
 * through removeDevice when that publisher quits.
 */
public class EIBAddDeviceTest {

	/** a GenericPublisher program fed on standard input */
	private static class Publisher {
		final Process process;
		final Writer in;
		final List<String> lines = new ArrayList<String>();

		Publisher() throws Exception {
			process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
					System.getProperty("java.class.path"), GenericPublisherMain.class.getName()).redirectErrorStream(true).start();
			in = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
			Thread reader = new Thread() {
				@Override
				public void run() {
					try {
						BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
						String line;
						while ((line = out.readLine()) != null)
							synchronized (lines) {
								lines.add(line);
							}
					} catch (Exception e) {
						// ended
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
		}

		void command(String line) throws Exception {
			in.write(line + "\n");
			in.flush();
		}

		/** waits until a line from index on contains text; returns the index after it */
		int await(String text, int from, long millis) throws Exception {
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				synchronized (lines) {
					for (int i = from; i < lines.size(); i++)
						if (lines.get(i).contains(text))
							return i + 1;
				}
				Thread.sleep(100);
			}
			return -1;
		}

		/** repeats an invoke until its result line contains text */
		boolean invokeUntil(String call, String text, long millis) throws Exception {
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				int from;
				synchronized (lines) {
					from = lines.size();
				}
				command("invoke \"" + call + "\"");
				if (await(text, from, 1000) > 0)
					return true;
			}
			return false;
		}
	}

	@Test(timeout = 120000)
	public void lampGetsThePublishedGateway() throws Exception {
		StandInProcess standIn = new StandInProcess("stubs/EIBGatewayStandIn.java", "23503", "copy:1/0/0:1/0/1", "value:1/0/1:0",
				"value:1/0/3:00").awaitLine("listening");
		Publisher devices = null, gateway = null;
		try {
			devices = new Publisher();
			devices.command("init-infrastructure 127.0.0.1");
			devices.command("object lamp \"($java-object (de.milaro.devices.eib.devices.LampImpl"
					+ " \\\"1/0/0\\\" \\\"1/0/1\\\" \\\"1/0/2\\\" \\\"1/0/3\\\" \\\"1/0/4\\\" false))\"");
			devices.command("addDevice de.milaro.devices.eib.EIB * \"(setEIBGateway @PROXY @ID)\"");
			devices.command("removeDevice de.milaro.devices.eib.EIB * \"(removeEIBGateway @ID)\"");
			assertTrue(devices.await("Created object", 0, 30000) > 0);

			gateway = new Publisher();
			gateway.command("init-infrastructure 127.0.0.1");
			gateway.command("object eibgw \"($java-object (de.milaro.devices.eib.gateway.EIBGateway \\\"127.0.0.1\\\" 23503))\"");
			gateway.command("socket");
			assertTrue(gateway.await("Published as Socket", 0, 30000) > 0);

			// the reads queued without a gateway go out, the answers come back through the proxy
			assertTrue(devices.invokeUntil("(isInitialized)", "Result: true", 30000));
			devices.command("invoke \"(setPowerStatus true)\"");
			assertTrue(devices.invokeUntil("(getPowerStatus)", "Result: true", 10000));

			// the gateway's "reconnect" reaches the lamp through the proxy, which then refreshes
			standIn.writeToStdin("set 1/0/1 0\ndrop\n");
			assertTrue(devices.invokeUntil("(getPowerStatus)", "Result: false", 15000));

			gateway.command("quit");
			assertTrue(devices.invokeUntil("(setPowerStatus false)", "no EIB Gateway present", 30000));
		} finally {
			if (devices != null) {
				devices.command("quit");
				if (!devices.process.waitFor(10, TimeUnit.SECONDS))
					devices.process.destroyForcibly();
			}
			if (gateway != null && !gateway.process.waitFor(20, TimeUnit.SECONDS))
				gateway.process.destroyForcibly();
			standIn.close();
		}
	}
}
