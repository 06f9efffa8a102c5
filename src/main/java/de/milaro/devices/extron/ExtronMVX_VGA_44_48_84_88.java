/*
 * Adds a per-port video delay and a two-valued audio output level to the common switcher contract,
 * for the model family served by ExtronMVX_VGA_44_48_84_88Impl.
 */
package de.milaro.devices.extron;

import de.milaro.devices.extron.ExtronImpl.ExtronException;

public interface ExtronMVX_VGA_44_48_84_88 extends Extron {

	public void setVideoDelay(int port, double secs) throws ExtronException;
	public double getVideoDelay(int port) throws ExtronException;
	public void resetVideoDelays() throws ExtronException;
	
	public void setAudioOutputLevel(int outputPort, int level) throws ExtronException;
	public int getAudioOutputLevel(int outputPort) throws ExtronException;

}
