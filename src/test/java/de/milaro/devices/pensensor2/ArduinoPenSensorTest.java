package de.milaro.devices.pensensor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ArduinoPenSensor against the pen sensor stand-in (stubs/PenSensorStandIn.java) on loopback.
 */
public class ArduinoPenSensorTest {

	private static final int PORT = 23611;

	private Process standIn;

	@Before
	public void startStandIn() throws Exception {
		standIn = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "-cp", System.getProperty("java.class.path"), "stubs/PenSensorStandIn.java",
				Integer.toString(PORT)).redirectErrorStream(true).start();
		final CountDownLatch ready = new CountDownLatch(1);
		Thread out = new Thread("stand-in output") {
			@Override
			public void run() {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
					String line;
					while ((line = r.readLine()) != null) {
						System.out.println("[pen sensor] " + line);
						if (line.startsWith("PenSensor stand-in published")) {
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

	@After
	public void stopStandIn() throws Exception {
		standIn.destroy();
		standIn.waitFor(10, TimeUnit.SECONDS);
	}

	private void pens(String command) throws IOException {
		OutputStream in = standIn.getOutputStream();
		in.write((command + "\n").getBytes(StandardCharsets.US_ASCII));
		in.flush();
	}

	private static void assertEvent(PenSensor.Event.Type type, int index, BlockingQueue<PenSensor.Event> events)
			throws InterruptedException {
		PenSensor.Event e = events.poll(10, TimeUnit.SECONDS);
		assertEquals(type, e == null ? null : e.getEventType());
		assertEquals(index, e.getIndex());
	}

	@Test
	public void proxyReadsSetsAndForwardsEvents() throws Exception {
		ArduinoPenSensor sensor = new ArduinoPenSensor("127.0.0.1", PORT);
		final BlockingQueue<PenSensor.Event> events = new LinkedBlockingQueue<>();
		sensor.addObserver(new Observer<PenSensor.Event>() {
			@Override
			public void notify(Observable<? extends PenSensor.Event> sender, PenSensor.Event event, Filter filter) {
				events.add(event);
			}
		});

		assertEquals(4, sensor.getSensorCount());
		assertEquals(500, sensor.getThreshold(0));
		sensor.setThreshold(1, 300);
		assertEquals(300, sensor.getThreshold(1));
		assertEvent(PenSensor.Event.Type.THRESHHOLDCHANGED, 1, events);

		pens("take 2");
		assertEvent(PenSensor.Event.Type.PENTAKEN, 2, events);
		assertTrue(sensor.isPenTaken(2));
		assertEquals(900, sensor.getSensorValue(2));
		assertFalse(sensor.getLight(2));
		sensor.setLight(2, 128);
		assertEvent(PenSensor.Event.Type.LIGHTCHANGED, 2, events);
		assertTrue(sensor.getLight(2));
		sensor.setLightAuto(2);
		assertEvent(PenSensor.Event.Type.LIGHTMODECHANGED, 2, events);

		sensor.turnOff();
		pens("insert 2");
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		sensor.turnOn();
		assertEvent(PenSensor.Event.Type.PENINSERTED, 2, events);
		assertFalse(sensor.isPenTaken(2));
	}
}
