package de.milaro.devices.projectors;

import java.io.IOException;

/**
 * The Interface ImageQualityProjector defines the methods to control an image quality of a projector.
 *
 */
public interface ImageQualityProjector extends Projector {
	
	/** The brightness state. */
	public static final String BRIGHTNESS_STATE = "Brightness";
	
	/** The contrast state. */
	public static final String CONTRAST_STATE = "Contrast";

	/** The sharpness state. */
	public static final String SHARPNESS_STATE = "Sharpness";
	
	/**
	 * Sets the brightness.
	 *
	 * @param brightness the brightness value to set
	 * @throws ProjectorException the projector exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void setBrightness(int brightness) throws Projector.ProjectorException, IOException;
	
	/**
	 * Gets the brightness.
	 *
	 * @return the brightness value
	 */
	public Integer getBrightness();

	/**
	 * Sets the contrast.
	 *
	 * @param contrast the contrast value to set
	 * @throws ProjectorException the projector exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void setContrast(int contrast) throws Projector.ProjectorException, IOException;
	
	/**
	 * Gets the contrast.
	 *
	 * @return the contrast value
	 */
	public Integer getContrast();
	
	/**
	 * Sets the sharpness.
	 *
	 * @param sharpness the sharpness value to set
	 * @throws ProjectorException the projector exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void setSharpness(int sharpness) throws Projector.ProjectorException, IOException;
	
	/**
	 * Gets the sharpness.
	 *
	 * @return the sharpness value
	 */
	public Integer getSharpness();
	
}
