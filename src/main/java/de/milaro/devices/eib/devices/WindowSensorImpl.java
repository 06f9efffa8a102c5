package de.milaro.devices.eib.devices;

import de.milaro.devices.eib.EIB;

import javax.naming.TimeLimitExceededException;

public class WindowSensorImpl extends
		AbstractEIBSensor<WindowSensor.Event, Boolean> implements WindowSensor {

	@Override
	public boolean isOpen() {
		return getStatus();
	}

	@Override
	public boolean isOpen(boolean forceRefresh) throws InterruptedException,
			EIB.EIBException {
		// forceRefresh is passed on as the blocking flag of getStatus.
		return getStatus(forceRefresh);
	}

	@Override
	public boolean isOpen(long maxWaitTime) throws TimeLimitExceededException,
			InterruptedException, EIB.EIBException {
		return getStatus(maxWaitTime);
	}

	/**
	 * 
	 * @param sensorReadAddress
	 *            group address for reading the current sensor status
	 * @param waitForInitialization
	 *            see EIBDevice#EIBDevice
	 * @throws InterruptedException
	 */
	public WindowSensorImpl(String sensorReadAddress,
			boolean waitForInitialization) throws InterruptedException {
		super(sensorReadAddress, waitForInitialization);
	}

	/**
	 * 
	 * @param sensorReadAddress
	 *            group address for reading the current sensor status
	 * @param waitForInitialization
	 *            see EIBDevice#EIBDevice
	 * @param eibClient
	 *            a reference to an EIB client that is used for communication.
	 * @throws InterruptedException
	 */
	public WindowSensorImpl(String sensorReadAddress,
			boolean waitForInitialization, EIB eibClient)
			throws InterruptedException {
		super(sensorReadAddress, waitForInitialization, eibClient);
	}

	@Override
	protected Boolean eventToStatus(EIB.EIBEvent event) {
		// Only exactly 1 counts as open. 0 and every other value read as closed.
		boolean windowOpen = (event.getLongData() == 1L);
		return new Boolean(windowOpen);
	}

	@Override
	protected WindowSensor.Event generateEvent() {
		// This reads the cached status through isOpen(), so the event carries the latest stored
		// reading.
		return new WindowSensor.Event(
				WindowSensor.Event.Type.WindowSensorStatusChanged, isOpen());
	}

}
