package de.milaro.devices.eib.devices;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;
import de.milaro.devices.eib.EIB;

import javax.naming.TimeLimitExceededException;

/**
 * This service represents a temperature sensor that provides information w.r.t. the current temperature.
 * 
 *
 */
public interface TemperatureSensor extends Observable<TemperatureSensor.Event> {
	
	/**
	 * Returns the current temperature.
	 */
	public float getTemperature();

	/**
	 * Returns the current temperature by a blocking method call.
	 * 
	 * @param forceRefresh if true the method waits for a renewed reading from the sensor
	 */
	public float getTemperature(boolean forceRefresh)
			throws InterruptedException, EIB.EIBException;

	/**
	 * Returns the current temperature by a blocking method call.
	 * 
	 * @param maxWaitTimeMillis maximum time to wait before timing out : -1 = forever &gt; 0 = return in less than maxWaitTimeMillis
	 */
	public float getTemperature(long maxWaitTimeMillis)
			throws TimeLimitExceededException, InterruptedException,
			EIB.EIBException;

	public boolean refreshStatus();

	public void cleanup();

	/**
	 * Event of this service.
	 */
	@TypeName("temperature-sensor-event")
	public static class Event extends AbstractTypedEvent<Event.Type> {

		/**
		 * A single event type exists, so listeners need not switch on the type.
		 */
		public static enum Type {
			TemperatureSensorStatusChanged,
		}

		/**
		 * Holds the value decoded by the implementation. It can be NaN when the raw reading was
		 * -1.
		 */
		private float temperature;

		@DeserializationConstructor
		public Event(
				@P("EventType") TemperatureSensor.Event.Type eventtype,
				@P("Temperature") float temperature) {
			super(eventtype);
			this.temperature = temperature;
		}

		public float getTemperature() {
			return temperature;
		}
	}

}
