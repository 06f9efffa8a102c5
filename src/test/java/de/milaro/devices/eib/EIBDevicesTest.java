/*
 * Tests each EIB device class against one gateway process started for the whole class on port
 * 23502; the process's rules tie command addresses to status addresses. Every device uses the
 * single shared EIBGateway in gw. Each test registers an EventQueue as an observer and triggers a
 * change, either through the device or by writing a send or set command to the process. It then
 * picks out the matching event and compares the device's cached and blocking reads. The last two
 * tests build devices and GBIs through GenericPublisher's command parser and check that goals
 * reach the lamp and the screen.
 */
package de.milaro.devices.eib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.gbi.GoalType;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.handler.ObjectHandler;
import de.milaro.devices.eib.devices.Lamp;
import de.milaro.devices.eib.devices.LampImpl;
import de.milaro.devices.eib.devices.MotionSensor;
import de.milaro.devices.eib.devices.MotionSensorImpl;
import de.milaro.devices.eib.devices.PowerSocket;
import de.milaro.devices.eib.devices.PowerSocketImpl;
import de.milaro.devices.eib.devices.Screen;
import de.milaro.devices.eib.devices.ScreenImpl;
import de.milaro.devices.eib.devices.Switch;
import de.milaro.devices.eib.devices.SwitchImpl;
import de.milaro.devices.eib.devices.TemperatureSensor;
import de.milaro.devices.eib.devices.TemperatureSensorImpl;
import de.milaro.devices.eib.devices.WindowSensor;
import de.milaro.devices.eib.devices.WindowSensorImpl;
import de.milaro.devices.eib.gbi.LampGBI;
import de.milaro.devices.eib.gateway.EIBGateway;
import de.milaro.devices.eib.gbi.ScreenGBI;
import de.milaro.devices.projectors.implementations.StandInProcess;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The EIB devices against the stand-in gateway (stubs/EIBGatewayStandIn.java), whose links play
 * the actuators: lamps 1/0/x and 7/0/x, socket 2/0/x, screens 3/0/x and 7/1/x, switch 4/0/0,
 * sensors 5/0/x.
 */
public class EIBDevicesTest {
	/**
	 * Shared by all tests and closed once after the class; the lamp test polls the lines it
	 * prints.
	 */
	private static StandInProcess standIn;
	/**
	 * One gateway for every test, so all devices share its connection and its read thread.
	 */
	private static EIB gw;

	@BeforeClass
	public static void start() throws Exception {
		// Arguments name a kind and group addresses: copy, dim, drive and stop pair one address
		// with another, while value gives an address its start value; awaitLine blocks until the
		// process prints "listening".
		standIn = new StandInProcess("stubs/EIBGatewayStandIn.java", "23502",
				"copy:1/0/0:1/0/1", "copy:1/0/2:1/0/3", "dim:1/0/4:1/0/3", "value:1/0/1:0", "value:1/0/3:00",
				"copy:2/0/0:2/0/1", "value:2/0/1:0", "value:2/0/2:00",
				"drive:3/0/0:3/0/2", "stop:3/0/1:3/0/2", "value:3/0/2:01",
				"value:5/0/0:0", "value:5/0/1:0", "value:5/0/2:0c33",
				"copy:7/0/0:7/0/1", "copy:7/0/2:7/0/3", "value:7/0/1:0", "value:7/0/3:00",
				"drive:7/1/0:7/1/2", "stop:7/1/1:7/1/2", "value:7/1/2:01").awaitLine("listening");
		EIBGateway gateway = new EIBGateway("127.0.0.1", 23502);
		// A gap of 0 removes the pause between commands, so the refresh reads of each new device
		// go out back to back.
		gateway.setMinTimeBetweenCommands(0);
		// the gateway tells its observers of the connect on a thread of its own, and they answer
		// with refreshes: a lamp made before that thread ran would see their answers as events
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("EIBGateway reconnect"))
				t.join();
		// gw is published only after the reconnect thread has ended, so every test builds its
		// devices after the connect refreshes are answered.
		gw = gateway;
	}

	@AfterClass
	public static void stop() {
		standIn.close();
	}

	@Test(timeout = 30000)
	public void lamp() throws Exception {
		LampImpl lamp = new LampImpl("1/0/0", "1/0/1", "1/0/2", "1/0/3", "1/0/4", true, gw);
		// The start value 0 at 1/0/1 makes a new lamp report that it is off.
		assertFalse(lamp.getPowerStatus());
		EventQueue<Lamp.Event> events = new EventQueue<Lamp.Event>();
		lamp.addObserver(events);

		assertTrue(lamp.setPowerStatus(true));
		// The filter picks the power-status event out of any others the write may cause; its value
		// must be on.
		assertTrue(events.next(e -> e.getEventTypes().contains(Lamp.Event.Type.PowerStatus)).getPowerStatus());
		assertTrue(lamp.getPowerStatus());

		assertTrue(lamp.setDimValue(0.5f));
		// 0.5 travels as one byte: 0.5 × 255 = 127.5, which comes back as 128, so the expected
		// value is 128/255 rather than exactly 0.5.
		assertEquals(128 / 255f, events.next(e -> e.getEventTypes().contains(Lamp.Event.Type.DimValue)).getDimValue(), 1e-6);

		// the actuator dims up in steps until stopped
		assertTrue(lamp.startGradualDimming(Lamp.DimType.BRIGHTER));
		// Stopping only after the value passes 0.6 makes the stopped value lie strictly between
		// the start value of 0.5 and full brightness.
		events.next(e -> e.getDimValue() > 0.6f);
		assertTrue(lamp.stopGradualDimming());
		// Waits 300 ms for dim events still arriving before the cached value is read.
		events.drain(300);
		float dimmed = lamp.getDimValue();
		assertTrue("dimmed to " + dimmed, dimmed > 0.5f && dimmed < 1f);
		// A blocking read with a 3000 ms timeout must agree with the cached value, so no further
		// steps happened after the stop.
		assertEquals(dimmed, lamp.getDimValue(3000L), 1e-6);

		// a value changed on the bus without a telegram is taken on refresh
		standIn.writeToStdin("set 1/0/1 0\nlist\n");
		// the line of the list itself: the telegram lines contain "(1/0/1 = 0)" as well
		assertTrue(StandInProcess.waitFor(() -> standIn.lines.contains("1/0/1 = 0"), 60000));
		assertTrue(lamp.refreshStatus());
		assertFalse(events.next(e -> !e.getPowerStatus()).getPowerStatus());
		assertFalse(lamp.getPowerStatus(3000L));
	}

	/**
	 * A blocking read while other answers are still coming in neither blocks the gateway's read
	 * thread nor misses an answer that comes before it waits.
	 */
	@Test(timeout = 30000)
	public void blockingReadsReturn() throws Exception {
		// Each round's refresh sends reads whose answers may still be arriving; finishing under
		// 2000 ms of the 3000 ms timeout shows the blocking read got its answer.
		LampImpl lamp = new LampImpl("1/0/0", "1/0/1", "1/0/2", "1/0/3", "1/0/4", true, gw);
		for (int i = 0; i < 5; i++) {
			assertTrue(lamp.refreshStatus());
			long start = System.currentTimeMillis();
			lamp.getDimValue(3000L);
			assertTrue("read " + i + " waited for its timeout", System.currentTimeMillis() - start < 2000);
		}
	}

	/** a waiter that gives up does not end the wait of another one on the same address */
	@Test(timeout = 30000)
	public void blockingReadWaitsForItsOwnTimeout() throws Exception {
		final LampImpl lamp = new LampImpl("1/0/0", "1/0/1", "1/0/2", "1/0/3", "1/0/4", true, gw);
		// nothing answers a read of 6/0/9 with a value
		Thread shortRead = new Thread(() -> {
			try {
				lamp.blockingReadFromEIB("6/0/9", 300L);
			} catch (Exception e) {
			}
		});
		shortRead.start();
		Thread.sleep(100);
		long start = System.currentTimeMillis();
		lamp.blockingReadFromEIB("6/0/9", 2000L);
		long waited = System.currentTimeMillis() - start;
		// 1800 of 2000 ms leaves 200 ms for timer slack while still telling a full wait from one
		// cut off near 200 ms.
		assertTrue("waited " + waited + " ms of 2000", waited >= 1800);
	}

	@Test(timeout = 30000)
	public void powerSocket() throws Exception {
		PowerSocketImpl socket = new PowerSocketImpl("2/0/0", "2/0/1", "2/0/2", true, gw);
		EventQueue<PowerSocket.Event> events = new EventQueue<PowerSocket.Event>();
		socket.addObserver(events);

		assertTrue(socket.setPowerStatus(true));
		assertTrue(events.next(e -> e.getEventType() == PowerSocket.Event.Type.SocketOnOffStatusChanged).getPowerStatus());

		// The value 01f4 sent to the current address must come out as 500 milliamperes, both in
		// the event and in the cached getter.
		standIn.writeToStdin("send 2/0/2 01f4\n");
		assertEquals(500, events.next(e -> e.getEventType() == PowerSocket.Event.Type.SocketCurrentChanged).getMilliAmperes());
		assertEquals(500, socket.getMilliAmperes());
		assertTrue(socket.getPowerStatus());
	}

	@Test(timeout = 30000)
	public void screen() throws Exception {
		// The drive and stop addresses are passed as lists, followed by the status address; the
		// start value at 3/0/2 must read as position 0.0.
		ScreenImpl screen = new ScreenImpl(Arrays.asList("3/0/0"), Arrays.asList("3/0/1"), "3/0/2", true, gw);
		assertEquals(0.0, screen.getScreenPosition(), 1e-9);
		EventQueue<Screen.Event> events = new EventQueue<Screen.Event>();
		screen.addObserver(events);

		assertTrue(screen.moveToBottomPosition());
		// A move to the bottom announces 1.0 as its target, and a stop announces NaN, so a NaN
		// check identifies the stop event.
		assertEquals(1.0, events.next(e -> e.getEventType() == Screen.Event.Type.ScreenUpDownAction).getTargetPosition(), 0);
		// Stopping only after the position passes 0.2 is what bounds the stopped position to the
		// range checked below.
		events.next(e -> e.getEventType() == Screen.Event.Type.ScreenStatusChanged && e.getScreenPosition() > 0.2);
		assertTrue(screen.stopMove());
		assertTrue(Double.isNaN(events.next(e -> e.getEventType() == Screen.Event.Type.ScreenStopAction).getTargetPosition()));
		events.drain(300);
		double stopped = screen.getScreenPosition();
		assertTrue("stopped at " + stopped, stopped > 0.2 && stopped < 1.0);
		assertEquals(stopped, screen.getScreenPosition(3000L), 1e-9);

		assertTrue(screen.moveToPosition(0.));
		events.next(e -> e.getEventType() == Screen.Event.Type.ScreenStatusChanged && e.getScreenPosition() == 0.0);
		assertEquals(0.0, screen.getTargetPosition(), 0);
		// moveToPosition accepts only the end positions 0 and 1; 0.5 must throw
		// IllegalArgumentException.
		try {
			screen.moveToPosition(0.5);
			fail("only top and bottom are positions of the screen");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test(timeout = 30000)
	public void switchPress() throws Exception {
		SwitchImpl sw = new SwitchImpl("4/0/0", true, gw);
		EventQueue<Switch.Event> events = new EventQueue<Switch.Event>();
		sw.addObserver(events);

		// Each simulated press must come back as a SwitchPressed event carrying the same on or off
		// value.
		assertTrue(sw.simulateSwitchPress(true));
		assertTrue(events.next(e -> e.getEventType() == Switch.Event.Type.SwitchPressed).isSwitchedOn());
		assertTrue(sw.simulateSwitchPress(false));
		assertFalse(events.next(e -> e.getEventType() == Switch.Event.Type.SwitchPressed).isSwitchedOn());
	}

	@Test(timeout = 30000)
	public void motionSensor() throws Exception {
		MotionSensorImpl sensor = new MotionSensorImpl("5/0/0", true, gw);
		assertFalse(sensor.isMotionDetected());
		EventQueue<MotionSensor.Event> events = new EventQueue<MotionSensor.Event>();
		sensor.addObserver(events);

		// A send from the process is a bus value that reaches the sensor without any read; the
		// blocking read afterwards must agree with it.
		standIn.writeToStdin("send 5/0/0 01\n");
		events.next(e -> e.isMotionDetected());
		assertTrue(sensor.isMotionDetected(3000L));
	}

	@Test(timeout = 30000)
	public void windowSensor() throws Exception {
		WindowSensorImpl sensor = new WindowSensorImpl("5/0/1", true, gw);
		assertFalse(sensor.isOpen());
		EventQueue<WindowSensor.Event> events = new EventQueue<WindowSensor.Event>();
		sensor.addObserver(events);

		standIn.writeToStdin("send 5/0/1 01\n");
		events.next(e -> e.isOpen());
		assertTrue(sensor.isOpen(true));
	}

	/** the 2-byte float: 0x0c33 is 21.5, 0x879c is -1.0 */
	@Test(timeout = 30000)
	public void temperatureSensor() throws Exception {
		TemperatureSensorImpl sensor = new TemperatureSensorImpl("5/0/2", true, gw);
		assertEquals(21.5f, sensor.getTemperature(), 1e-4);
		EventQueue<TemperatureSensor.Event> events = new EventQueue<TemperatureSensor.Event>();
		sensor.addObserver(events);

		// 879c must yield exactly -1.0, a value a float holds exactly, so the filter can compare
		// with ==.
		standIn.writeToStdin("send 5/0/2 879c\n");
		events.next(e -> e.getTemperature() == -1.0f);
		assertEquals(-1.0f, sensor.getTemperature(3000L), 1e-4);
	}

	/** goals given to the LampGBI made by the gbi command reach the lamp: "on", then a dim value */
	@Test(timeout = 30000)
	public void lampGoals() throws Exception {
		// Registers the shared gateway under the name eibgw so that the parsed command can refer
		// to it as @eibgw.
		ObjectHandler.object("eibgw", gw, false);
		// The first command creates a lamp on the 7/0/x addresses as @eiblamp, and the gbi command
		// wraps it in a LampGBI that the lookups below find as @eiblamp_GBI.
		GenericPublisher.parseOptions("object eiblamp \"($java-object (" + LampImpl.class.getName()
				+ " \\\"7/0/0\\\" \\\"7/0/1\\\" \\\"7/0/2\\\" \\\"7/0/3\\\" \\\"7/0/4\\\" true @eibgw))\"\n"
				+ "gbi \"($java-object (" + LampGBI.class.getName() + " @eiblamp))\" -1");
		LampImpl lamp = (LampImpl) ObjectHandler.idmap.get("@eiblamp");
		LampGBI gbi = (LampGBI) ObjectHandler.idmap.get("@eiblamp_GBI");
		EventQueue<Lamp.Event> events = new EventQueue<Lamp.Event>();
		lamp.addObserver(events);

		// The goal tree pairs POWER_STATUS with true; the GBI must act on it by switching the lamp
		// on.
		gbi.addGoal(GoalType.AMAINTAIN, new InnerNode(new LeafNode("POWER_STATUS"), Tree.fromObject(true, true)), 1, 20000);
		events.next(e -> e.getEventTypes().contains(Lamp.Event.Type.PowerStatus) && e.getPowerStatus());
		gbi.addGoal(GoalType.AMAINTAIN, new InnerNode(new LeafNode("DIM_VALUE"), Tree.fromObject(0.25, true)), 1, 20000);
		// 0.25 reaches the lamp as 64/255: 0.25 × 255 = 63.75, which comes back as 64.
		assertEquals(64 / 255f, events.next(e -> e.getEventTypes().contains(Lamp.Event.Type.DimValue)).getDimValue(), 1e-6);
		gbi.dropAllGoals();
	}

	@Test(timeout = 30000)
	public void screenGoals() throws Exception {
		ObjectHandler.object("eibgw", gw, false);
		// The parser builds the drive and stop address lists as LinkedLists, in the same argument
		// order that screen() passes to the constructor.
		GenericPublisher.parseOptions("object eibscreen \"($java-object (" + ScreenImpl.class.getName()
				+ " ($java.util.LinkedList \\\"7/1/0\\\") ($java.util.LinkedList \\\"7/1/1\\\") \\\"7/1/2\\\" true @eibgw))\"\n"
				+ "gbi \"($java-object (" + ScreenGBI.class.getName() + " @eibscreen))\" -1");
		ScreenImpl screen = (ScreenImpl) ObjectHandler.idmap.get("@eibscreen");
		ScreenGBI gbi = (ScreenGBI) ObjectHandler.idmap.get("@eibscreen_GBI");
		EventQueue<Screen.Event> events = new EventQueue<Screen.Event>();
		screen.addObserver(events);

		// An ACHIEVE goal of POSITION true must bring the screen to position 1.0, the position
		// that moveToBottomPosition targets.
		gbi.addGoal(GoalType.ACHIEVE, new InnerNode(new LeafNode("POSITION"), Tree.fromObject(true, true)), 1, 20000);
		events.next(e -> e.getEventType() == Screen.Event.Type.ScreenStatusChanged && e.getScreenPosition() == 1.0);
		assertEquals(1.0, screen.getTargetPosition(), 0);
		gbi.dropAllGoals();
	}
}
