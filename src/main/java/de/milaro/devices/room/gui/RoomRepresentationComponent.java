/*
 * GUI component for a Room that caches the room's dimension, starting at 1 by 1. It reloads the
 * dimension on initialize and whenever a ConnectionStatusEvent reports a connection.
 */
package de.milaro.devices.room.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.ComponentResizeEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.room.Room;

public class RoomRepresentationComponent extends AbstractRepresentationComponent<Room> {

	private static final long serialVersionUID = 9103560244550954985L;

	private Position dimension = new Position(1, 1);

	public RoomRepresentationComponent() {
		super(100, Room.class, "Room");
	}

	@Override
	public void initialize() {
		refresh();
	}

	@Override
	public Position getRepresentationDimension() {
		return dimension;
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
		super.notify(sender, event, filter);

		if (event instanceof ConnectionStatusEvent && ((ConnectionStatusEvent) event).isConnected()) {
			refresh();
		}
	}

	@Override
	public void close() {

	}

	/**
	 * The dimension is copied only while the device is held available, and the device is then
	 * released. A ComponentResizeEvent tells listeners to lay out again. If availability fails,
	 * the old size stays.
	 */
	private void refresh() {
		if (getDevice().tryEnsureAvailability()) {
			dimension = getDevice().getDevice().getDimension();
			getDevice().releaseAvailability();
			fireEvent(new ComponentResizeEvent());
		}
	}
}
