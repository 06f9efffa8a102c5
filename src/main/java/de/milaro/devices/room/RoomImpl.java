/*
 * Holds a room's size as a replaceable Position. The x/y constructor just wraps both values into a
 * new Position.
 */
package de.milaro.devices.room;

import de.milaro.core.base.type.Position;

public class RoomImpl implements Room {

	private Position dimension;

	public RoomImpl(double x, double y) {
		this(new Position(x, y));
	}

	public RoomImpl(Position dimension) {
		super();
		this.dimension = dimension;
	}

	@Override
	public Position getDimension() {
		return dimension;
	}

	@Override
	public void setDimension(Position dimension) {
		this.dimension = dimension;
	}

}
