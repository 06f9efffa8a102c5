package de.milaro.devices.pensensor2;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;

/**
 * This is the type name used for serialized values of this interface.
 */
@TypeName("PenSensor")
public interface PenSensor extends Observable<PenSensor.Event> {
	/**
	 * Get the number of attached pen sensors.
	 * 
	 * @return Number of pen sensors.
	 */
	public int getSensorCount();
	/**
	 * Set the threshold of a sensor.
	 * 
	 * @param sensorIndex	Index of the pen sensor which will be changed.
	 * @param value	New value of the threshold.
	 */
	public void setThreshold(int sensorIndex, int value);
	/**
	 * Get the current threshold of a specified sensor.
	 * 
	 * @param sensorIndex	Index of the pen sensor.
	 * @return Current threshold.
	 */
	public int getThreshold(int sensorIndex);
	/**
	 * Get the current value of a photoresistor. 
	 * 
	 * @param sensorIndex	Index of the pen sensor.
	 * @return Current value of the photoresistor.
	 */ 
	public int getSensorValue(int sensorIndex);
	/**
	 * Check whether a pen is taken or not. 
	 * 
	 * @param	sensorIndex Index of the pen sensor.
	 * @return true if the pen is taken.
	 */ 
	public boolean isPenTaken(int sensorIndex);
	/**
	 * Set the brightness of a light emitting diode that is located in 
	 * the pen that is inserted in the pen sensor that specified by the given index. 
	 * @param sensorIndex Index of the used pen sensor. 
	 * @param value	Brightness of the light emitting diode. 
	 */
	public void setLight(int sensorIndex, int value);
	/**
	 * Get the current light state of a specified LED.
	 * 
	 * @param sensorIndex	Index of the specified pen sensor.	
	 * @return	Light state of the light emitting diode. 
	 */
	public boolean getLight(int sensorIndex);
	/**
	 *	Switch the brightness control of the light emitting diode to automatic mode.
	 * 
	 * @param sensorIndex Index of the pen sensor that its LED brightness will be set to auto light mode. 
	 */
	public void setLightAuto(int sensorIndex);
	/**
	 * Start to constantly update the measured values. 
	 * */
	public void turnOn();
	/**
	 * Stop to automatically update the measured values.
	 *  */
	public void turnOff();
	
	/**
	 * This is the type name used for serialized events.
	 */
	@TypeName("penSensor-event")
	public static class Event extends AbstractTypedEvent<Event.Type> {
		public enum Type {
			/**
			 * Event will be fired, when the brightness of a LED was changed.
			 * */
			LIGHTCHANGED,
			/**
			 * Event will be fired, when the LED brightness mode was changed.
			 * */
			LIGHTMODECHANGED,
			/**
			 * Event will be fired, when the threshold of a pen sensor was changed.
			 */
			THRESHHOLDCHANGED,
			/**
			 * Event will be fired, when a pen was taken out of a pen sensor.
			 */
			PENTAKEN,
			/**
			 * Event will be fired, when a pen was inserted into a pen sensor.
			 */
			PENINSERTED;
		}

		/**
		 * This is the sensor index the event refers to, in the same numbering as the interface's
		 * sensorIndex parameters.
		 */
		private int index;

		@DeserializationConstructor
		public Event(@P("EventType") Type type, @P("Index") int index) {
			super(type);

			this.index = index;
		}

		/**
		 * This is the index of the pen sensor that caused the event.
		 */
		public int getIndex() {
			return index;
		}
	}
	
}
