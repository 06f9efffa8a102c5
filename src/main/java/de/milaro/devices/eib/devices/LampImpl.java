package de.milaro.devices.eib.devices;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.event2.PropertyObservable;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.exception.DeviceNotInitializedException;
import de.milaro.core.base.filter.Filter;
import de.milaro.devices.eib.EIB;

import javax.naming.TimeLimitExceededException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class models all actuators of a Lamp in an EIB-network.
 */
@PropertyObservable
public class LampImpl extends EIBDevice<Lamp.Event> implements Lamp {
	/**
	 * Only trace output is logged here; send failures go to printStackTrace instead.
	 */
	private static final Logger LOGGER = LogManager.getLogger(LampImpl.class);

	/**
	 * Group addresses. notify() compares incoming telegrams against the two read addresses, so
	 * they must be set before any telegram arrives.
	 */
	private String onOffWriteAddress;
	private String onOffReadAddress;
	private String dimWriteAddress;
	private String dimReadAddress;
	private String gradualDimWriteAddress;

	/**
	 * powerStatus and dimValue are only meaningful once their matching flag is true; the device
	 * counts as initialized only after both flags are set.
	 */
	private boolean powerStatus;
	private boolean powerStatusInitialized;

	private float dimValue;
	private boolean dimValueInitialized;

	/**
	 * Creates a new lamp object with the common EIB group address for all
	 * actuators. The status will be initialized automatically by sending read
	 * requests to the EIB and waiting for a response.
	 *
	 * @param onOffWriteAddress
	 *            The address for write on-off commands.
	 * @param onOffReadAddress
	 *            The address for reading on-off status values.
	 * @param dimWriteAddress
	 *            The address for write dim commands.
	 * @param dimReadAddress
	 *            The address for reading dim status values.
	 * @param gradualDimWriteAddress
	 *            The address for gradual dim commands.
	 * @param waitForInitialization
	 *            if true the object creation is blocked until the status is
	 *            initialized, else it is created immediately and the creator
	 *            must wait for initialization before using the object.
	 * @throws InterruptedException
	 *             If the waiting for initialization is interrupted.
	 */
	public LampImpl(String onOffWriteAddress, String onOffReadAddress, String dimWriteAddress, String dimReadAddress,
			String gradualDimWriteAddress, boolean waitForInitialization) throws InterruptedException {
		super();

		// Addresses and flags are assigned before initialize(), because notify() needs the read
		// addresses to match the answers.
		initValues(onOffWriteAddress, onOffReadAddress, dimWriteAddress, dimReadAddress, gradualDimWriteAddress);

		initialize(waitForInitialization);
	}

	/**
	 * Creates a new lamp object for a specific EIB connection with the common
	 * EIB group address for all actuators. The status will be initialized
	 * automatically by sending read requests to the EIB and waiting for a
	 * response.
	 *
	 * @param onOffWriteAddress
	 *            The address for write on-off commands.
	 * @param onOffReadAddress
	 *            The address for reading on-off status values.
	 * @param dimWriteAddress
	 *            The address for write dim commands.
	 * @param dimReadAddress
	 *            The address for reading dim status values.
	 * @param gradualDimWriteAddress
	 *            The address for gradual dim commands.
	 * @param waitForInitialization
	 *            if true the object creation is blocked until the status is
	 *            initialized, else it is created immediately and the creator
	 *            must wait for initialization before using the objec.
	 * @param eibClient
	 *            the EIB connection to use for this object
	 * @throws InterruptedException
	 *             If the waiting for initialization is interrupted.
	 */
	public LampImpl(String onOffWriteAddress, String onOffReadAddress, String dimWriteAddress, String dimReadAddress,
			String gradualDimWriteAddress, boolean waitForInitialization, EIB eibClient) throws InterruptedException {
		super(eibClient);

		initValues(onOffWriteAddress, onOffReadAddress, dimWriteAddress, dimReadAddress, gradualDimWriteAddress);

		initialize(waitForInitialization);
	}

	private void initValues(String onOffWriteAddress, String onOffReadAddress, String dimWriteAddress,
			String dimReadAddress, String gradualDimWriteAddress) {
		this.onOffWriteAddress = onOffWriteAddress;
		this.onOffReadAddress = onOffReadAddress;
		this.dimWriteAddress = dimWriteAddress;
		this.dimReadAddress = dimReadAddress;
		this.gradualDimWriteAddress = gradualDimWriteAddress;

		// Both flags start false. Only notify() sets them, on the first non-Read telegram for each
		// read address.
		powerStatusInitialized = false;
		dimValueInitialized = false;
	}

	/**
	 * Returns the power state of the lamp.
	 *
	 * @return true if the lamp is on, false otherwise.
	 */
	@Override
	public boolean getPowerStatus() {
		// Throws until both the on/off and the dim value have been received at least once.
		if (!isInitialized()) {
			throw new DeviceNotInitializedException("Lamp object not initialized yet");
		}
		return powerStatus;
	}

	@Override
	public boolean getPowerStatus(boolean blocking) throws InterruptedException, EIB.EIBException {
		try {
			// With blocking, -1 is passed as the wait time. A TimeLimitExceededException is
			// swallowed and the cached value is returned, which still throws if the device is not
			// initialized.
			if (blocking)
				return getPowerStatus(-1);
		} catch (TimeLimitExceededException e) {

		}
		return getPowerStatus();
	}

	@Override
	public boolean getPowerStatus(long maxWaitTimeMillis) throws TimeLimitExceededException, InterruptedException,
			EIB.EIBException {
		// A null result means no answer arrived in time. It is turned into
		// TimeLimitExceededException.
		EIB.EIBEvent ret = blockingReadFromEIB(onOffReadAddress, maxWaitTimeMillis);
		if (ret == null)
			throw new TimeLimitExceededException();
		// Only a data value of exactly 1 counts as on. Every other value reads as off.
		return ret.getLongData() == 1;
	}

	@Override
	@Attributes({ "min = 0", "max = 1" })
	public float getDimValue() {
		if (!isInitialized()) {
			throw new DeviceNotInitializedException("Lamp object not initialized yet");
		}
		return dimValue;
	}

	@Override
	@Attributes({ "min = 0", "max = 1" })
	public float getDimValue(boolean blocking) throws InterruptedException, EIB.EIBException {
		try {
			if (blocking)
				return getDimValue(-1);
		} catch (TimeLimitExceededException e) {

		}
		return getDimValue();
	}

	@Override
	@Attributes({ "min = 0", "max = 1" })
	public float getDimValue(long maxWaitTimeMillis) throws TimeLimitExceededException, InterruptedException,
			EIB.EIBException {
		// The raw byte is scaled by 255. For example, 255 gives 1.0 and 128 gives about 0.502.
		EIB.EIBEvent ret = blockingReadFromEIB(dimReadAddress, maxWaitTimeMillis);
		if (ret == null)
			throw new TimeLimitExceededException();
		else 
			return (ret.getLongData() / 255.0f);
	}

	/**
	 * Changes the on/off state of the light.
	 *
	 * @param on
	 *            True to switch on the light, false to switch off.
	 * @return true if the command was submitted, possibly used for blocking the
	 *         device temporally or similar - this do NOT says anything about if
	 *         the light is soon set - if at all.
	 */
	@Override
	@Attributes("human-invocable=1")
	public boolean setPowerStatus(@P("powerStatus") boolean on) {
		try {
			// The on/off value is sent as the string "1" or "0", not as a number.
			sendEIBMessage(new EIBAction(onOffWriteAddress, on ? "1" : "0"), true);

			return true;
		} catch (EIB.EIBException e) {
			// Send failures are printed and reported as false; they are never rethrown.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sets the dim value of the light.
	 *
	 * @param lightIntensity
	 *            The dim value between 0 and 1. A dim value of 0 is equivalent
	 *            to the light switched off and a dim value of 1 is equivalent
	 *            to the light being on completely on.
	 * @return true if the command was submitted, possibly used for blocking the
	 *         device temporally or similar - this do NOT says anything about if
	 *         the the dim value is set - if at all.
	 */
	@Override
	@Attributes("human-invocable=1")
	public boolean setDimValue(@Attributes({ "min = 0", "max = 1" }) @P("dimValue") float lightIntensity) {
		float intensity = lightIntensity;
		// Clamping keeps the scaled value within 0..255. For example, 1.3 sends 255, -0.2 sends 0,
		// and 0.5 sends Math.round(127.5) = 128.
		if (intensity < 0) {
			intensity = 0;
		}
		if (intensity > 1) {
			intensity = 1;
		}

		try {
			sendEIBMessage(new EIBAction(dimWriteAddress, Math.round(intensity * 255.0)), true);

			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Starts a gradual dimming of the light. In contrast to other values of the
	 * lamp this is an absolute state of the light not an event. The dim type
	 * decides if the light should get brighter or darker.
	 * 
	 * @param type
	 *            The dimming type. Possible values for this command are BRIGHTER
	 *            for making the light brighter and DARKER for dimming the light.
	 * @return true If the command was successful.
	 */
	@Override
	public boolean startGradualDimming(DimType type) {
		try {
			// The two codes differ only in bit 3, which selects the direction; the low bits 001
			// are the same. Any other type, including null, sends nothing but still returns true.
			if (type == DimType.DARKER)
				sendEIBMessage(new EIBAction(gradualDimWriteAddress, 0b0001L), true);
			else if (type == DimType.BRIGHTER)
				sendEIBMessage(new EIBAction(gradualDimWriteAddress, 0b1001L), true);

			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Stops the gradual dimming of the light. This command should be send after
	 * the gradual dimming command (STOP will not work without START
	 * beforehand). Stopping a running gradual dimming procedure will fix the
	 * current dimming value (gradual dimming will not repeat if it reaches the
	 * end value).
	 * 
	 * @return true If the command was successful.
	 */
	@Override
	public boolean stopGradualDimming() {
		try {
			// All bits zero stops a running gradual dimming on the same address.
			sendEIBMessage(new EIBAction(gradualDimWriteAddress, 0b0000L), true);

			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Updates the status of the lamp by sending a refresh telegram on the on/off
	 * read addresses.
	 */
	@Override
	public boolean refreshOnOffStatus() {
		try {
			// A read request carries no data. The answer arrives later through notify() and
			// updates the cached value there.
			sendEIBMessage(new EIBAction(onOffReadAddress), false);
			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Updates the status of the lamp by sending a refresh telegram on the dim
	 * read address.
	 */
	@Override
	public boolean refreshDimStatus() {
		try {
			sendEIBMessage(new EIBAction(dimReadAddress), false);
			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean refreshStatus() {
		// && short-circuits: if the on/off request fails, the dim request is never sent.
		return refreshOnOffStatus() && refreshDimStatus();
	}

	/**
	 * Receives all EIBevents from the EIB connection. The methods handles
	 * updates for the onOffAddress and dimAddress.
	 */
	@Override
	public void notify(Observable<? extends EIB.EIBEvent> sender, EIB.EIBEvent e, Filter filter) {
		// The superclass handles the event first; the lamp-specific updates follow.
		super.notify(sender, e, filter);

		LOGGER.trace("received EIBevent: " + Tree.fromObject(e));
		LOGGER.trace("my onOffReadAddress is: " + onOffReadAddress);
		LOGGER.trace("my dimReadAddress is: " + dimReadAddress);

		// else-if: if both read addresses were equal, only the on/off branch would run.
		if (e.getGroupAddress().equals(onOffReadAddress)) {

			// Any non-Read telegram, such as a write or a response, updates the cache. Only a
			// Write fires an event, so answers to refresh requests update silently.
			if (e.getEventType() != EIB.EIBEvent.EIBEventType.Read) {
				// Update power status

				powerStatus = e.getLongData() == 1;
				powerStatusInitialized = true;
				// Initialization completes on whichever of the two values arrives second. The flag
				// is set under initializedWaitObject's lock so a thread waiting on it can be
				// woken.
				if (dimValueInitialized) {
					synchronized (initializedWaitObject) {
						initialized = true;
						initializedWaitObject.notify();
					}
				}
			}
			if (e.getEventType() == EIB.EIBEvent.EIBEventType.Write) {
				// The event carries both cached values. The type says which one changed; the other
				// may still hold its default before initialization.
				fireEvent(new Lamp.Event(dimValue, powerStatus,
						Lamp.Event.Type.PowerStatus));
			}

		} else if (e.getGroupAddress().equals(dimReadAddress)) {

			if (e.getEventType() != EIB.EIBEvent.EIBEventType.Read) {
				// Update dim status

				dimValue = e.getLongData() / 255.0f;
				dimValueInitialized = true;
				if (powerStatusInitialized) {
					synchronized (initializedWaitObject) {
						initialized = true;
						initializedWaitObject.notify();
					}
				}
			}
			if (e.getEventType() == EIB.EIBEvent.EIBEventType.Write) {
				fireEvent(new Lamp.Event(dimValue, powerStatus,
						Lamp.Event.Type.DimValue));
			}
		}
	}
}
