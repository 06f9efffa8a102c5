/*
 * Reports which analog inputs of a Phidgets InterfaceKit currently see a VGA device and can show a
 * short message on a text LCD. Two paths update the shared per-port VGAStatus: the kit's
 * sensor-change listener marks a port connected and stamps its sighting time when the value
 * exceeds the threshold, and a background UpdateThread polls every updateInterval milliseconds,
 * refreshes those times and marks a port disconnected once it goes unseen too long. Both paths
 * lock the port's VGAStatus and fire a VGAEvent only when the state flips. The constructor opens
 * the hardware, applies settings, calls reset and starts measuring; quit stops the thread, waits
 * for it and closes the display and the kit.
 */
package de.milaro.devices.vgasensor;

import com.phidgets.InterfaceKitPhidget;
import com.phidgets.PhidgetException;
import com.phidgets.TextLCDPhidget;
import com.phidgets.event.SensorChangeEvent;
import com.phidgets.event.SensorChangeListener;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.interfaces.Quitable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PhidgetVGASensor extends AbstractObservable<VGASensor.VGAEvent>
		implements VGASensor, Quitable {

	/**
	 * Repeatedly calls update and then sleeps; an interrupt only cuts the sleep short, and the
	 * loop condition alone decides when the thread ends.
	 */
	private class UpdateThread extends Thread{

		
		public UpdateThread(){
			super("VGASensor Update");
		}
		
		@Override
		public void run() {
		    // Set by startMeasurement; the loop runs until stopMeasurement clears it or a newer
		    // update thread replaces this one.
			while(continueMeasurement.get() && measurementThread == this){
				update();
				try {
					// The interval is read again on every pass, so setUpdateInterval takes effect
					// after the current sleep.
					Thread.sleep(updateInterval.get());
				} catch (InterruptedException e) {
				}
			}
		}

	}

	private static final Logger LOGGER = LogManager
			.getLogger(PhidgetVGASensor.class);

	/**
	 * State of one port: whether a device is considered connected and the System.currentTimeMillis
	 * of its last reading above the threshold, 0 right after reset.
	 */
	private static class VGAStatus {
		private boolean connected;

		private long time;
	}

	/**
	 * One entry per sensor index, created once in the constructor; indexes match those in
	 * SensorChangeEvent and getSensorValue.
	 */
	protected VGAStatus[] status;

	/**
	 * Milliseconds a connected port may go without a reading above the threshold before update
	 * marks it disconnected.
	 */
	private int timeNoSightingNecessaryToStayAttached;

	protected AtomicInteger updateInterval = new AtomicInteger();

	private int messageShowTime;

	/**
	 * Time the LCD message was last written; 0 means none, so update clears the display on its
	 * first pass.
	 */
	private long messageShowed;

	private boolean useDisplay;

	protected AtomicBoolean continueMeasurement = new AtomicBoolean(); 

	private InterfaceKitPhidget interfaceKit;

	private TextLCDPhidget lcd;

	private int serialNumberLCD;

	private int serialNumberInterfaceKit;

	/**
	 * Volatile so a running UpdateThread sees when startMeasurement has replaced it and leaves its
	 * loop.
	 */
	private volatile Thread measurementThread;

	private int threshold;

	private static final int WAIT_FOR_ATTACHMENT_TIME = 2000;

	private static final int MESSAGE_SHOW_TIME = 5000;

	private static final int TIME_NO_SIGHTING_NECESSARY_TO_STAY_ATTACHED = 100;

	private static final int UPDATE_INTERVAL = 2000;
	
	private static final int THRESHOLD = 100;

	/**
	 * Uses the InterfaceKit serial for the LCD as well and keeps the display off; other settings
	 * take the defaults of 2000 ms attach wait, 5000 ms message time, 100 ms no-sighting limit,
	 * 2000 ms update interval and threshold 100.
	 */
	public PhidgetVGASensor(int serialNumberInterfaceKit)
			throws PhidgetException, Exception {
		this(serialNumberInterfaceKit, serialNumberInterfaceKit,
				WAIT_FOR_ATTACHMENT_TIME, MESSAGE_SHOW_TIME,
				TIME_NO_SIGHTING_NECESSARY_TO_STAY_ATTACHED, UPDATE_INTERVAL, THRESHOLD, false);
	}

	public PhidgetVGASensor(int serialNumberInterfaceKit, int serialNumberLCD, boolean useDisplay)
			throws PhidgetException, Exception {
		this(serialNumberInterfaceKit, serialNumberLCD,
				WAIT_FOR_ATTACHMENT_TIME, MESSAGE_SHOW_TIME,
				TIME_NO_SIGHTING_NECESSARY_TO_STAY_ATTACHED, UPDATE_INTERVAL, THRESHOLD, useDisplay);
	}

	public PhidgetVGASensor(int serialNumberInterfaceKit, int serialNumberLCD,
			int waitForAttachmentTime, int messageShowTime,
			int timeNoSightingNecessaryToStayAttached, int updateInterval,
			int threshold, boolean useDisplay) throws PhidgetException,
			Exception {

		this.serialNumberInterfaceKit = serialNumberInterfaceKit;
		interfaceKit = new InterfaceKitPhidget();
		interfaceKit.open(serialNumberInterfaceKit);
		LOGGER.trace("wait for attachment of the interfacekit");
		try {
			// A timeout throws; the kit is closed before rethrowing so the opened handle is
			// released.
			interfaceKit.waitForAttachment(waitForAttachmentTime);
		} catch (PhidgetException e) {
			interfaceKit.close();
			throw e;
		}

		if (interfaceKit.isAttached()) {

			LOGGER.debug("InterfaceKit " + interfaceKit.getDeviceName()
					+ " connected");

			this.useDisplay = useDisplay;
			// Made even with the display off, so setUseDisplay(true) can open it later.
			lcd = new TextLCDPhidget();
			this.serialNumberLCD = serialNumberLCD;

			if (getUseDisplay()) {

				lcd.open(this.serialNumberLCD);
				LOGGER.trace("wait for attachment of the display");
				try {
					lcd.waitForAttachment(waitForAttachmentTime);
				} catch (PhidgetException e) {
					LOGGER.error("Could not open LCD in time");
					lcd.close();
					this.useDisplay = false;
				}

				// A display that did not attach aborts construction: the kit is closed and an
				// exception is thrown, so a sensor with useDisplay true is never returned without
				// a display.
				if (!lcd.isAttached()) {
					interfaceKit.close();
					throw new Exception("LCD could not be opened.");
				}

				try {
					LOGGER.debug("Display " + lcd.getDeviceName()
							+ " connected");
				} catch (PhidgetException e) {
					LOGGER.error("Couldn't get display device name.");
					LOGGER.debug("Display connected");
				}
			}

			// Sized from the kit's sensor count; must exist before reset and the listener, which
			// both index into it.
			status = new VGAStatus[getSensorCount()];

			for (int i = 0; i < status.length; i++) {
				status[i] = new VGAStatus();
			}

			// Settings are applied before reset because reset compares every reading against the
			// threshold.
			setTimeNoSightingNecessaryToStayAttached(timeNoSightingNecessaryToStayAttached);
			setThreshold(threshold);
			setUpdateInterval(updateInterval);
			setMessageShowTime(messageShowTime);
			reset();

			// Only readings above the threshold matter here; readings at or below it are ignored,
			// so disconnection is decided solely by update. Each such reading also rewrites the
			// LCD message and restarts its display timer.
			interfaceKit.addSensorChangeListener(new SensorChangeListener() {

				@Override
				public void sensorChanged(SensorChangeEvent se) {
					int index = se.getIndex();
					int currentValue = se.getValue();
					synchronized (status[index]) {
					boolean wasConnected = status[index].connected;

					if (currentValue > getThreshold()) {
						status[index].time = System.currentTimeMillis();
						status[index].connected = true;
						
						if (!wasConnected) {
							fireEvent(new VGAEvent(index, true));
						}
						
						if (getUseDisplay()) {

							try {
								lcd.setDisplayString(0, "VGA-Device at port");
								lcd.setDisplayString(1, index + " connected.");
								messageShowed = System.currentTimeMillis();
							} catch (PhidgetException e) {
								LOGGER.error("Could not write text to display",
										e);
							}
						}
					}
					}

				}
			});

			// Started last, once status, settings and listener are in place, because the thread
			// reads all of them.
			startMeasurement();
		}
		else {
			interfaceKit.close();
			throw new Exception("Phidget could not be opened.");
		}
	}

	/**
	 * Clears the LCD and message timer, then seeds each port from its current reading. Example
	 * with threshold 100: port 2 was not connected and now reads 150, so it becomes connected and
	 * VGAEvent(2, true) is fired. The sighting time is set to 0, so a port that reads at or below
	 * the threshold at the next poll is at once past the no-sighting limit and is marked
	 * disconnected.
	 */
	public void reset() throws PhidgetException{
		if (getUseDisplay()) {

			try {
				lcd.setDisplayString(0, "");
				lcd.setDisplayString(1, "");
			} catch (PhidgetException e) {
				LOGGER.warn("Could not clear display", e);
			}
		}

		int i = 0;
		messageShowed = 0;
		for (VGAStatus s : status) {
			boolean old = s.connected;
			s.connected = interfaceKit.getSensorValue(i) > getThreshold();
			s.time = 0;
			if (old != s.connected)
				fireEvent(new VGAEvent(i, s.connected));
			i++;
		}
	}

	public void update() {
		long time = System.currentTimeMillis();

		if (getUseDisplay()) {

			// Example: message written at 10000 ms with a show time of 5000 ms is cleared at any
			// time after 15000 ms; once expired, the display is cleared again on every later pass
			// until a new message is written.
			if (messageShowTime < time - messageShowed) {
				try {
					lcd.setDisplayString(0, "");
					lcd.setDisplayString(1, "");
				} catch (PhidgetException e) {
					LOGGER.warn("Could not clear display", e);
				}
			}

		}

		// Ports not marked connected are skipped; only the listener or reset can mark them
		// connected. Example: last seen at 1000 ms, limit 100 ms, now 1150 ms with reading 40, so
		// 150 > 100 and the port is dropped.
		for (int i = 0; i < getSensorCount(); i++) {
			try {
				VGAStatus s = status[i];
				synchronized (s) {
				if (s.connected) {
					if (interfaceKit.getSensorValue(i) > getThreshold()) {
						s.time = time;
					} else if (time - s.time > getTimeNoSightingNecessaryToStayAttached()) {
						// not seen for too long: mark as disconnected and notify
						fireEvent(new VGAEvent(i, s.connected = false));
					}
				}
				}
			} catch (PhidgetException e) {
				// A failed read leaves that port's state unchanged until the next pass.
				LOGGER.error("Could not get sensor value", e);
			}
		}
	}

	/**
	 * Hardware errors become an unchecked IllegalStateException, so callers such as update and
	 * getInputState need no PhidgetException handling.
	 */
	@Override
	public int getSensorCount() {
		try {
			return interfaceKit.getSensorCount();
		} catch (PhidgetException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean[] getInputState() {
		// A snapshot of the connected flags in port order, sized from the kit's current sensor
		// count.
		boolean[] ret = new boolean[getSensorCount()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = isConnected(i);
		}
		return ret;
	}

	@Override
	public int getTimeNoSightingNecessaryToStayAttached() {
		return timeNoSightingNecessaryToStayAttached;
	}

	@Override
	public int getThreshold() {
		return threshold;
	}

	@Override
	public int getUpdateInterval() {
		return updateInterval.get();
	}

	@Override
	public boolean getUseDisplay() {
		return useDisplay;
	}

	@Override
	public int getSerialNumberInterfaceKit() {
		return serialNumberInterfaceKit;
	}

	@Override
	public boolean isConnected(int index) {
		return status[index].connected;
	}

	@Override
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	/**
	 * Returns the previous limit; the same previous-value return is used by setUpdateInterval and
	 * setMessageShowTime.
	 */
	@Override
	public int setTimeNoSightingNecessaryToStayAttached(int time) {
		int tempTime = timeNoSightingNecessaryToStayAttached;
		timeNoSightingNecessaryToStayAttached = time;
		return tempTime;
	}

	@Override
	public int setUpdateInterval(int updateInterval) {
		return this.updateInterval.getAndSet(updateInterval);
	}

	/**
	 * Returns the previous setting. Turning the display off clears the flag before closing, so the
	 * listener and update stop writing to it; turning it on opens the LCD by serial without
	 * waiting for attachment and reverts the flag if opening throws.
	 */
	@Override
	public boolean setUseDisplay(boolean useDisplay) {
		boolean tempUseDisplay = this.useDisplay;

		if (!useDisplay) {
			try {
				this.useDisplay = false;
				lcd.close();
			} catch (PhidgetException e) {
				LOGGER.warn("could not close display", e);
			}
		}

		else if (!this.useDisplay) {
			this.useDisplay = true;

			try {
				lcd.open(serialNumberLCD);
			} catch (PhidgetException e) {
				LOGGER.error("Could not open display", e);
				this.useDisplay = false;
			}
		}

		return tempUseDisplay;
	}

	@Override
	public int getMessageShowTime() {
		return messageShowTime;
	}

	@Override
	public int setMessageShowTime(int time) {
		int tempTime = messageShowTime;
		messageShowTime = time;
		return tempTime;
	}

	@Override
	public void startMeasurement() {
	    // The atomic switch from false to true lets only one caller start a thread while
	    // measurement is running.
	    if(!continueMeasurement.compareAndSet(false, true)){
	        LOGGER.warn("There is already an ongoing measurement.");
	        return;
	    }
		measurementThread = new UpdateThread();
		measurementThread.start();
	}

	@Override
	public void stopMeasurement() {
		continueMeasurement.set(false);
		// The interrupt cuts the current sleep short so the thread ends without waiting a full
		// update interval.
		measurementThread.interrupt();
	}

	@Override
	public void quit() {
		stopMeasurement();
		try {
			// Waiting for the thread ensures no update is still using the kit or display while
			// they are closed; an interrupt during the wait is restored on the current thread.
			measurementThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (getUseDisplay()) {
			setUseDisplay(false);
		}
		try {
			interfaceKit.close();
		} catch (PhidgetException e) {
			LOGGER.warn("could not close interface kit", e);
		}
	}
}
