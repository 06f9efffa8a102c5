/*
 * Counts the users of a device and lets the device be switched off only when they have left or a
 * timeout runs out. numReferences is -1 while disabled and otherwise the number of current
 * holders; all reads and changes happen under availabilityMutex, and every change calls notifyAll
 * so that waiters in ensureAvailability and disableDevice recheck their condition.
 */
package de.milaro.core.gui.device;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractDevice<D> implements Device<D>  {
	private static final Logger LOGGER = LogManager.getLogger(AbstractDevice.class);
	private Object availabilityMutex	= new Object();
	private int numReferences;
	
	public AbstractDevice(boolean enabled) {
		// A device that starts disabled blocks ensureAvailability until enableDevice is called.
		numReferences = enabled ? 0 : -1;
	}
	
	@Override
	public void ensureAvailability() {
		synchronized(availabilityMutex) {
			// An interrupt is only logged; the thread keeps waiting until the device is enabled.
			while(numReferences == -1)
				try {
					availabilityMutex.wait();
				} catch (InterruptedException e) {
					LOGGER.error("mutex wait interrupted unexpectedly", e);
				}
			numReferences++;
			availabilityMutex.notifyAll();
		}
	}
	
	@Override
	public void releaseAvailability() {
		synchronized(availabilityMutex) {
			// An extra release, or one while disabled, leaves the count unchanged, so it never
			// drops below zero or turns a disabled device enabled.
			if(numReferences > 0)
				numReferences--;
			availabilityMutex.notifyAll();
		}
	}
	
	@Override
	public boolean tryEnsureAvailability() {
		synchronized(availabilityMutex) {
			if(numReferences == -1)
				return false;
			else{
				numReferences++;
				availabilityMutex.notifyAll();
				return true;
			}
		}
	}
	
	protected boolean enableDevice() {
		boolean statusChanged = false;
		synchronized(availabilityMutex) {
			// Returns true only for a change from disabled to enabled; an already enabled device
			// keeps its holder count.
			if(numReferences == -1) {
				numReferences = 0;
				statusChanged = true;
			}
			availabilityMutex.notifyAll();
		}
		return statusChanged;
	}
	
	protected boolean disableDevice(long millisecondsUntilForce) {
		long millisUntilForce = millisecondsUntilForce;
		boolean statusChanged = false;
		// Zero or a negative timeout means waiting without a limit for all holders to release.
		if(millisUntilForce <= 0)
			millisUntilForce = Long.MAX_VALUE;
		synchronized(availabilityMutex) {
			long start = System.currentTimeMillis();
			long remaining = millisUntilForce;
			while(numReferences > 0 && remaining > 0) {
				try {
					// Waits until all holders release or the time runs out; other notifications
					// resume the wait with the time that is left.
					availabilityMutex.wait(remaining);
				} catch (InterruptedException e) {
					LOGGER.error("mutex wait interrupted unexpectedly", e);
					break;
				}
				// Remaining time is measured from the start, so a wait of 1000 ms woken after 300
				// ms waits about 700 ms more.
				remaining = millisUntilForce - (System.currentTimeMillis() - start);
			}
			if(numReferences > 0)
				LOGGER.warn("WARNING: forcing disable of device " + getID() + ". This may happen because a GUI component forgot to call releaseAvailability method");
			// After the timeout or an interrupt the device is disabled even with holders left;
			// false is returned only when it was already disabled.
			if(numReferences >= 0) {
				numReferences = -1;
				statusChanged = true;
			}
			availabilityMutex.notifyAll();
		}
		return statusChanged;
	}

}
