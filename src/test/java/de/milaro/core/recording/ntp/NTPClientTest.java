package de.milaro.core.recording.ntp;

import static org.junit.Assert.assertEquals;

import de.milaro.devices.projectors.implementations.StandInProcess;

import org.junit.Test;

public class NTPClientTest {

	@Test(timeout = 60000)
	public void offsetIsHowFarTheTimeServerIsAhead() throws Exception {
		// the lab's time server (timeserver.example points at this machine), 5 s ahead of this clock
		try (StandInProcess server = new StandInProcess("stubs/NTPServer.java", "123", "5000").awaitLine("NTP stand-in on")) {
			assertEquals(5000, new NTPClient("timeserver.example").getOffset(), 200);
		}
	}
}
