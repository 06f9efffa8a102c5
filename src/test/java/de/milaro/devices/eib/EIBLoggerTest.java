package de.milaro.devices.eib;

import static org.junit.Assert.assertTrue;

import de.milaro.core.config.Config;
import de.milaro.devices.eib.devices.EIBLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
		StandInGateway standIn = new StandInGateway(Config.EIB_GATEWAY_PORT);
		Process logger = null;
		try {
			logger = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", System.getProperty("java.class.path"), EIBLogger.class.getName()).redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(logger.getInputStream(), "UTF-8"));
			final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
			Thread reader = new Thread() {
				@Override
				public void run() {
					try {
						String line;
						while ((line = out.readLine()) != null)
							lines.add(line);
					} catch (Exception e) {
						// logger ended
					}
				}
			};
			reader.setDaemon(true);
			reader.start();

			// a sensor sends until the logger, once connected, prints its telegram
			String printed = null;
			for (int i = 0; i < 20 && printed == null; i++) {
				standIn.console("send 5/0/2 0c33");
				String line;
				while (printed == null && (line = lines.poll(800, TimeUnit.MILLISECONDS)) != null)
					if (line.contains("5/0/2"))
						printed = line;
			}
			assertTrue("logger printed " + printed, printed != null && printed.contains("0c33") && printed.contains("Write"));

			// Enter ends the program
			logger.getOutputStream().write('\n');
			logger.getOutputStream().flush();
			assertTrue(logger.waitFor(10, TimeUnit.SECONDS));
		} finally {
			if (logger != null)
				logger.destroyForcibly();
			standIn.close();
		}
	}
}
