package de.milaro.core.gui.device;

import de.milaro.core.base.type.PropertyMap;

/**
 * Container class for a physical computation unit (device).
 * @param <D> the class of this device
 */
public interface Device<D> {
	/**
	 * Get this id of this device
	 * @return the id
	 */
	String getID();
	
	/**
	 * Get the real device, typically an object from
	 * <code>java.awt.*</code>.
	 * @return the device
	 */
	D getDevice();
	
	/**
	 * Ensures the availability of this device. Must be called before
	 * using this device (e.g. reading its properties, enabling Listeners
	 * etc.). This does not prevent other threads from accessing the whole
	 * device instance in a different way, but it block accessing threads from
	 * returning if the device has been disabled (hence, the system can
	 * distribute GUIs more efficient to better resources).
	 * After use, each thread must call
	 * <code>releaseAvailability</code> to free the system from waiting for
	 * this thread to release this device.
	 * 
	 * <b>A thread blocks</b> at this method if the device has been disabled.
	 * <br />
	 * <b>This method does not block</b> if the device is enabled. It may, however,
	 * force the threads using this device to be forced including the generation of
	 * an error message to console. This should only happen if some thread is failing
	 * to call <code>releaseAvailability</code>
	 */
	void ensureAvailability();
	
	/**
	 * Ensures the availability of this device. Must be called before
	 * using this device (e.g. reading its properties, enabling Listeners
	 * etc.). This does not prevent other threads from accessing the whole
	 * device instance in a different way, but it block accessing threads from
	 * returning if the device has been disabled (hence, the system can
	 * distribute GUIs more efficient to better resources).
	 * After use, each thread must call
	 * <code>releaseAvailability</code> to free the system from waiting for
	 * this thread to release this device.
	 * <b>A thread immediately returns false if the device has
	 * been disabled by <code>disableDevice</code>.</b><br /><br />
	 * <b>This method does not block</b> if the device is enabled. It may, however,
	 * force the threads using this device to be forced including the generation of
	 * an error message to console. This should only happen if some thread is failing
	 * to call <code>releaseAvailability</code>
	 * @return true iff the thread might use this device. 
	 */
	boolean tryEnsureAvailability();
	
	
	/**
	 * Signals the system that one thread does no longer use
	 * the device. If at least {@link #ensureAvailability()}
	 * has been called, each thread must also call this method
	 * to free the system from waiting for this thread to
	 * terminate its using of this device.
	 */
	void releaseAvailability();
	
	/**
	 * Returns a map of (possibly predefined) properties which
	 * can be modified for this device. Changing any entry may
	 * have no effect, but the implementation may define specific
	 * keys (stored in static <code>String</code> fields) with
	 * certain attributes for this device. 
	 * @return the map of properties
	 */
	PropertyMap getPropertyMap();
}
