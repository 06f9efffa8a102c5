package de.milaro.devices.pensensor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.milaro.devices.eib.EventQueue;
import de.milaro.devices.projectors.implementations.StandInProcess;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ArduinoPenSensor against the pen sensor stand-in (stubs/PenSensorStandIn.java) on loopback.
 */
public class ArduinoPenSensorTest {

	private static final int PORT = 23611;

	private StandInProcess standIn;

	@Before
	public void startStandIn() throws Exception {
		standIn = new StandInProcess("-cp", System.getProperty("java.class.path"), "stubs/PenSensorStandIn.java",
				Integer.toString(PORT)).awaitLine("PenSensor stand-in published");
	}

	@After
	public void stopStandIn() {
		standIn.close();
	}

	private void pens(String command) throws IOException {
		standIn.writeToStdin(command + "\n");
	}

	private static void assertEvent(PenSensor.Event.Type type, int index, EventQueue<PenSensor.Event> events)
			throws InterruptedException {
		// A missing event fails as a type mismatch against null on the line below, before getIndex
		// could throw.
		PenSensor.Event e = events.poll(10000);
		assertEquals(type, e == null ? null : e.getEventType());
		assertEquals(index, e.getIndex());
	}

	@Test
	public void proxyReadsSetsAndForwardsEvents() throws Exception {
		ArduinoPenSensor sensor = new ArduinoPenSensor("127.0.0.1", PORT);
		EventQueue<PenSensor.Event> events = new EventQueue<>();
		sensor.addObserver(events);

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

		// While the sensor is off, no event may arrive within 500 ms. After turnOn the pending
		// insert must be reported.
		sensor.turnOff();
		pens("insert 2");
		assertNull(events.poll(500));
		sensor.turnOn();
		assertEvent(PenSensor.Event.Type.PENINSERTED, 2, events);
		assertFalse(sensor.isPenTaken(2));
	}
}
