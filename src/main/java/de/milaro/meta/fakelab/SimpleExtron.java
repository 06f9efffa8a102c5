/*
 * Keeps the full state of a 16-input, 16-output audio/video switcher in memory, with no device
 * I/O: port names, per-output audio and video bindings, mute flags and a preset table, all in
 * arrays indexed by port number minus one. The bind and mute setters write the arrays first and
 * then notify observers through fireEvent. The bulk variants loop over outputs
 * 1..getNumberOfOutputs and call the single-port setter, so each output fires its own event. Most
 * array getters return copies. The connection methods only flip a flag.
 */
package de.milaro.meta.fakelab;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.devices.extron.Extron;
import de.milaro.devices.extron.ExtronBinding;
import de.milaro.devices.extron.ExtronEvent;
import de.milaro.devices.extron.ExtronImpl;
import de.milaro.devices.extron.ExtronMVX_VGA_A;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class SimpleExtron extends AbstractObservable<ExtronEvent>
		implements ExtronMVX_VGA_A {

	/**
	 * Both port ranges are 1..16 for every PortType, since getNumberOfInputs and
	 * getNumberOfOutputs ignore the type. Every array index is port - 1, so port 0 or 17 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int INPUTS = 16;
	private static final int OUTPUTS = 16;

	/**
	 * Starts true, so a new instance reports connected without a call to reconnect. disconnect and
	 * close set it to false, and reconnect sets it back.
	 */
	private boolean connected = true;

	private String[] inputNames = new String[INPUTS];
	private boolean[] muteAudio = new boolean[OUTPUTS];
	private boolean[] muteVideo = new boolean[OUTPUTS];
	private String[] outputNames = new String[OUTPUTS];
	/**
	 * Input bound to each output (index: output - 1, value: 1-based input).
	 * A value of 0 means "no input is bound".
	 */
	private int[] outputAudio = new int[OUTPUTS];
	/**
	 * Same layout as outputAudio, but for video. After an AUDIO-only or VIDEO-only bind, the two
	 * arrays can hold different inputs for the same output.
	 */
	private int[] outputVideo = new int[OUTPUTS];
	/**
	 * The constructor sets every entry to 1 and no method here changes it. getPresetTies returns
	 * this array for any preset and type.
	 */
	private int[] preset = new int[OUTPUTS];

	/**
	 * Default names are 1-based, so index 0 holds "in1" and "out1". Every output starts unbound
	 * (0) and unmuted.
	 */
	public SimpleExtron() {
		for (int i = 0; i < INPUTS; i++) {
			inputNames[i] = "in" + (i + 1);
		}
		for (int i = 0; i < OUTPUTS; i++) {
			muteAudio[i] = false;
			muteVideo[i] = false;
			outputNames[i] = "out" + (i + 1);
			outputAudio[i] = 0;
			outputVideo[i] = 0;
			preset[i] = 1;
		}
	}

	@Override
	public void close() {
		// Delegates to disconnect, so close and disconnect leave the same state, and a later
		// reconnect sets the flag true again.
		disconnect();
	}

	@Override
	public void disconnect() {
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void reconnect() throws IOException {
		connected = true;
	}

	@Override
	public void bindInputToOutput(int input, int output, Extron.PortType type)
			throws ExtronImpl.ExtronException {
		// BOTH writes the same input into both arrays. The event fires only after the arrays
		// change, so a listener that reads back through getOutputBind sees the new value.
		switch (type) {
		case AUDIO:
			outputAudio[output - 1] = input;
			break;
		case VIDEO:
			outputVideo[output - 1] = input;
			break;
		case BOTH:
			outputAudio[output - 1] = input;
			outputVideo[output - 1] = input;
			break;
		default:
			throw new AssertionError("oops");
		}
		// The event carries output, input and the type as passed, BOTH included. There is no
		// equality check, so rebinding the same input still fires an event.
		fireEvent(new ExtronEvent(ExtronEvent.Type.OutputBindChanged, output,
				input, type));
	}

	@Override
	public void bindInputToAllOutputs(int input, Extron.PortType type)
			throws ExtronImpl.ExtronException {
		// Calls bindInputToOutput for outputs 1..16, so listeners get 16 OutputBindChanged events.
		// An exception on one output stops the loop, leaving earlier outputs already rebound.
		for (int i = 1; i <= this.getNumberOfOutputs(type); i++) {
			this.bindInputToOutput(input, i, type);
		}
	}

	@Override
	public int getNumberOfInputs(Extron.PortType type) throws ExtronImpl.ExtronException {
		return INPUTS;
	}

	@Override
	public int getNumberOfOutputs(Extron.PortType type) throws ExtronImpl.ExtronException {
		return OUTPUTS;
	}

	@Override
	public String getInputName(int input) throws ExtronImpl.ExtronException {
		// getInputName(1) returns "in1" until the name is renamed. new String gives the caller a
		// distinct object, and throws NullPointerException if the stored name is null.
		return new String(inputNames[input - 1]);
	}

	@Override
	public String getOutputName(int output) throws ExtronImpl.ExtronException {
		return new String(outputNames[output - 1]);
	}

	@Override
	public String[] getInputNames() throws ExtronImpl.ExtronException {
		// Arrays.copyOf returns a new 16-element array, so a caller replacing entries doesn't
		// touch inputNames, though the String elements are shared.
		return Arrays.copyOf(inputNames, inputNames.length);
	}

	@Override
	public String[] getOutputNames() throws ExtronImpl.ExtronException {
		return Arrays.copyOf(outputNames, outputNames.length);
	}

	@Override
	public int getOutputBind(int output, Extron.PortType type) throws ExtronImpl.ExtronException {
		// One int cannot report two arrays that may differ, so BOTH throws
		// IllegalArgumentException. isBound accepts BOTH when both sides need checking.
		switch (type) {
		case AUDIO:
			return outputAudio[output - 1];
		case VIDEO:
			return outputVideo[output - 1];
		case BOTH:
			throw new IllegalArgumentException("port type == BOTH");
		default:
			throw new AssertionError("oops");
		}
	}

	@Override
	public int[] getOutputBinds(Extron.PortType type) throws ExtronImpl.ExtronException {
		// The copy is indexed by output - 1. For example, on a fresh instance, after
		// bindInputToOutput(3, 2, VIDEO) the VIDEO copy holds 3 at index 1 and 0 everywhere else.
		switch (type) {
		case AUDIO:
			return Arrays.copyOf(outputAudio, outputAudio.length);
		case VIDEO:
			return Arrays.copyOf(outputVideo, outputVideo.length);
		case BOTH:
			throw new IllegalArgumentException("port type == BOTH");
		default:
			throw new AssertionError("oops");
		}
	}

	@Override
	public boolean getOutputMute(int output, Extron.PortType type)
			throws ExtronImpl.ExtronException {
		switch (type) {
		case AUDIO:
			return muteAudio[output - 1];
		case VIDEO:
			return muteVideo[output - 1];
		case BOTH:
			throw new IllegalArgumentException("port type == BOTH");
		default:
			throw new AssertionError("oops");
		}
	}

	@Override
	public boolean[] getOutputMutes(Extron.PortType type) throws ExtronImpl.ExtronException {
		switch (type) {
		case AUDIO:
			return Arrays.copyOf(muteAudio, muteAudio.length);
		case VIDEO:
			return Arrays.copyOf(muteVideo, muteVideo.length);
		case BOTH:
			throw new IllegalArgumentException("port type == BOTH");
		default:
			throw new AssertionError("oops");
		}
	}

	@Override
	public int[] getPresetTies(int preset, Extron.PortType type)
			throws ExtronImpl.ExtronException {
		return this.preset;
	}

	@Override
	public boolean isBound(ExtronBinding binding) throws ExtronImpl.ExtronException {
		// Unpacks input, output and type and defers to the int overload, so a binding with type
		// BOTH is accepted here.
		return isBound(binding.input, binding.output, binding.type);
	}

	@Override
	public boolean isBound(int input, int output, Extron.PortType type)
			throws ExtronImpl.ExtronException {
		// BOTH is true only when audio and video of that output both equal input. For example,
		// audio 3 with video 5 gives false for input 3. Input 0 matches an unbound output.
		switch (type) {
		case AUDIO:
			return outputAudio[output - 1] == input;
		case VIDEO:
			return outputVideo[output - 1] == input;
		case BOTH:
			if (outputAudio[output - 1] == input) {
				return outputVideo[output - 1] == input;
			}
			else {
				return false;
			}
		default:
			throw new AssertionError("oops");
		}
	}

	@Override
	public boolean isOutputMute(int output, boolean muted, Extron.PortType type)
			throws ExtronImpl.ExtronException {
		// Compares the stored flag with muted instead of returning it, so isOutputMute(o, false,
		// AUDIO) is true for an unmuted output. BOTH requires both flags to match.
		switch (type) {
		case AUDIO:
			return muteAudio[output - 1] == muted;
		case VIDEO:
			return muteVideo[output - 1] == muted;
		case BOTH:
			if (muteAudio[output - 1] == muted) {
				return muteVideo[output - 1] == muted;
			}
			else {
				return false;
			}
		default:
			throw new AssertionError("oops");
		}
	}

	@Override
	public void setBinding(ExtronBinding binding) throws ExtronImpl.ExtronException {
		// Goes through bindInputToOutput, so a binding object triggers the same array writes and
		// OutputBindChanged event as the int form.
		bindInputToOutput(binding.input, binding.output, binding.type);
	}

	@Override
	public void setInputName(int input, String name) throws ExtronImpl.ExtronException {
		inputNames[input - 1] = name;
	}

	@Override
	public void setOutputName(int output, String name) throws ExtronImpl.ExtronException {
		outputNames[output - 1] = name;
	}

	@Override
	public void setOutputMute(int output, boolean muted, Extron.PortType type)
			throws ExtronImpl.ExtronException {
		switch (type) {
		case AUDIO:
			muteAudio[output - 1] = muted;
			break;
		case VIDEO:
			muteVideo[output - 1] = muted;
			break;
		case BOTH:
			muteAudio[output - 1] = muted;
			muteVideo[output - 1] = muted;
			break;
		default:
			throw new AssertionError("oops");
		}
		// The mute state travels in the event's input slot, as 1 for muted and 0 for unmuted. The
		// event fires even when the flag was already set.
		fireEvent(new ExtronEvent(ExtronEvent.Type.OutputMuteChanged, output,
				muted ? 1 : 0, type));
	}

	@Override
	public void setOutputMutes(boolean muted, Extron.PortType type)
			throws ExtronImpl.ExtronException {
		// Calls setOutputMute for outputs 1..16, firing one OutputMuteChanged event per output, 16
		// in all.
		for (int i = 1; i <= this.getNumberOfOutputs(type); i++) {
			this.setOutputMute(i, muted, type);
		}
	}

	@Override
	public void setAudioInputGain(int input, int dB) throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public void incrementAudioInputGain(int input) throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public void decrementAudioInputGain(int input) throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public int getAudioInputGain(int input) throws ExtronImpl.ExtronException {
		return 0;
	}

	@Override
	public void savePreset(int preset) throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public void savePreset(int preset, Map<Integer, Integer> videoBinds,
			Map<Integer, Integer> audioBinds) throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public void loadPreset(int preset) throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public void clearPreset(int preset) throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public void setLockMode(int mode) throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public int getLockMode() throws ExtronImpl.ExtronException {
		return 0;
	}

	@Override
	public void resetAllPresets() throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public String getFirmwareVersion() throws ExtronImpl.ExtronException {
		return "42";
	}

	@Override
	public void setAudioOutputVolume(int output, double volume)
			throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public void incrementAudioOutputVolume(int output) throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public void decrementAudioOutputVolume(int output) throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public double getAudioOutputVolume(int output) throws ExtronImpl.ExtronException {
		return 0.0;
	}

	@Override
	public double getDeviceTemperature() throws ExtronImpl.ExtronException {
		return 42.0;
	}

	@Override
	public void setPresetName(int preset, String name) throws ExtronImpl.ExtronException {
		throw new AssertionError("Not implemented.");
	}

	@Override
	public String getPresetName(int preset) throws ExtronImpl.ExtronException {
		return null;
	}
}
