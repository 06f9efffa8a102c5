/*
 * Drives a switch on one EIB group address and reports the writes seen there. simulateSwitchPress
 * sends 1 for on and 0 for off. notify turns each Write on that address into a SwitchPressed
 * event. refreshStatus sends nothing; it only marks the device initialized and wakes a thread
 * waiting on initializedWaitObject.
 */
package de.milaro.devices.eib.devices;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.devices.eib.EIB;

public class SwitchImpl extends EIBDevice<Switch.Event> implements Switch {
	private String switchWriteAddress;

	/**
	 * The address is assigned before initialize runs.
	 */
	public SwitchImpl(String switchWriteAddress, boolean waitForInitialization)
			throws InterruptedException {
		this.switchWriteAddress = switchWriteAddress;
		initialize(waitForInitialization);
	}

	public SwitchImpl(String switchWriteAddress, boolean waitForInitialization,
			EIB eibClient) throws InterruptedException {
		super(eibClient);
		this.switchWriteAddress = switchWriteAddress;
		initialize(waitForInitialization);
	}

	@Override
	public boolean simulateSwitchPress(boolean on) {
		try {
			sendEIBMessage(new EIBAction(switchWriteAddress, on ? 1L : 0L),
					true);
			return true;
		} catch (EIB.EIBException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean refreshStatus() {
		synchronized (initializedWaitObject) {
			initialized = true;
			initializedWaitObject.notify();
		}
		return true;
	}

	@Override
	public void notify(Observable<? extends EIB.EIBEvent> sender, EIB.EIBEvent e,
			Filter filter) {
		super.notify(sender, e, filter);

		if (e.getGroupAddress().equals(switchWriteAddress)) {
			// Any data other than exactly 1, including 0, counts as off.
			boolean on = (e.getLongData() == 1L);

			// Non-Write events on this address fire nothing here once the superclass has handled
			// them.
			if (e.getEventType() == EIB.EIBEvent.EIBEventType.Write) {
				Switch.Event switchEvent = new Switch.Event(
						Switch.Event.Type.SwitchPressed, on);
				fireEvent(switchEvent);
			}
		}
	}

}
