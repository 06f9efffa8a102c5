package de.milaro.devices.eib.devices;

import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.exception.DeviceNotInitializedException;
import de.milaro.core.base.filter.Filter;
import de.milaro.devices.eib.EIB;

import javax.naming.TimeLimitExceededException;

/**
 * Abstract class to implement sensors on EIB
 * 
 * @param <T>
 *            Type of event class broadcasted by this class
 * @param <S>
 *            Type of status object provided by this class
 */
public abstract class AbstractEIBSensor<T extends Event, S> extends EIBDevice<T> {
	private String sensorReadAddress;

	private S status;

	protected abstract S eventToStatus(EIB.EIBEvent event);

	/**
	 * Gets the last processed status.
	 * 
	 * @return last processed status
	 * @throws DeviceNotInitializedException
	 *             if object not initialized yet
	 */
	protected S getStatus() {
		// Only a Write event on sensorReadAddress sets initialized, so the cached status is never
		// returned before one has arrived.
		if (!isInitialized())
			throw new DeviceNotInitializedException("sensor object not initialized yet");
		return status;
	}

	/**
	 * Tries to get the actual status.
	 * 
	 * @param blocking
	 *            if true gets actual status by making a blocking read-request at
	 *            EIB -> waits for the measured value, | if false a check is
	 *            made if object is initialized and returns the actual value or
	 *            throws a DeviceNotInitializedException if not yet initialized
	 * @return actual status
	 * @throws InterruptedException
	 *             only on blocking=true
	 * @throws DeviceNotInitializedException
	 *             if object not initialized yet
	 * @throws EIBException
	 *             if an exception occurred and blocking is set to true
	 */
	protected S getStatus(boolean blocking) throws InterruptedException, EIB.EIBException {
		try {
			// nonblocking -> if state is given, return it
			// otherwise block for getting the state
			if (blocking == false)
				return getStatus();

			// Long.MAX_VALUE makes the wait effectively unlimited. If the read still returns null,
			// the cached status is used, which throws if none has been received.
			return getStatus(Long.MAX_VALUE);
		} catch (javax.naming.TimeLimitExceededException e) {
			// should never be the case
			return getStatus();
		}
	}

	/**
	 * tries to get actual status
	 * 
	 * @param maxWaitTimeMillis
	 *            time to wait (milliseconds)
	 * @return actual status
	 * @throws InterruptedException
	 * @throws TimeLimitExceededException
	 * @throws EIBException
	 */
	protected S getStatus(long maxWaitTimeMillis) throws TimeLimitExceededException, InterruptedException, EIB.EIBException {
		// Null means no Write answer arrived on sensorReadAddress within the wait time.
		EIB.EIBEvent ret = blockingReadFromEIB(sensorReadAddress, maxWaitTimeMillis);
		if (ret == null)
			throw new TimeLimitExceededException();
		return eventToStatus(ret);
	}

	/**
	 * Constructor for the basic settings of an EIBSensor. This one is for using
	 * the initial EIB-connection ( connection by starting the program)
	 * 
	 * @param sensorReadAddress
	 *            EIB-address of this Sensor
	 * @param waitForInitialization
	 *            if waiting until object is really initialized should be
	 *            applied by this constructor
	 */
	public AbstractEIBSensor(String sensorReadAddress, boolean waitForInitialization) throws InterruptedException {
		// Must be set before initialize, because refreshStatus sends a read to this address. With
		// no gateway yet, that read stays queued until setEIBGateway is called.
		this.sensorReadAddress = sensorReadAddress;
		initialize(waitForInitialization);
	}

	/**
	 * Constructor for the basic settings of an EIBSensor. This one is for using
	 * foreign eibClients
	 * 
	 * @param sensorReadAddress
	 *            EIB-address of this Sensor
	 * @param waitForInitialization
	 *            if waiting until object is really initialized should be
	 *            applied by this constructor
	 * @param eibClient
	 *            the gateway for sending on eib
	 */
	public AbstractEIBSensor(String sensorReadAddress, boolean waitForInitialization, EIB eibClient)
			throws InterruptedException {
		// A non-null client registers this sensor as observer before the initial read is sent.
		super(eibClient);
		this.sensorReadAddress = sensorReadAddress;
		initialize(waitForInitialization);
	}

	@Override
	public boolean refreshStatus() {
		try {
			// false queues the read when no gateway is set, and true is still returned in that
			// case.
			sendEIBMessage(new EIBAction(sensorReadAddress), false);
			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * should be implemented to generate the event with the status information
	 * the method is later called automatically on every new incoming status
	 * information on the observed eib address (sensorReadAddress)
	 * 
	 * @return the event with the actual status information
	 */
	protected abstract T generateEvent();

	@Override
	public void notify(Observable<? extends EIB.EIBEvent> sender, EIB.EIBEvent e, Filter filter) {
		// The base class runs first so that blocking readers waiting on this address are woken.
		super.notify(sender, e, filter);
		if (e.getGroupAddress().equals(sensorReadAddress) && e.getEventType() == EIB.EIBEvent.EIBEventType.Write) {
			// Status is stored before initialized is set and before the event fires, so waiters
			// and listeners see the new value.
			status = eventToStatus(e);
			// status received -> we are initialized
			synchronized (initializedWaitObject) {
				initialized = true;
				initializedWaitObject.notify();
			}
			fireEvent(generateEvent());
		}
	}
}
