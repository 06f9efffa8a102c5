package de.milaro.devices.vgasensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.phidgets.InterfaceKitPhidget;
import com.phidgets.TextLCDPhidget;

import de.milaro.devices.eib.EventQueue;

import org.junit.Test;

/**
 * Runs PhidgetVGASensor against the com.phidgets stand-in (stubs/phidgets), whose analog inputs
 * the test sets.
 */
public class PhidgetVGASensorTest {

	@Test
	public void plugEventsFromSensorValues() throws Exception {
		// kit 4711, LCD 4712, 100 ms gap, 50 ms polling, threshold 300, display on
		PhidgetVGASensor sensor = new PhidgetVGASensor(4711, 4712, 0, 5000, 100, 50, 300, true);
		EventQueue<VGASensor.VGAEvent> events = new EventQueue<>();
		sensor.addObserver(events);
		try {
			assertEquals(8, sensor.getSensorCount());
			InterfaceKitPhidget.setSimulatedSensorValue(4711, 2, 300);
			InterfaceKitPhidget.setSimulatedSensorValue(4711, 2, 650);
			VGASensor.VGAEvent plugged = events.poll(2000);
			assertEquals(2, plugged.getPort());
			assertTrue(plugged.isConnected());
			assertTrue(sensor.getInputState()[2]);

			InterfaceKitPhidget.setSimulatedSensorValue(4711, 2, 20);
			VGASensor.VGAEvent unplugged = events.poll(2000);
			assertEquals(2, unplugged.getPort());
			assertFalse(unplugged.isConnected());
			assertFalse(sensor.isConnected(2));
			assertEquals(null, events.poll(0));

			sensor.stopMeasurement();
			Thread.sleep(150);
			InterfaceKitPhidget.setSimulatedSensorValue(4711, 5, 900);
			InterfaceKitPhidget.setSimulatedSensorValue(4711, 5, 0);
			// the change listener still reports the plug; without polling, nothing reports the unplug
			assertTrue(events.poll(2000).isConnected());
			assertEquals(null, events.poll(300));
			assertEquals(50, sensor.setUpdateInterval(80));
		} finally {
			sensor.quit();
		}
	}

	@Test
	public void displayCanBeSwitchedOnForASensorMadeWithoutIt() throws Exception {
		InterfaceKitPhidget.setSimulatedSensorValue(815, 0, 0);
		PhidgetVGASensor sensor = new PhidgetVGASensor(815);
		try {
			// past the first poll (each poll with no message shown clears the display)
			Thread.sleep(300);
			assertFalse(sensor.setUseDisplay(true));
			assertTrue(sensor.getUseDisplay());
			InterfaceKitPhidget.setSimulatedSensorValue(815, 0, 500);
			assertTrue(sensor.isConnected(0));
			assertEquals("VGA-Device at port", TextLCDPhidget.getSimulatedDisplayString(815, 0));
			assertEquals("0 connected.", TextLCDPhidget.getSimulatedDisplayString(815, 1));
			assertTrue(sensor.setUseDisplay(false));
		} finally {
			sensor.quit();
		}
	}
}
