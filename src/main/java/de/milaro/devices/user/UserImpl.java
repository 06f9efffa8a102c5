/*
 * Keeps a user's pose in plain fields and announces changes through AbstractObservable.fireEvent.
 * Most setters compare the new Position by reference, so passing a new object with equal
 * coordinates still fires an event, while passing the stored object does not. Head-position
 * changes are reported as POSITION_CHANGED_EVENT because the event type has no separate head
 * entry. setRotation and setTag fire nothing, and the constructors assign fields directly, so
 * creating a user never notifies anyone.
 */
package de.milaro.devices.user;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.type.Position;

public class UserImpl extends AbstractObservable<User.UserEvent> implements User {

	private String tag;

	private Position position;

	private Position orientation;

	private Position headPosition;

	private Position rotation;

	/**
	 * The head position starts as the body position and the rotation as the orientation, both
	 * sharing the same objects.
	 */
	public UserImpl(String tag, Position position, Position orientation) {
		this.position = position;
		this.orientation = orientation;
		setTag(tag);
		this.headPosition = position;
		this.rotation = orientation;
	}
	
	public UserImpl(String tag, Position position, Position orientation, Position headPosition, Position rotation) {
		setTag(tag);
		this.position = position;
		this.orientation = orientation;
		this.headPosition = headPosition;
		this.rotation = rotation;
	}

	@Override
	public Position getPosition() {
		return position;
	}

	@Override
	public void setPosition(Position position) {
		// Reference comparison, not equals: only a different Position instance counts as a change.
		if (position != this.position) {
			this.position = position;
			fireEvent(new UserEvent(UserEvent.Type.POSITION_CHANGED_EVENT));
		}
	}

	@Override
	public Position getOrientation() {
		return orientation;
	}

	@Override
	public void setOrientation(Position orientation) {
		if (orientation != this.orientation) {
			this.orientation = orientation;
			fireEvent(new UserEvent(UserEvent.Type.ORIENTATION_CHANGED_EVENT));
		}
	}

	@Override
	public Position getHeadPosition() {
		return headPosition;
	}

	@Override
	public void setHeadPosition(Position headPosition) {
		if (headPosition != this.headPosition) {
			this.headPosition = headPosition;
			fireEvent(new UserEvent(UserEvent.Type.POSITION_CHANGED_EVENT));
		}
	}

	/**
	 * Fires one POSITION_CHANGED_EVENT every time, with no change check, even when all three
	 * values are the ones already stored.
	 */
	@Override
	public void setAllPosition(Position position, Position headPosition,
			Position rotation) {
		this.position=position;
		this.headPosition=headPosition;
		this.rotation=rotation;
		fireEvent(new UserEvent(UserEvent.Type.POSITION_CHANGED_EVENT));
		
	}

	@Override
	public Position getRotation() {
		return this.rotation;
	}

	/**
	 * Unlike the other pose setters, a rotation change fires no event.
	 */
	@Override
	public void setRotation(Position position) {
		this.rotation=position;
		
	}

	@Override
	public void setTag(String tag) {
		this.tag=tag;
	}

	@Override
	public String getTag() {
		return tag;
	}

}
