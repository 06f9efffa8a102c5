/*
 * Describes a tracked user whose body position, orientation, head position, rotation and tag can
 * be read and replaced, and who can be observed for UserEvents.
 */
package de.milaro.devices.user;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.type.Position;

public interface User extends Observable<User.UserEvent> {

	Position getPosition();

	void setPosition(Position position);	
	
	Position getOrientation();

	void setOrientation(Position position);	
	
	Position getHeadPosition();

	void setHeadPosition(Position position);	
	
	
	Position getRotation();

	void setRotation(Position position);	
	
	/**
	 * Replaces body position, head position and rotation in one call; orientation is not part of
	 * it.
	 */
	void setAllPosition(Position position, Position headPosition, Position rotation);
	
	void setTag(String tag);
	
	String getTag();
	
	/**
	 * Carries only the kind of change, not the new values, so a listener must read them back from
	 * the user.
	 */
	@TypeName("user-event")
	class UserEvent extends AbstractTypedEvent<UserEvent.Type> {
	    
		@TypeName("user-event-type")
		public enum Type {
		    POSITION_CHANGED_EVENT,
		    ORIENTATION_CHANGED_EVENT;
		}
		
		@DeserializationConstructor
		public UserEvent(@P("EventType") Type type) {
		    super(type);
		}


	}
	
}
