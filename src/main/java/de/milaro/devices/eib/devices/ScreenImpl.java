package de.milaro.devices.eib.devices;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.exception.DeviceNotInitializedException;
import de.milaro.core.base.filter.Filter;
import de.milaro.devices.eib.EIB;

import java.util.List;

import javax.naming.TimeLimitExceededException;

/**
 * Implementation of the {@link Screen} device using EIB network for controlling and observing.
 * 
 * @see Screen
 * @see EIB
 * 
 */
public class ScreenImpl extends EIBDevice<Screen.Event> implements Screen {

	/**
	 * Every address in both lists is matched in notify, so drive and stop commands from other
	 * senders are tracked too. Only element 0 is used for sending, and an empty list makes the
	 * move and stop methods throw IndexOutOfBoundsException.
	 */
	private List<String> upDownWriteAddressList;

	private List<String> startStopWriteAddressList;

	private String positionReadAddress;

	/**
	 * This is NaN until the first non-read telegram arrives on positionReadAddress. 0.0 means top
	 * and 1.0 means bottom.
	 */
	private double screenPosition;

	/**
	 * This keeps the Java default 0.0 until a drive or stop telegram is seen. It becomes NaN after
	 * a stop or an unknown drive value.
	 */
	private double targetPosition;

	@Override
	@Attributes("human-invocable=1")
	public double getScreenPosition() {
		if (!isInitialized()) {
			throw new DeviceNotInitializedException(
					"Screen object not initialized yet");
		}
		return screenPosition;
	}

	@Override
	public double getScreenPosition(boolean blocking)
			throws InterruptedException, EIB.EIBException {
		try {
			if (blocking) {
				// -1 waits without limit. If a timeout still occurs, the cached value is returned
				// instead, which throws DeviceNotInitializedException if no position has arrived
				// yet.
				return getScreenPosition(-1);
			}
		} catch (TimeLimitExceededException e) {
			// should never happen, but if it happens try again without blocking
		}
		return getScreenPosition();
	}

	@Override
	@Attributes("human-invocable=1")
	public double getScreenPosition(long maxWaitTime)
			throws TimeLimitExceededException, InterruptedException,
			EIB.EIBException {
		// A null result means no answer arrived within maxWaitTime. This method returns the
		// decoded value but does not itself store it in screenPosition.
		EIB.EIBEvent ret = blockingReadFromEIB(positionReadAddress, maxWaitTime);
		if (ret == null) {
			throw new TimeLimitExceededException();
		} else {
			return getScreenPositionFromLong(ret.getLongData());
		}
	}

	@Override
	public double getTargetPosition() {
		return targetPosition;
	}

	/**
	 * 
	 * @param upDownWriteAddressList
	 *            a list containing group addresses for sending
	 *            "drive"-commands; the first one is used for sending
	 * @param startStopWriteAddressList
	 *            a list containing group addresses for sending stop commands;
	 *            the first one is used for sending
	 * @param positionReadAddress
	 *            group address for reading the current screen position
	 * @param waitForInitialization
	 *            see EIBDevice#EIBDevice
	 * @throws InterruptedException
	 */
	public ScreenImpl(List<String> upDownWriteAddressList,
			List<String> startStopWriteAddressList, String positionReadAddress,
			boolean waitForInitialization) throws InterruptedException {
		super();
		// Fields are assigned before initialize, which may block until notify marks the device
		// initialized, and notify reads these fields.
		initValues(upDownWriteAddressList, startStopWriteAddressList,
				positionReadAddress);
		initialize(waitForInitialization);
	}

	/**
	 * 
	 * @param upDownWriteAddressList
	 *            see above
	 * @param startStopWriteAddressList
	 *            see above
	 * @param statusReadAddress
	 *            see above
	 * @param waitForInitialization
	 *            see above
	 * @param eibClient
	 *            a reference to an EIB client that is used for
	 *            communication
	 * @throws InterruptedException
	 */
	public ScreenImpl(List<String> upDownWriteAddressList,
			List<String> startStopWriteAddressList, String statusReadAddress,
			boolean waitForInitialization, EIB eibClient)
			throws InterruptedException {
		super(eibClient);
		initValues(upDownWriteAddressList, startStopWriteAddressList,
				statusReadAddress);
		initialize(waitForInitialization);
	}

	private void initValues(List<String> upDownWriteAddressList,
			List<String> startStopWriteAddressList, String statusReadAddress) {
		this.upDownWriteAddressList = upDownWriteAddressList;
		this.startStopWriteAddressList = startStopWriteAddressList;
		this.positionReadAddress = statusReadAddress;
		this.screenPosition = Double.NaN;
	}

	@Attributes("human-invocable=1")
	@Override
	public boolean moveToTopPosition() {
		try {
			// Value 0 on the drive address moves up, and notify maps it to target 0.0. Value 1
			// moves down and maps to 1.0.
			sendEIBMessage(new EIBAction(upDownWriteAddressList.get(0), 0L),
					true);
			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Attributes("human-invocable=1")
	@Override
	public boolean moveToBottomPosition() {
		try {
			sendEIBMessage(new EIBAction(upDownWriteAddressList.get(0), 1L),
					true);
			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Convenience method that calls moveToTopPosition()
	 * or moveToBottomPosition() according to the given position
	 */
	@Override
	public boolean moveToPosition(double position) {
		// Only exactly 0.0 and 1.0 are accepted. Intermediate values and NaN throw.
		if (position == 0.) {
			return moveToTopPosition();
		} else if (position == 1.) {
			return moveToBottomPosition();
		}

		throw new IllegalArgumentException(
				"This screen doesn't support the position " + position);
	}

	@Attributes("human-invocable=1")
	@Override
	public boolean stopMove() {
		try {
			sendEIBMessage(new EIBAction(startStopWriteAddressList.get(0), 1L),
					true);
			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Requests the update of the screen status from the owner. Does not wait
	 * for the new status.
	 * 
	 */
	@Override
	public boolean refreshStatus() {
		try {
			// An action without a value only asks for the position. The answer reaches notify
			// later as a non-read event and updates screenPosition there.
			sendEIBMessage(new EIBAction(positionReadAddress), false);
			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks if one of the relevant events arrives and prepares the internal
	 * status variables and forwards the event to all handlers.
	 * 
	 * Prepares the logically relevant fields and triggers the relevant
	 * callbacks. {@see EIBDevice#notify(Observable, EIBEvent, Filter)}.
	 * 
	 * @param sender
	 * @param e
	 * @param filter
	 *            The filter for this observer
	 */
	@Override
	public void notify(Observable<? extends EIB.EIBEvent> sender, EIB.EIBEvent e,
			Filter filter) {
		super.notify(sender, e, filter);

		if (upDownWriteAddressList.contains(e.getGroupAddress())) {
			if (e.getLongData() == 0L) {
				targetPosition = 0.;
			} else if (e.getLongData() == 1L) {
				targetPosition = 1.;
			} else {
				targetPosition = Double.NaN;
			}
			Screen.Event screenEvent = new Screen.Event(
					Screen.Event.Type.ScreenUpDownAction, screenPosition,
					getTargetPosition(), -1);
			fireEvent(screenEvent);
		} else if (startStopWriteAddressList.contains(e.getGroupAddress())) {
			targetPosition = Double.NaN;
			Screen.Event screenEvent = new Screen.Event(
					Screen.Event.Type.ScreenStopAction, screenPosition,
					getTargetPosition(), -1);
			fireEvent(screenEvent);
		} else if (e.getGroupAddress().equals(positionReadAddress)) {
			if (e.getEventType() != EIB.EIBEvent.EIBEventType.Read) {
				// any non-read event carries the current position
				screenPosition = getScreenPositionFromLong(e.getLongData());
				// This releases a thread waiting for initialization. getScreenPosition() below
				// relies on initialized already being set.
				synchronized (initializedWaitObject) {
					initialized = true;
					initializedWaitObject.notify();
				}
			}

			// Only Write telegrams fire ScreenStatusChanged. Other non-read telegrams update the
			// position silently.
			if (e.getEventType() == EIB.EIBEvent.EIBEventType.Write) {
				// A Write is never a Read, so initialized was set above and getScreenPosition()
				// cannot throw here.
				Screen.Event screenEvent = new Screen.Event(
						Screen.Event.Type.ScreenStatusChanged,
						getScreenPosition(), getTargetPosition(), -1);
				fireEvent(screenEvent);
			}
		}
	}

	/**
	 * The raw value maps linearly: 1 gives 0.0 (top), 128 gives 0.5, and 255 gives 1.0 (bottom).
	 */
	private double getScreenPositionFromLong(long pos) {
		return (pos - 1) / 254.0;
	}

}
