package de.milaro.devices.eib.devices;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.event2.EventClass;
import de.milaro.core.base.annotation.event2.PropertyEnum;
import de.milaro.core.base.annotation.event2.PropertyObservable;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event2.AbstractEvent;
import de.milaro.core.base.event2.Observable2;
import de.milaro.devices.eib.EIB;

import java.util.Set;

import javax.naming.TimeLimitExceededException;

/**
 * Defines the methods for a On/Off Lamp.
 */
@PropertyObservable
public interface Lamp extends Observable2<Lamp.Event> {
	

	/**
	 * Direction for startGradualDimming.
	 */
	@TypeName("lamp-dimtype")
	public static enum DimType {
		DARKER, BRIGHTER
	}
	
	/**
	 * The set of types says which of the two values this event reports. An event may report both.
	 */
	@EventClass
	@TypeName("lamp-event")
	public static class Event extends AbstractEvent<Event.Type> {
		
		/**
		 * Constructor used for deserialisation.
		 * 
		 * @param eventtype contains Type.PowerStatus or Type.DimValue or both
		 * @param timeStamp
		 * @param powerStatus
		 * @param dimValue
		 */
		@DeserializationConstructor
 		public Event(@P("EventTypes") Set<Type> eventtype, @P("EventMillis") long timeStamp, @P("PowerStatus") boolean powerStatus,
				@P("DimValue") float dimValue) {
			// Keeps the given time stamp instead of taking a new one.
			super(timeStamp, eventtype);
			this.powerStatus = powerStatus;
			this.dimValue = dimValue;
		}
		
		/**
		 * The types given say which of dimValue and powerStatus carry meaning; the other is still
		 * stored.
		 */
		public Event(float dimValue, boolean powerStatus, Type... types) {
			super(types);
			this.dimValue = dimValue;
			this.powerStatus = powerStatus;
		}

		/**
		 * Each constant names one property of the lamp that the event can report.
		 */
		@PropertyEnum
		public static enum Type {
			PowerStatus, DimValue
		}
		
		/**
		 * Range 0 to 1; setDimValue treats 0 as lightest and 1 as darkest.
		 */
		private float dimValue;
		private boolean powerStatus;
		
		public float getDimValue() {
			return dimValue;
		}
		
		public boolean getPowerStatus() {
			return powerStatus;
		}
	}
	
	/**
	 * Gets the on/off status of lamp.
	 * 
	 * @return on/off status of lamp
	 */
	public boolean getPowerStatus();
	
	/**
	 * Tries to get the actual on/off status.
	 * 
	 * @param blocking
	 *            if true gets actual status by making a blocking read-request at
	 *            EIB -> waits for the measured value, | if false a check is
	 *            made if object is initialized and returns the actual value or
	 *            throw a IllegalStateException if not yet initialized and
	 *            exceptions occurred during initilization
	 * @return actual on/off status
	 * @throws InterruptedException
	 *             only on blocking=true
	 * @throws DeviceNotInitializedException
	 *             if object not initialized yet
	 * @throws EIBException
	 *             if an exception occurred and blocking is set to true
	 */
	public boolean getPowerStatus(boolean blocking) throws InterruptedException, EIB.EIBException;
	
	/**
	 * Tries to get the actual on/off status.
	 * 
	 * @param maxWaitTimeMillis
	 *            time to wait (milliseconds)
	 * @return actual on/off status
	 * @throws InterruptedException
	 * @throws TimeLimitExceededException
	 * @throws EIBException
	 */
	public boolean getPowerStatus(long maxWaitTimeMillis) throws TimeLimitExceededException, InterruptedException, EIB.EIBException;

	/**
	 * Gets the dimming value of lamp
	 * 
	 * @return last measured value from EIB 0 = dim max 1 = dim min
	 */
	@Attributes({"min = 0", "max = 1"})
	public float getDimValue();
	
	/**
	 * Tries to get the actual dimming value.
	 * 
	 * @param blocking
	 *            if true gets actual status by making a blocking read-request at
	 *            EIB -> waits for the measured value, | if false a check is
	 *            made if object is initialized and returns the actual value or
	 *            throw a IllegalStateException if not yet initialized and
	 *            exceptions occurred during initilization
	 * @return actual dimming value where 0 = brightest; 1 = darkest
	 * @throws InterruptedException
	 *             only on blocking=true
	 * @throws DeviceNotInitializedException
	 *             if object not initialized yet
	 * @throws EIBException
	 *             if an exception occurred and blocking is set to true
	 */
	@Attributes({"min = 0", "max = 1"})
	public float getDimValue(boolean blocking) throws InterruptedException, EIB.EIBException;
	
	/**
	 * Tries to get the actual dimming value.
	 * 
	 * @param maxWaitTimeMillis
	 *            time to wait (milliseconds)
	 * @return actual dimming value where 0 = brightest; 1 = darkest
	 * @throws InterruptedException
	 * @throws TimeLimitExceededException
	 * @throws EIBException
	 */
	@Attributes({"min = 0", "max = 1"})
	public float getDimValue(long maxWaitTimeMillis) throws TimeLimitExceededException, InterruptedException, EIB.EIBException;

	/**
	 * Sets the on/off status of lamp
	 * 
	 * @param powerStatus
	 *            true=on false=off
	 * @return if power status could be set
	 */
	@Attributes("human-invocable=1")
	public boolean setPowerStatus(@P("powerStatus") boolean powerStatus);
	
	/**
	 * 
	 * @param dimValue
	 *            0 is lightest value, 1 is darkest value
	 * @return if dimmng value could be set
	 */
	@Attributes("human-invocable=1")
	public boolean setDimValue(@Attributes({"min = 0", "max = 1"}) @P("dimValue") float dimValue);

	/**
	 * Starts a gradual dimming of the lamp. Dimming is stopped with
	 * <i>stopGradualDimming()</i>.
	 * 
	 * @param dimType
	 *            dimming can be gradually darker or brighter
	 * @return true->dimming started false-> wrong dimType, dimming couldn't be started
	 */
	public boolean startGradualDimming(DimType dimType);
	
	/**
	 * Ends the gradual dimming (if dimming is running) of the lamp.
	 * 
	 * @return true->dimming ended false->dimming didn't end, because there were no dimming process
	 */
	public boolean stopGradualDimming();
	
	/**
	 * Refreshes on/off status.
	 * 
	 * @return if all requests could be undertaken
	 */	
	public boolean refreshOnOffStatus();
	
	/**
	 * Refreshes dimming status.
	 * 
	 * @return if all requests could be undertaken
	 */	
	public boolean refreshDimStatus();
	
	/**
	 * Refreshes the on/off and dim for lights that support on/off and dm value
	 * command. Refreshes on/off and dim value.
	 * 
	 * @return if all requests could be undertaken
	 */
	public boolean refreshStatus();
	
	/**
	 * Performs clean up of the lamp.
	 */
	public void cleanup();

}
