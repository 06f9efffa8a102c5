/*
 * Extends the common switcher contract with output volume as a fraction, stepwise volume changes,
 * the device temperature, and names for presets, inputs and outputs. ExtronMVX_VGA_AImpl converts
 * volume to device steps and caches the full input and output name lists after their first
 * retrieval.
 */
package de.milaro.devices.extron;

import de.milaro.devices.extron.ExtronImpl.ExtronException;

public interface ExtronMVX_VGA_A extends Extron {

	public void setAudioOutputVolume(int output, double volume) throws ExtronException;
	public void incrementAudioOutputVolume(int output) throws ExtronException;
	public void decrementAudioOutputVolume(int output) throws ExtronException;
	public double getAudioOutputVolume(int output) throws ExtronException;
	
	public double getDeviceTemperature() throws ExtronException;
	
	public void setPresetName(int preset, String name) throws ExtronException;
	public String getPresetName(int preset) throws ExtronException;
	
	public void setInputName(int input, String name) throws ExtronException;
	public String getInputName(int input) throws ExtronException;
	
	public void setOutputName(int output, String name) throws ExtronException;
	public String getOutputName(int output) throws ExtronException;
	
	public String[] getInputNames() throws ExtronException;
	public String[] getOutputNames() throws ExtronException;
	
}
