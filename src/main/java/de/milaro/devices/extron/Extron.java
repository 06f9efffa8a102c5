/*
 * Declares the control surface of a matrix switcher: tying inputs to outputs, output muting, audio
 * input gain, presets, lock mode and firmware queries. Most of these are split by PortType, so
 * video and audio are handled apart. It extends Observable of ExtronEvent, so implementations can
 * report device changes to listeners. Connection handling (disconnect, reconnect, close) sits
 * beside the device commands.
 */
package de.milaro.devices.extron;

import de.milaro.core.base.event.Observable;
import de.milaro.devices.extron.ExtronImpl.ExtronException;

import java.io.IOException;
import java.util.Map;

public interface Extron extends Observable<ExtronEvent> {
	
	public void disconnect();
	public void reconnect() throws IOException;
	public boolean isBound(ExtronBinding binding) throws ExtronException;
	public boolean isBound(int input, int output, PortType type) throws ExtronException;
	public boolean isConnected();
	public boolean isOutputMute(int output, boolean muted, PortType type) throws ExtronException; 
	public void close();
	public void bindInputToOutput(int input, int output, PortType type) throws ExtronException;
	public void bindInputToAllOutputs(int input, PortType type) throws ExtronException;

	public int getOutputBind(int output, PortType type) throws ExtronException;
	public int[] getOutputBinds(PortType type) throws ExtronException;

	public void setOutputMute(int output, boolean mute, PortType type) throws ExtronException;
	public boolean getOutputMute(int output, PortType type) throws ExtronException;
	public boolean[] getOutputMutes(PortType type) throws ExtronException;
	public void setOutputMutes(boolean mute, PortType type) throws ExtronException;

	public void setAudioInputGain(int audioInput, int gain) throws ExtronException;
	public void setBinding(ExtronBinding binding) throws ExtronException;
	public void incrementAudioInputGain(int audioInput) throws ExtronException;
	public void decrementAudioInputGain(int audioInput) throws ExtronException;
	public int getAudioInputGain(int audioInput) throws ExtronException;
	
	public int getNumberOfInputs(PortType type) throws ExtronException;
	public int getNumberOfOutputs(PortType type) throws ExtronException;

	public void savePreset(int preset) throws ExtronException;
	/**
	 * The shown implementations write each map entry as value*key, ending video entries with & and
	 * audio entries with $, so each value goes before the star and its key after it.
	 */
	public void savePreset(int preset, Map<Integer, Integer> videoBinds, Map<Integer, Integer> audioBinds) throws ExtronException;
	public void loadPreset(int preset) throws ExtronException;
	public void clearPreset(int preset) throws ExtronException;
	
	public void setLockMode(int mode) throws ExtronException;
	public int getLockMode() throws ExtronException;
	
	public void resetAllPresets() throws ExtronException;
	
	public String getFirmwareVersion() throws ExtronException;
	
	public int[] getPresetTies(int preset, PortType type) throws ExtronException;
	
	/**
	 * BOTH is refused with an IllegalArgumentException by getPresetTies in both shown
	 * implementations, which can query only one plane at a time.
	 */
	public enum PortType {
		VIDEO, AUDIO, BOTH
	}
}
