/*
 * Stand-in for com.phidgets.Phidget of the Phidgets USB library (phidget21.jar), which no registry
 * serves here. No USB: a device "attaches" on open. See README, "Stand-ins".
 */
package com.phidgets;

public abstract class Phidget {

	private final String deviceName;

	private int serialNumber = -1;

	private volatile boolean attached;

	protected Phidget(String deviceName) {
		this.deviceName = deviceName;
	}

	public void open(int serialNumber) throws PhidgetException {
		this.serialNumber = serialNumber;
		attached = true;
		attached();
	}

	public void close() throws PhidgetException {
		if (attached) {
			attached = false;
			detached();
		}
	}

	/**
	 * Unlike the Phidgets library, which returns as soon as the device attaches, this stub sleeps
	 * out the whole timeout and then throws.
	 */
	public void waitForAttachment(int timeout) throws PhidgetException {
		if (!attached) {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
				throw new PhidgetException(PhidgetException.EPHIDGET_TIMEOUT, "interrupted");
			}
			throw new PhidgetException(PhidgetException.EPHIDGET_TIMEOUT, "Phidget " + serialNumber
					+ " not attached after " + timeout + " ms");
		}
	}

	public boolean isAttached() {
		return attached;
	}

	public String getDeviceName() throws PhidgetException {
		checkAttached();
		return deviceName;
	}

	public int getSerialNumber() throws PhidgetException {
		checkAttached();
		return serialNumber;
	}

	protected void checkAttached() throws PhidgetException {
		if (!attached) {
			throw new PhidgetException(PhidgetException.EPHIDGET_NOTATTACHED, "Phidget not attached");
		}
	}

	protected void attached() {
	}

	protected void detached() {
	}
}
