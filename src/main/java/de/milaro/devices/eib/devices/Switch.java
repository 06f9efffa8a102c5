/*
 * Defines the switch service. Callers can simulate a press or ask for a status refresh. Observers
 * receive Event objects that carry the event type and the on/off state that resulted.
 */
package de.milaro.devices.eib.devices;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;

/**
 * Abstract interface for switches (such as light switches)
 * 
 */
public interface Switch extends Observable<Switch.Event> {

	boolean simulateSwitchPress(boolean on);

	boolean refreshStatus();

	/**
	 * Event of this service.
	 */
	@TypeName("switch-event")
	public static class Event extends AbstractTypedEvent<Event.Type> {

		/**
		 * SwitchPressed is the only type, so every event of this service reports a press.
		 */
		public static enum Type {
			SwitchPressed,
		}

		private boolean switchedOn;

		@DeserializationConstructor
		public Event(@P("EventType") Type eventtype,
				@P("SwitchedOn") boolean onOffStatus) {
			super(eventtype);
			this.switchedOn = onOffStatus;
		}

		public boolean isSwitchedOn() {
			return switchedOn;
		}
	}
}
