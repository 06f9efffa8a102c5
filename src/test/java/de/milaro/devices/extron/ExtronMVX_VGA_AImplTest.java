package de.milaro.devices.extron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.core.base.event.Observer;
import de.milaro.devices.eib.EventQueue;
import de.milaro.devices.extron.Extron.PortType;
import de.milaro.devices.extron.ExtronImpl.ExtronException;
import de.milaro.devices.projectors.implementations.StandInProcess;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ExtronMVX_VGA_AImpl against the stand-in switcher (16 x 16) of stubs/ExtronSwitcher.java.
 */
public class ExtronMVX_VGA_AImplTest {

	private static final int PORT = 23400;
	private static StandInProcess standIn;
	private static ExtronMVX_VGA_AImpl extron;
	/**
	 * Static so that the one queue registered in start() collects events for every test.
	 */
	private static final EventQueue<ExtronEvent> events = new EventQueue<ExtronEvent>();

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandInProcess("stubs/ExtronSwitcher.java", Integer.toString(PORT), "16", "16").awaitLine("listening");
		extron = new ExtronMVX_VGA_AImpl("127.0.0.1", PORT);
		extron.addObserver(events);
	}

	@AfterClass
	public static void stop() {
		if (extron != null)
			extron.close();
		if (standIn != null)
			standIn.close();
	}

	@Before
	public void clearEvents() throws InterruptedException {
		// With a zero timeout, drain removes only events already queued and returns as soon as the
		// queue is empty.
		events.drain(0);
	}

	@Test
	public void tiesAreSetQueriedAndRaiseEvents() throws Exception {
		extron.bindInputToAllOutputs(4, PortType.AUDIO);
		// next skips events of other types. Port 0 in the event stands for all outputs.
		ExtronEvent all = events.next(e -> e.getEventType() == ExtronEvent.Type.OutputBindChanged);
		assertEquals(0, all.getPort());
		assertEquals(4, all.getNewValue().intValue());
		assertEquals(PortType.AUDIO, all.getPortType());

		extron.bindInputToOutput(2, 3, PortType.VIDEO);
		ExtronEvent one = events.next(e -> e.getEventType() == ExtronEvent.Type.OutputBindChanged);
		assertEquals(3, one.getPort());
		assertEquals(2, one.getNewValue().intValue());
		assertEquals(PortType.VIDEO, one.getPortType());

		assertEquals(2, extron.getOutputBind(3, PortType.VIDEO));
		// True because every audio output was tied to input 4 above.
		assertTrue(extron.isBound(new ExtronBinding(4, 3, PortType.AUDIO)));
		int[] audio = extron.getOutputBinds(PortType.AUDIO);
		// One entry per output, so 16 entries, each 4.
		assertEquals(16, audio.length);
		for (int input : audio)
			assertEquals(4, input);
		assertEquals(16, extron.getNumberOfInputs(PortType.VIDEO));
		assertEquals(16, extron.getNumberOfOutputs(PortType.AUDIO));
	}

	@Test
	public void mutesPerOutputAndForAll() throws Exception {
		// BOTH mutes video and audio of output 5.
		extron.setOutputMute(5, true, PortType.BOTH);
		assertTrue(extron.getOutputMute(5, PortType.VIDEO));
		assertTrue(extron.isOutputMute(5, true, PortType.AUDIO));
		extron.setOutputMute(6, true, PortType.AUDIO);
		// the mute status packs video in the ones bit and audio in the twos bit of each digit
		boolean[] video = extron.getOutputMutes(PortType.VIDEO);
		boolean[] audio = extron.getOutputMutes(PortType.AUDIO);
		assertTrue(video[4] && audio[4]);
		assertTrue(!video[5] && audio[5]);
		assertFalse(video[6] || audio[6]);

		// Muting every output is reported as one event on port 0 with new value 1.
		extron.setOutputMutes(true, PortType.VIDEO);
		assertTrue(extron.getOutputMute(16, PortType.VIDEO));
		ExtronEvent mute = events.next(e -> e.getEventType() == ExtronEvent.Type.OutputMuteChanged && e.getPort() == 0);
		assertEquals(1, mute.getNewValue().intValue());

		// Leaves every output unmuted for both types.
		extron.setOutputMutes(false, PortType.BOTH);
		for (boolean b : extron.getOutputMutes(PortType.AUDIO))
			assertFalse(b);
		for (boolean b : extron.getOutputMutes(PortType.VIDEO))
			assertFalse(b);
	}

	@Test
	public void inputGainIsClampedAndOutputVolumeScaled() throws Exception {
		// -30 is clamped to -18. An increment then gives -17.
		extron.setAudioInputGain(2, -30);
		assertEquals(-18, extron.getAudioInputGain(2));
		extron.incrementAudioInputGain(2);
		assertEquals(-17, extron.getAudioInputGain(2));
		ExtronEvent gain = events.next(e -> e.getEventType() == ExtronEvent.Type.InputGainChanged);
		assertEquals(2, gain.getPort());
		// From 0, a decrement gives -1.
		extron.setAudioInputGain(2, 0);
		extron.decrementAudioInputGain(2);
		assertEquals(-1, extron.getAudioInputGain(2));

		// A requested 0.5 reads back as 0.505. The event carries the same read-back value, not the
		// requested one.
		extron.setAudioOutputVolume(1, 0.5);
		assertEquals(0.505, extron.getAudioOutputVolume(1), 1e-9);
		ExtronEvent volume = events.next(e -> e.getEventType() == ExtronEvent.Type.OutputVolumeChanged);
		assertEquals(1, volume.getPort());
		assertEquals(0.505, volume.getNewValue().doubleValue(), 1e-9);
		extron.setAudioOutputVolume(1, 0.0);
		assertEquals(0.0, extron.getAudioOutputVolume(1), 0.0);
		// From 0.0, an increment reads back as 0.055.
		extron.incrementAudioOutputVolume(1);
		assertEquals(0.055, extron.getAudioOutputVolume(1), 1e-9);
	}

	@Test
	public void namesAndPresets() throws Exception {
		// names is read before the rename, yet its entry for input 3 is expected to show "Laptop".
		String[] names = extron.getInputNames();
		extron.setInputName(3, "Laptop");
		assertEquals("Laptop", extron.getInputName(3));
		assertEquals("Laptop", names[2]);
		extron.setOutputName(1, "Beamer");
		assertEquals("Beamer", extron.getOutputNames()[0]);
		extron.setPresetName(7, "Lecture");
		assertEquals("Lecture", extron.getPresetName(7));

		// Input 9 is saved as preset 7. After input 1 is tied instead, loading preset 7 must bring
		// input 9 back on every output.
		extron.bindInputToAllOutputs(9, PortType.BOTH);
		extron.savePreset(7);
		events.next(e -> e.getEventType() == ExtronEvent.Type.PresetChanged && e.getPort() == 7);
		extron.bindInputToAllOutputs(1, PortType.BOTH);
		extron.loadPreset(7);
		events.next(e -> e.getEventType() == ExtronEvent.Type.PresetRecalled && e.getPort() == 7);
		assertEquals(9, extron.getOutputBind(12, PortType.AUDIO));
		assertEquals(9, extron.getPresetTies(7, PortType.VIDEO)[0]);

		// Preset 8 is cleared, then saved with video output 2 from input 5 and audio output 3 from
		// input 6. Every output without an entry reads 0.
		extron.clearPreset(8);
		Map<Integer, Integer> video = new HashMap<Integer, Integer>();
		video.put(2, 5);
		Map<Integer, Integer> audio = new HashMap<Integer, Integer>();
		audio.put(3, 6);
		extron.savePreset(8, video, audio);
		int[] ties = extron.getPresetTies(8, PortType.VIDEO);
		assertEquals(16, ties.length);
		assertEquals(0, ties[0]);
		assertEquals(5, ties[1]);
		assertEquals(6, extron.getPresetTies(8, PortType.AUDIO)[2]);

		// The reset empties preset 7 too: all 16 ties read 0.
		extron.resetAllPresets();
		assertArrayEquals(new int[16], extron.getPresetTies(7, PortType.VIDEO));
	}

	@Test
	public void lockModeFirmwareAndTemperature() throws Exception {
		// Lock mode is set to 2 and then back to 0.
		extron.setLockMode(2);
		assertEquals(2, extron.getLockMode());
		extron.setLockMode(0);
		assertEquals(0, extron.getLockMode());
		// The temperature below comes back in Celsius: (95 - 32) × 5 / 9 = 35.
		assertEquals("1.00", extron.getFirmwareVersion());
		// the stand-in reports 95 F
		assertEquals(35.0, extron.getDeviceTemperature(), 1e-9);
	}

	@Test
	public void frontPanelChangesBecomeEvents() throws Exception {
		standIn.writeToStdin("3*5!\n");
		ExtronEvent tie = events.next(e -> e.getEventType() == ExtronEvent.Type.OutputBindChanged);
		assertEquals(5, tie.getPort());
		assertEquals(3, tie.getNewValue().intValue());
		assertEquals(PortType.BOTH, tie.getPortType());
		standIn.writeToStdin("1X\n");
		assertEquals(1, events.next(e -> e.getEventType() == ExtronEvent.Type.ExeChanged).getNewValue().intValue());
		// Sets the mode back to 0 without waiting for its event; clearEvents drops that event
		// before the next test.
		standIn.writeToStdin("0X\n");
	}

	@Test
	public void deviceErrorsBecomeExtronExceptions() throws Exception {
		try {
			// Output 17 is beyond the 16 outputs, and the device's error text reaches the
			// ExtronException message.
			extron.bindInputToOutput(1, 17, PortType.VIDEO);
			fail("output 17 of 16 accepted");
		} catch (ExtronException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid output number"));
		}
		try {
			// A query for BOTH is rejected with IllegalArgumentException.
			extron.getOutputBind(1, PortType.BOTH);
			fail("BOTH accepted for a query");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void anObserverAsksTheSwitcherWhileToldOfAVolumeChange() throws Exception {
		// as a subscribeC of the GenericPublisher does
		CompletableFuture<String> answer = new CompletableFuture<String>();
		// The observer calls back into the client from inside notify. The five-second limit on the
		// answer requires that query not to block.
		Observer<ExtronEvent> asking = (sender, event, filter) -> {
			if (event.getEventType() == ExtronEvent.Type.OutputVolumeChanged)
				try {
					answer.complete(extron.getFirmwareVersion());
				} catch (ExtronException e) {
					answer.completeExceptionally(e);
				}
		};
		extron.addObserver(asking);
		try {
			extron.setAudioOutputVolume(2, 0.5);
			assertEquals("1.00", answer.get(5, TimeUnit.SECONDS));
		} finally {
			// Removed in finally so it does not react to events in later tests.
			extron.removeObserver(asking);
		}
	}
}
