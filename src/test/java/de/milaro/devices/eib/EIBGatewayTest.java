package de.milaro.devices.eib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.devices.eib.EIB.EIBEvent;
import de.milaro.devices.eib.devices.LampImpl;
import de.milaro.devices.eib.gateway.EIBGateway;
import de.milaro.devices.projectors.implementations.StandInProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EIBGateway against the stand-in gateway (stubs/EIBGatewayStandIn.java).
 */
public class EIBGatewayTest {
	private static StandInProcess standIn;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandInProcess("stubs/EIBGatewayStandIn.java", "23501", "copy:6/0/0:6/0/1", "value:6/0/2:1", "copy:6/1/0:6/1/1", "value:6/1/1:0",
				"value:6/1/3:00").awaitLine("listening");
	}

	@AfterClass
	public static void stop() {
		standIn.close();
	}

	/** a gateway client on the stand-in, without the pause between commands */
	private static EIBGateway gateway() {
		EIBGateway gw = new EIBGateway("127.0.0.1", 23501);
		gw.setMinTimeBetweenCommands(0);
		return gw;
	}

	@Test(timeout = 30000)
	public void writeAndReadGoOverTheBus() throws Exception {
		EIBGateway gw = gateway();
		EventQueue<EIBEvent> events = new EventQueue<EIBEvent>();
		gw.addObserver(events);

		gw.sendWriteMessage("6/0/0", 300);
		EIBEvent echo = events.next(e -> "6/0/0".equals(e.getGroupAddress()));
		assertEquals("012c", echo.getData());
		assertEquals(EIBEvent.EIBEventType.Write, echo.getEventType());
		assertEquals(300, events.next(e -> "6/0/1".equals(e.getGroupAddress())).getLongData());

		gw.sendReadMessage("6/0/2");
		EIBEvent answer = events.next(e -> "6/0/2".equals(e.getGroupAddress()));
		assertEquals(1, answer.getLongData());
		assertEquals("1.1.1", answer.getSenderHardwareAddress());
	}

	@Test(timeout = 30000)
	public void errorAnswerToReadThrows() throws Exception {
		try {
			gateway().sendReadMessage("6/0");
			fail("read of a bad address must fail");
		} catch (EIB.EIBException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("got error response: ERR"));
		}
	}

	/** a line the gateway sent to an earlier command is not taken as the answer to a read */
	@Test(timeout = 30000)
	public void readAfterARejectedWriteGetsItsOwnAnswer() throws Exception {
		// with the usual pause between commands, the stand-in's "ERR" line to the malformed write
		// (which a write does not wait for) arrives before the read is sent
		EIBGateway gw = new EIBGateway("127.0.0.1", 23501);
		gw.sendWriteMessage("6/0", "01");
		gw.sendReadMessage("6/0/2");
	}

	/** after the link comes back, the devices refresh their status through the gateway */
	@Test(timeout = 30000)
	public void reconnectRefreshesDevices() throws Exception {
		LampImpl lamp = new LampImpl("6/1/0", "6/1/1", "6/1/2", "6/1/3", "6/1/4", true, gateway());
		assertEquals(false, lamp.getPowerStatus());

		standIn.writeToStdin("set 6/1/1 1\n");
		standIn.writeToStdin("drop\n");
		// the lamp's refresh reads are spaced by the gateway's command gap: give a loaded machine time
		long end = System.currentTimeMillis() + 15000;
		while (!lamp.getPowerStatus() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("status not refreshed within 15 s of the reconnect", lamp.getPowerStatus());
	}
}
