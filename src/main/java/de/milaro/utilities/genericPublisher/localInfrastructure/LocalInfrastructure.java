/*
 * Keeps published device descriptions in an in-process map keyed by description id and reports
 * changes to observers as InfrastructureEvents. Adding stores a non-pattern description and fires
 * NEW_DEVICE. Removing and stop fire DEVICE_REMOVED, and searches test each stored description
 * against a pattern. The map is package-visible so LocalDeviceInformationProvider can read it, and
 * both classes lock on it.
 */
package de.milaro.utilities.genericPublisher.localInfrastructure;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.infrastructure.Infrastructure;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.InfrastructureEventType;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;

import java.util.HashMap;

public class LocalInfrastructure extends AbstractObservable<InfrastructureEvent>
		implements Infrastructure {

	final HashMap<String, PublishedDeviceDescription> pdds = new HashMap<String, PublishedDeviceDescription>();

	@Override
	public void removeDevice(final PublishedDeviceDescription device) {
		synchronized (pdds) {
			// Removal goes by id, and the DEVICE_REMOVED event fires even when no entry was stored
			// under that id.
			pdds.remove(device.getID());
		}

		InfrastructureEvent event = new InfrastructureEvent(InfrastructureEventType.DEVICE_REMOVED);
		event.device = device;
		fireEvent(event);
	}

	@Override
	public void searchDevice(PublishedDeviceDescription pattern) {
		synchronized (pdds) {
			for (PublishedDeviceDescription pdd : pdds.values()) {
				if (pdd.matches(pattern)) {
					// One ANSWER_DEVICE event per match, fired while the map is still locked.
					InfrastructureEvent e = new InfrastructureEvent(InfrastructureEventType.ANSWER_DEVICE);
					e.device = pdd;
					fireEvent(e);
				}
			}
		}
	}

	@Override
	public PublishedDeviceDescription searchSingleDevice(PublishedDeviceDescription pattern, int timeout) {
		synchronized (pdds) {
			for (PublishedDeviceDescription pdd : pdds.values()) {
				if (pdd.matches(pattern)) {
					return pdd;
				}
			}
		}
		return null;
	}

	@Override
	public void addDevice(PublishedDeviceDescription device) throws InfrastructureException {
		// Patterns are rejected before anything is stored or announced.
		if (device.isPattern())
			throw new InfrastructureException("Device must not be a pattern")
					.setType(InfrastructureException.Type.IS_PATTERN);

		synchronized (pdds) {
			// A description with an id already present replaces the stored one, and NEW_DEVICE is
			// still fired.
			pdds.put(device.getID(), device);
		}

		InfrastructureEvent event = new InfrastructureEvent(InfrastructureEventType.NEW_DEVICE);
		event.device = device;
		fireEvent(event);
	}

	@Override
	public void requestHeartbeat() {
	}

	@Override
	public void stop() {
		synchronized (pdds) {
			// Fires one DEVICE_REMOVED per stored description, then empties the map, all under one
			// lock.
			for (PublishedDeviceDescription pdd : pdds.values()) {
				InfrastructureEvent event = new InfrastructureEvent(InfrastructureEventType.DEVICE_REMOVED);
				event.device = pdd;
				fireEvent(event);
			}
			pdds.clear();
		}
	}

}
