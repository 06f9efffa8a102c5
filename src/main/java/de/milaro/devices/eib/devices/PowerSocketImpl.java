package de.milaro.devices.eib.devices;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.exception.DeviceNotInitializedException;
import de.milaro.core.base.filter.Filter;
import de.milaro.devices.eib.EIB;

import javax.naming.TimeLimitExceededException;

/**
 * This class models all actuators and sensors of a socket in an EIB-network.
 */
public class PowerSocketImpl extends EIBDevice<PowerSocket.Event> implements PowerSocket {
	/**
	 * notify() matches incoming telegrams against the two read addresses, so they must be set
	 * before initialize() runs.
	 */
	private String onOffWriteAddress;
	private String onOffReadAddress;
	private String milliAmperesReadAddress;

	/**
	 * The cached values are only meaningful once their flags are set; initialized needs both
	 * flags.
	 */
	private boolean powerStatus;
	private boolean powerStatusInitialized;
	private int milliAmperes;
	private boolean milliAmperesInitialized;

	/**
	 * Creates a new power socket object with the common EIB group address for
	 * all actuators and sensors.
	 *
	 * @param onOffWriteAddress
	 *            The address for write on-off commands.
	 * @param onOffReadAddress
	 *            The address for reading on-off status values.
	 * @param milliAmperesReadAddress
	 *            The address for reading current values.
	 * @param waitForInitialization
	 *            if true the object creation is blocked until the status is
	 *            initialized, else it is created immediately and the creator
	 *            must wait for initialization before using the objec.
	 * @throws InterruptedException
	 *             If the waiting for initialization is interrupted.
	 */
	public PowerSocketImpl(String onOffWriteAddress, String onOffReadAddress,
			String milliAmperesReadAddress, boolean waitForInitialization) throws InterruptedException {
		super();

		// Assigned before initialize(), so answers to the initial reads can be matched in
		// notify().
		this.onOffWriteAddress = onOffWriteAddress;
		this.onOffReadAddress = onOffReadAddress;
		this.milliAmperesReadAddress = milliAmperesReadAddress;

		powerStatusInitialized = false;
		milliAmperesInitialized = false;

		initialize(waitForInitialization);
	}

	/**
	 * Creates a new power socket object for a specific EIB connection with the
	 * common EIB group address for all actuators and sensors.
	 *
	 * @param onOffWriteAddress
	 *            The address for write on-off commands.
	 * @param onOffReadAddress
	 *            The address for reading on-off status values.
	 * @param milliAmperesReadAddress
	 *            The address for reading current values.
	 * @param waitForInitialization
	 *            if true the object creation is blocked until the status is
	 *            initialized, else it is created immediately and the creator
	 *            must wait for initialization before using the objec.
	 * @param eibClient
	 *            the EIB connection to use for this object
	 * @throws InterruptedException
	 *             If the waiting for initialization is interrupted.
	 */
	public PowerSocketImpl(String onOffWriteAddress, String onOffReadAddress,
			String milliAmperesReadAddress, boolean waitForInitialization, EIB eibClient) throws InterruptedException {
		super(eibClient);

		this.onOffWriteAddress = onOffWriteAddress;
		this.onOffReadAddress = onOffReadAddress;
		this.milliAmperesReadAddress = milliAmperesReadAddress;

		powerStatusInitialized = false;
		milliAmperesInitialized = false;

		initialize(waitForInitialization);
	}

	/**
	 * Returns the current drawn through the socket.
	 *
	 * @return The current in milliamperes.
	 */
	@Override
	public int getMilliAmperes() {
		// Throws until both the on/off status and the current have been received.
		if (!isInitialized()) {
			throw new DeviceNotInitializedException("Power socket object not initialized yet");
		}
		return milliAmperes;
	}

	@Override
	public int getMilliAmperes(boolean blocking) throws InterruptedException, EIB.EIBException {
		try {
			// -1 is passed as the wait time. A timeout is swallowed and the cached value is
			// returned, which throws if not yet initialized.
			if (blocking)
				return getMilliAmperes(-1);
		} catch (TimeLimitExceededException e) {

		}
		return getMilliAmperes();
	}

	@Override
	public int getMilliAmperes(long maxWaitTimeMillis) throws TimeLimitExceededException, InterruptedException,
			EIB.EIBException {
		// A null result means no answer in time.
		EIB.EIBEvent ret = blockingReadFromEIB(milliAmperesReadAddress, maxWaitTimeMillis);
		if (ret == null)
			throw new TimeLimitExceededException();
		// The long is narrowed to int; values outside the int range wrap.
		return (int) ret.getLongData();
	}

	/**
	 * Returns the power state of the socket.
	 *
	 * @return if the socket is on
	 */
	@Override
	public boolean getPowerStatus() {
		if (!isInitialized()) {
			throw new DeviceNotInitializedException("Lamp object not initialized yet");
		}
		return powerStatus;
	}

	@Override
	public boolean getPowerStatus(boolean blocking) throws InterruptedException, EIB.EIBException {
		try {
			// Same fallback as getMilliAmperes(boolean).
			if (blocking)
				return getPowerStatus(-1);
		} catch (TimeLimitExceededException e) {

		}
		return getPowerStatus();
	}

	@Override
	public boolean getPowerStatus(long maxWaitTimeMillis) throws TimeLimitExceededException, InterruptedException,
			EIB.EIBException {
		EIB.EIBEvent ret = blockingReadFromEIB(onOffReadAddress, maxWaitTimeMillis);
		if (ret == null)
			throw new TimeLimitExceededException();
		// Only exactly 1 counts as on.
		return ret.getLongData() == 1;
	}

	/**
	 * Changes the on/off state of the Socket.
	 *
	 * @param status
	 *            desired status of the socket
	 * @return true if the command was submitted, possibly used for blocking the
	 *         device temporally or similar - this do NOT says anything about if
	 *         the power plug is even set - if at all.
	 */
	@Override
	@Attributes("human-invocable=1")
	public boolean setPowerStatus(boolean status) {
		try {
			// The on/off value is sent as the string "1" or "0".
			sendEIBMessage(new EIBAction(onOffWriteAddress, status ? "1" : "0"), true);

			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Updates the status of the socket by sending a read telegram on the status
	 * read address.
	 */
	@Override
	public boolean refreshStatus() {
		try {
			// Both requests share one try block. If the first send fails, the second is never sent
			// and false is returned.
			sendEIBMessage(new EIBAction(onOffReadAddress), false);
			sendEIBMessage(new EIBAction(milliAmperesReadAddress), false);
			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Receives all EIBevents from the EIB connection. The methods handles
	 * updates for the onOffAddress and milliAmperesAddress.
	 */
	@Override
	public void notify(Observable<? extends EIB.EIBEvent> sender, EIB.EIBEvent e, Filter filter) {
		super.notify(sender, e, filter);

		// This is not else-if: if both read addresses are equal, both blocks run for the same
		// telegram.
		if (e.getGroupAddress().equals(onOffReadAddress)) {

			// Non-Read telegrams update the cache; only Write telegrams fire an event.
			if (e.getEventType() != EIB.EIBEvent.EIBEventType.Read) {
				// Update power status

				powerStatus = e.getLongData() == 1;
				powerStatusInitialized = true;
				// Initialization completes when the second of the two values arrives. The flag is
				// set under initializedWaitObject's lock to wake a waiter.
				if (milliAmperesInitialized) { 
					synchronized (initializedWaitObject) {
						initialized = true;
						initializedWaitObject.notify();
					}
				}
			}
			if (e.getEventType() == EIB.EIBEvent.EIBEventType.Write) {
				// The event carries both cached values; milliAmperes may still be 0 before its
				// first update.
				fireEvent(new PowerSocket.Event(PowerSocket.Event.Type.SocketOnOffStatusChanged, powerStatus, milliAmperes));
			}

		}
		if (e.getGroupAddress().equals(milliAmperesReadAddress)) {

			if (e.getEventType() != EIB.EIBEvent.EIBEventType.Read) {
				// Update current status

				milliAmperes = (int) e.getLongData();
				milliAmperesInitialized = true;
				if (powerStatusInitialized) {
					synchronized (initializedWaitObject) {
						initialized = true;
						initializedWaitObject.notify();
					}
				}
			}
			if (e.getEventType() == EIB.EIBEvent.EIBEventType.Write) {
				fireEvent(new PowerSocket.Event(PowerSocket.Event.Type.SocketCurrentChanged, powerStatus, milliAmperes));
			}
		}
	}
}
