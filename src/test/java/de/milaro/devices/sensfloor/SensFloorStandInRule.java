package de.milaro.devices.sensfloor;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Runs the SensFloor stand-in (stubs/SensFloorStandIn.java, a socat pseudo terminal) on a port in
 * a temporary folder, makes RXTX list that port and lets a test send commands to the floor.
 */
public class SensFloorStandInRule extends ExternalResource {

	private Process floor;

	private File dir;

	private String port;

	@Override
	protected void before() throws Throwable {
		dir = Files.createTempDirectory("sensfloor").toFile();
		port = new File(dir, "ttySF0").getPath();
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
		floor = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "stubs/SensFloorStandIn.java", port, "12345678").redirectErrorStream(true).start();
		final CountDownLatch ready = new CountDownLatch(1);
		Thread out = new Thread("stand-in output") {
			@Override
			public void run() {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(floor.getInputStream()))) {
					String line;
					while ((line = r.readLine()) != null) {
						System.out.println("[floor] " + line);
						if (line.startsWith("SensFloor stand-in on")) {
							ready.countDown();
						}
					}
				} catch (IOException e) {
					// stand-in ended
				}
			}
		};
		out.setDaemon(true);
		out.start();
		assertTrue("stand-in did not start", ready.await(60, TimeUnit.SECONDS));
	}

	@Override
	protected void after() {
		floor.destroy();
		try {
			floor.waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	public String getPort() {
		return port;
	}

	/** Sends one line of stand-in commands; the frames of one line reach the driver at once. */
	public void send(String commands) throws IOException {
		OutputStream in = floor.getOutputStream();
		in.write((commands + "\n").getBytes(StandardCharsets.US_ASCII));
		in.flush();
	}
}
