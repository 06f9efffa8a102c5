package de.milaro.devices.sensfloor;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedTimedEvent;
import de.milaro.devices.sensfloor.message.SensFloorMessage;

/**
 * The event, if any status change of the SensFloor occurs, including parameters to share status changes.
 */
@TypeName("sensfloor-event")
public class SensFloorEvent extends AbstractTypedTimedEvent<SensFloorEvent.Type> {

	@TypeName("sensfloor-event-type")
	public static enum Type {
		/**
		 * Only MESSAGE_RECEIVED events expose a message. Events of other types leave it null.
		 */
		CONNECTED, DISCONNECTED, RECONNECTING, MESSAGE_RECEIVED
	}

	private SensFloorMessage message;

	/**
	 * @param type
	 *            The tye of the event that occured at the SensFloor device.
	 */
	public SensFloorEvent(Type type) {
		// Stamped with the creation time and carries no message.
		super(type, System.currentTimeMillis());
	}

	/**
	 * Convenience constructor see {@link SensFloorEvent#SensFloorEvent(Type, long, SensFloorMessage)}.
	 * 
	 * @param message
	 *            The message received by the SensFloor.
	 */
	public SensFloorEvent(SensFloorMessage message) {
		this(Type.MESSAGE_RECEIVED, System.currentTimeMillis(), message);
	}

	/**
	 * Full parameterized constructor.
	 * 
	 * @param type
	 *            The occured type of the event.
	 * @param timeStamp
	 *            The timestamp of the event.
	 * @param message
	 *            If the occured event is of type {@link Type#MESSAGE_RECEIVED} then this parameter should be set to the
	 *            received {@link SensFloorMessage}. Otherwise the parameter will be ignored.
	 */
	@Deprecated
	@DeserializationConstructor
	public SensFloorEvent(@P("EventType") Type type, @P("EventMillis") long timeStamp,
			@P("Message") SensFloorMessage message) {
		// The message is stored whatever the type, but getMessage only returns it for
		// MESSAGE_RECEIVED.
		super(type, timeStamp);
		this.message = message;
	}

	/**
	 * @return If this event is of type {@link Type#MESSAGE_RECEIVED}, the message received from the SensFloor is
	 *         returned. Otherwise, a {@link SensFloorException} is thrown.
	 * @throws SensFloorException
	 *             If this event is not of type {@link Type#MESSAGE_RECEIVED}.
	 */
	public SensFloorMessage getMessage() throws SensFloorException {
		// Throws for any other type, even if a message was passed to the full constructor.
		if (getEventType() != Type.MESSAGE_RECEIVED) {
			throw new SensFloorException("event doesn't contain a message");
		}
		return message;
	}

	@Override
	public String toString() {
		String s = getEventType().toString();
		if (getEventType() != Type.MESSAGE_RECEIVED) {
			return s;
		}

		try {
			// Cannot throw here, because the type was checked just above.
			s += ": " + getMessage();
		} catch (SensFloorException e) {
			// can never happen
		}

		return s;
	}

}
