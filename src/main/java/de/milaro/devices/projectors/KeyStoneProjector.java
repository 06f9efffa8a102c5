package de.milaro.devices.projectors;

import java.io.IOException;

/**
 * The Interface KeyStoneProjector describes the methods to control the Keystone
 * correction mode of the projector.
 *
 */
public interface KeyStoneProjector extends Projector {
	
	/** The verticalkeystone state. */
	public static final String VERTICALKEYSTONE_STATE           = "VerticalKeystone";
	
	/** The horizontalkeystone state. */
	public static final String HORIZONTALKEYSTONE_STATE = "HorizontalKeystone";
	
	/**
	 * Sets the vertical keystone.
	 *
	 * @param verticalKeystone the vertical keystone value to set
	 * @throws ProjectorException the projector exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void setVerticalKeystone(int verticalKeystone) throws Projector.ProjectorException, IOException;
	
	/**
	 * Gets the vertical keystone.
	 *
	 * @return the vertical keystone value
	 */
	public Integer getVerticalKeystone();
	
	/**
	 * Sets the horizontal keystone.
	 *
	 * @param horizontalKeystone the horizontal keystone value to set
	 * @throws ProjectorException the projector exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void setHorizontalKeystone(int horizontalKeystone) throws Projector.ProjectorException, IOException;
	
	/**
	 * Gets the horizontal keystone.
	 *
	 * @return the horizontal keystone value
	 */
	public Integer getHorizontalKeystone();
	

	
}
