/*
 * Drives SensFloorImpl against a separate floor process that listens on a pseudo terminal, which
 * is registered with RXTX as a serial port through a system property. The process is started once
 * for the class and fed text commands on its stdin, each making it emit frames. Every test
 * connects a fresh SensFloorImpl, observes it through an EventQueue and waits on that queue for
 * received messages, connection changes and answers to status requests. The tests cover sensor
 * changes, status answers, parameter block writes, bursts of frames and a message type without its
 * own class, and quit ends each connection.
 */
package de.milaro.devices.sensfloor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.devices.eib.EventQueue;
import de.milaro.devices.projectors.implementations.StandInProcess;
import de.milaro.devices.sensfloor.message.GenericMessage;
import de.milaro.devices.sensfloor.message.SensFloorMessage;
import de.milaro.devices.sensfloor.message.SensorChangeMessage;
import de.milaro.devices.sensfloor.message.StatusAnswerMessage;
import de.milaro.devices.sensfloor.message.StatusRequestMessage;
import de.milaro.devices.sensfloor.parameters.ParameterBlock00;
import de.milaro.devices.sensfloor.parameters.ParameterBlock02;
import de.milaro.devices.sensfloor.parameters.ParameterBlock04;
import de.milaro.devices.sensfloor.parameters.ParameterBlock06;
import de.milaro.devices.sensfloor.special.FranksRecordTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SensFloorImpl on the pseudo terminal of the SensFloor stand-in.
 */
public class SensFloorImplTest {

	/**
	 * Temporary directory holding the pseudo terminal; it is removed together with its files after
	 * all tests.
	 */
	private static File dir;

	private static String port;

	private static StandInProcess floor;

	private SensFloorImpl sensFloor;

	private final EventQueue<SensFloorEvent> events = new EventQueue<>();

	/** the stand-in's pseudo terminal in a temporary folder, listed to RXTX as a serial port */
	@BeforeClass
	public static void startFloor() throws Exception {
		dir = Files.createTempDirectory("sensfloor").toFile();
		port = new File(dir, "ttySF0").getPath();
		// Must be set before any SensFloorImpl lists ports, so that discoverPorts in connect finds
		// this path.
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
		// Blocks until the process prints its ready line, so the terminal exists before the first
		// connect; the last argument is the same string the tests pass to setParameterBlock.
		floor = new StandInProcess("stubs/SensFloorStandIn.java", port, "12345678").awaitLine("SensFloor stand-in on");
	}

	@AfterClass
	public static void stopFloor() {
		floor.close();
		// The files are deleted first because File.delete fails on a directory that is not empty.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	@Before
	public void connect() throws Exception {
		sensFloor = new SensFloorImpl();
		sensFloor.addObserver(events);
		assertTrue(sensFloor.discoverPorts().contains(port));
		sensFloor.connect(port);
		// Consumes the CONNECTED event during setup, so each test body reads only the events that
		// come after connecting.
		assertEquals(SensFloorEvent.Type.CONNECTED, next().getEventType());
	}

	@After
	public void disconnect() {
		sensFloor.quit();
	}

	private SensFloorEvent next() throws InterruptedException {
		// The predicate accepts every event, so this takes the next event of any type.
		return events.next(e -> true);
	}

	@Test
	public void receivesSendsAndDisconnects() throws Exception {
		assertEquals(SensFloor.State.CONNECTED, sensFloor.getState());
		assertEquals(port, sensFloor.getCurrentPort());

		// Module 5 gets values 10, 40, 200, 0, 0, 0, 0, 31; the states expected below mark 40, 200
		// and 31 active and 10 and 0 not.
		floor.writeToStdin("sensor 1 5 10 40 200 0 0 0 0 31\n");
		SensorChangeMessage change = (SensorChangeMessage) next().getMessage();
		assertEquals(5, change.getModuleId());
		assertArrayEquals(new int[] { 10, 40, 200, 0, 0, 0, 0, 31 }, change.getSensorValues());
		assertTrue(Arrays.equals(new boolean[] { false, true, true, false, false, false, false, true },
				change.getSensorStates()));

		// Asks module 5 for block 0; the answer comes back as the next event, and its block is
		// cast to the class for that block number.
		sensFloor.sendMessage(new StatusRequestMessage(1, 5, (byte) 0));
		StatusAnswerMessage answer = (StatusAnswerMessage) next().getMessage();
		assertEquals(0, answer.getBlockID());
		assertEquals(100, ((ParameterBlock00) answer.getParameterBlock()).getRelativeCapacity()[7]);

		// After disconnecting, the state and the port are reset, and sending must fail with
		// SensFloorException.
		sensFloor.disconnect();
		assertEquals(SensFloorEvent.Type.DISCONNECTED, next().getEventType());
		assertEquals(SensFloor.State.DISCONNECTED, sensFloor.getState());
		assertNull(sensFloor.getCurrentPort());
		try {
			sensFloor.sendMessage(new StatusRequestMessage(1, 5, (byte) 0));
			fail("sent while disconnected");
		} catch (SensFloorException expected) {
		}
	}

	@Test
	public void parameterBlockIsWrittenAndReadBack() throws Exception {
		// Block 4 is built from eight zero bytes and then given eight thresholds, one per sensor.
		ParameterBlock04 thresholds = new ParameterBlock04(new byte[8]);
		thresholds.setActivationThreshold(new int[] { 50, 50, 60, 60, 70, 70, 80, 200 });
		sensFloor.setParameterBlock(1, 7, 7, thresholds, "12345678");

		// Clears events left over from the write, so the next event read is the status answer.
		events.drain(0);
		sensFloor.sendMessage(new StatusRequestMessage(1, 7, (byte) 4));
		StatusAnswerMessage answer = (StatusAnswerMessage) next().getMessage();
		assertArrayEquals(new int[] { 50, 50, 60, 60, 70, 70, 80, 200 },
				((ParameterBlock04) answer.getParameterBlock()).getActivationThreshold());

		try {
			// Writing block 2 must throw SensFloorException.
			sensFloor.setParameterBlock(1, 7, 7, new ParameterBlock02(new byte[8]), "12345678");
			fail("read-only block written");
		} catch (SensFloorException expected) {
		}
	}

	@Test
	public void statusAnswerFieldsAndABlockWithoutItsClass() throws Exception {
		// block 6 holds four two-byte fields
		ParameterBlock06 ids = new ParameterBlock06(new byte[] { 0, 1, 0, 2, 0, 3, 0, 4 });
		// Byte pairs 0,1 and 0,2 give 1 and 2, so each field takes its first byte as the high
		// byte.
		assertEquals(1, ids.getSensorID());
		assertEquals(2, ids.getModIDR());
		// an answer for a block number that no class stands for carries no block
		byte[] frame = new byte[17];
		// A 17-byte frame with only the start flag, the type and block number 18 set; no block
		// class stands for 18, so getParameterBlock gives null.
		frame[0] = SensFloorMessage.START_FLAG;
		frame[7] = SensFloorMessage.DEF_STATUS_ANSWER;
		frame[8] = 18;
		assertNull(new StatusAnswerMessage(frame).getParameterBlock());
	}

	/** Each frame of a burst gives an event, though RXTX may fire DATA_AVAILABLE once for several; it fires again while bytes remain. */
	@Test
	public void burstOfFramesGivesAnEventForEach() throws Exception {
		// Three frames in one line, for modules 1, 2 and 3, each with a single sensor at 90.
		floor.writeToStdin("sensor 1 1 90 0 0 0 0 0 0 0; sensor 1 2 0 90 0 0 0 0 0 0; sensor 1 3 0 0 90 0 0 0 0 0\n");
		for (int module = 1; module <= 3; module++) {
			// poll waits up to 2000 ms and may give null; null is mapped to module -1, so the
			// assertion message names the missing frame.
			SensFloorEvent e = events.poll(2000);
			assertEquals("frame of module " + module, module, e == null ? -1 : e.getMessage().getModuleId());
		}
	}

	@Test
	public void recordToolGetsStatesAfterAMessageWithoutOwnClass() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The tool writes its lines into out; modules 5 and 6 are passed as strings.
		FranksRecordTool tool = new FranksRecordTool(30, 100, Arrays.asList("5", "6"), true, true, false, out);
		tool.addSensFloor(sensFloor);

		// DEF 0x10 (LED switch) of module 6, then a sensor change of module 6
		floor.writeToStdin("raw FD00010006000010000000000000000000\n");
		// A message type with no class of its own arrives as GenericMessage.
		assertEquals(GenericMessage.class, next().getMessage().getClass());
		floor.writeToStdin("sensor 1 6 0 0 90 0 0 0 0 0\n");
		next();
		// the tool observes after this test, on the same thread
		for (int i = 0; i < 50 && out.size() == 0; i++) {
			Thread.sleep(100);
		}
		String line = out.toString().trim();
		assertTrue(line, line.matches("STATES \\d+ 0 1"));
	}
}
