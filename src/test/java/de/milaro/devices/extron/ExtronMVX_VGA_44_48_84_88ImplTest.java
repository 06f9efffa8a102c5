package de.milaro.devices.extron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.milaro.devices.extron.Extron.PortType;
import de.milaro.devices.projectors.implementations.StandInProcess;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ExtronMVX_VGA_44_48_84_88Impl against the stand-in switcher as an MVX 48 (4 inputs, 8 outputs).
 */
public class ExtronMVX_VGA_44_48_84_88ImplTest {

	private static final int PORT = 23401;
	private static StandInProcess standIn;
	private static ExtronMVX_VGA_44_48_84_88Impl extron;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandInProcess("stubs/ExtronSwitcher.java", Integer.toString(PORT), "4", "8").awaitLine("listening");
		extron = new ExtronMVX_VGA_44_48_84_88Impl("127.0.0.1", PORT);
	}

	@AfterClass
	public static void stop() {
		if (extron != null)
			extron.close();
		if (standIn != null)
			standIn.close();
	}

	@Test
	public void tiesPresetsAndPresetTies() throws Exception {
		assertEquals(4, extron.getNumberOfInputs(PortType.AUDIO));
		assertEquals(8, extron.getNumberOfOutputs(PortType.VIDEO));
		// Ties video of all eight outputs to input 2; only audio of output 8 is then tied to input
		// 3.
		extron.bindInputToAllOutputs(2, PortType.VIDEO);
		extron.bindInputToOutput(3, 8, PortType.AUDIO);
		assertArrayEquals(new int[] { 2, 2, 2, 2, 2, 2, 2, 2 }, extron.getOutputBinds(PortType.VIDEO));
		// the reply holds the video ties, then "Vid", the audio ties and "Aud"
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 0, 3 }, extron.getOutputBinds(PortType.AUDIO));

		Map<Integer, Integer> video = new HashMap<Integer, Integer>();
		video.put(1, 4);
		// Clearing first leaves the map's tie as the only one in preset 2. The empty audio map
		// gives the preset no audio ties, so loading it sets output 8 audio back to 0.
		extron.clearPreset(2);
		extron.savePreset(2, video, new HashMap<Integer, Integer>());
		extron.loadPreset(2);
		assertEquals(4, extron.getOutputBind(1, PortType.VIDEO));
		assertEquals(0, extron.getOutputBind(8, PortType.AUDIO));
		// Index 0 is output 1.
		assertArrayEquals(new int[] { 4, 0, 0, 0, 0, 0, 0, 0 }, extron.getPresetTies(2, PortType.VIDEO));
	}

	@Test
	public void videoDelayInHalfSeconds() throws Exception {
		// Kept in half seconds: 1.3 reads back as 1.5, and 9.0 is limited to 5.0.
		extron.setVideoDelay(2, 1.3);
		assertEquals(1.5, extron.getVideoDelay(2), 0.0);
		extron.setVideoDelay(3, 9.0);
		assertEquals(5.0, extron.getVideoDelay(3), 0.0);
		// A reset brings each delay back to 0.
		extron.resetVideoDelays();
		assertEquals(0.0, extron.getVideoDelay(2), 0.0);
	}

	@Test
	public void audioOutputLevelIsZeroOrOne() throws Exception {
		extron.setAudioOutputLevel(5, 1);
		assertEquals(1, extron.getAudioOutputLevel(5));
		extron.setAudioOutputLevel(5, 0);
		assertEquals(0, extron.getAudioOutputLevel(5));
		try {
			// A level of 2 must throw IllegalArgumentException.
			extron.setAudioOutputLevel(5, 2);
			fail("level 2 accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
