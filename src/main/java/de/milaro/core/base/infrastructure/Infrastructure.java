package de.milaro.core.base.infrastructure;

import de.milaro.core.base.event.Observable;

/**
 * Directory of published devices whose changes reach observers as InfrastructureEvents.
 * searchDevice returns nothing, so its results can only arrive through those events.
 */
public interface Infrastructure extends Observable<InfrastructureEvent> {

	/**
	 * remove a published device from the directory 
	 * 
	 */
	void removeDevice(PublishedDeviceDescription device) throws InfrastructureException;
	
	/**
	 * search for a specific device
	 * 
	 * @param pattern
	 * 
	 */
	void searchDevice(PublishedDeviceDescription pattern) throws InfrastructureException;
	
	/**
	 * search for a single device
	 * 
	 * @param pattern
	 * 
	 */
	PublishedDeviceDescription searchSingleDevice(PublishedDeviceDescription pattern, int maxResults) throws InfrastructureException;
	
	/**
	 * add a published device to the directory 
	 * 
	 */
	void addDevice(PublishedDeviceDescription device) throws InfrastructureException;
	
	/**
	 * send a HEARTBEAT message
	 * 
	 */
	void requestHeartbeat() throws InfrastructureException;
	
	/**
	 * stop this infrastructure
	 */
	void stop();
}
