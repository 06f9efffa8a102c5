package de.milaro.devices.room;

import de.milaro.core.base.type.Position;

/**
 * Define room interface in MMIS.
 */
public interface Room {

	/**
	 * @return size of the room
	 */
	public Position getDimension();

	/**
	 * Set room size.
	 * 
	 * @param dimension size of the room
	 */
	public void setDimension(Position dimension);

}
