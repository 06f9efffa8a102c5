/*
 * Declares a projector command set in which every setter takes its value as a String named by @P,
 * including numeric-sounding settings such as brightness, contrast and volume. One auto-setup
 * command takes no value. Getters exist for only part of the settable values, and getLampAge
 * reports a value that has no setter.
 */
package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.annotation.P;
import de.milaro.devices.projectors.Projector;

import java.io.IOException;

public interface IEpsonEMP_82 extends Projector {

	public abstract void setMuteScreen(@P(value = "muteScreen") String mute)
			throws IOException, ProjectorException;

	public abstract void setAutoKeyStone(@P(value = "autoKey") String autoKey)
			throws IOException, ProjectorException;

	public abstract void setColorMode(@P(value = "color") String color)
			throws IOException, ProjectorException;

	public abstract void setLuminance(@P(value = "luminance") String luminance)
			throws IOException, ProjectorException;

	public abstract void setFreeze(@P(value = "freeze") String freeze)
			throws IOException, ProjectorException;

	public abstract void setHReverse(@P(value = "reverse") String reverse)
			throws IOException, ProjectorException;

	public abstract void setVReverse(@P(value = "reverse") String reverse)
			throws IOException, ProjectorException;

	public abstract void setAutoSetup() throws IOException, ProjectorException;

	public abstract void setVolume(@P(value = "volume") String volume)
			throws IOException, ProjectorException;

	/**
	 * Brightness is passed as a String here, unlike the int parameter of the Canon driver's
	 * setBrightness.
	 */
	public abstract void setBrightness(
			@P(value = "brightness") String brightness) throws IOException,
			ProjectorException;

	public abstract void setContrast(@P(value = "contrast") String contrast)
			throws IOException, ProjectorException;

	public abstract void setColor(@P(value = "color") String color)
			throws IOException, ProjectorException;

	public abstract void setVKeystone(@P(value = "vKeyStone") String vKeyStone)
			throws IOException, ProjectorException;

	/**
	 * Getters cover screen mute, auto keystone, color mode, luminance, freeze and both reverses.
	 * Volume, brightness, contrast, color and vertical keystone have setters only.
	 */
	public abstract String getMuteScreen();

	public abstract String getAutoKeyStone();

	public abstract String getColorMode();

	/**
	 * The only getter here whose return type is not String.
	 */
	public abstract Long getLampAge();

	public abstract String getLuminance();

	public abstract String getFreeze();

	public abstract String getHReverse();

	public abstract String getVReverse();

}
