/*
 * Stand-in for com.phidgets.InterfaceKitPhidget of the Phidgets USB library (phidget21.jar), which
 * no registry serves here. Instead of USB hardware it reads simulated analog inputs (8 per serial
 * number, 0..1000, all 0 at start) that a test sets with setSimulatedSensorValue and a run sets by
 * sending UDP datagrams "serial index value" to 127.0.0.1 on the port given in the system property
 * phidgets.port. A changed value is reported to the sensor change listeners of every open kit with
 * that serial number, as the real kit does. See README, "Stand-ins".
 */
package com.phidgets;

import com.phidgets.event.SensorChangeEvent;
import com.phidgets.event.SensorChangeListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class InterfaceKitPhidget extends Phidget {

	private static final int SENSOR_COUNT = 8;

	private static final Map<Integer, int[]> VALUES = new HashMap<>();

	private static final List<InterfaceKitPhidget> OPEN_KITS = new CopyOnWriteArrayList<>();

	private static Thread controlThread;

	private final List<SensorChangeListener> listeners = new CopyOnWriteArrayList<>();

	private int serial;

	public InterfaceKitPhidget() throws PhidgetException {
		super("Phidget InterfaceKit 8/8/8 (simulated)");
	}

	@Override
	public void open(int serialNumber) throws PhidgetException {
		serial = serialNumber;
		startControlPort();
		super.open(serialNumber);
	}

	@Override
	protected void attached() {
		OPEN_KITS.add(this);
	}

	@Override
	protected void detached() {
		OPEN_KITS.remove(this);
	}

	public int getSensorCount() throws PhidgetException {
		checkAttached();
		return SENSOR_COUNT;
	}

	public int getSensorValue(int index) throws PhidgetException {
		checkAttached();
		if (index < 0 || index >= SENSOR_COUNT) {
			throw new PhidgetException(PhidgetException.EPHIDGET_OUTOFBOUNDS, "sensor index " + index);
		}
		synchronized (VALUES) {
			return values(serial)[index];
		}
	}

	public void addSensorChangeListener(SensorChangeListener l) {
		listeners.add(l);
	}

	/**
	 * Sets a simulated analog input and notifies the open kits with that serial if it changed.
	 */
	public static void setSimulatedSensorValue(int serialNumber, int index, int value) {
		synchronized (VALUES) {
			int[] v = values(serialNumber);
			if (v[index] == value) {
				return;
			}
			v[index] = value;
		}
		for (InterfaceKitPhidget kit : OPEN_KITS) {
			if (kit.serial == serialNumber) {
				SensorChangeEvent event = new SensorChangeEvent(kit, index, value);
				for (SensorChangeListener l : kit.listeners) {
					l.sensorChanged(event);
				}
			}
		}
	}

	private static int[] values(int serialNumber) {
		return VALUES.computeIfAbsent(serialNumber, s -> new int[SENSOR_COUNT]);
	}

	/**
	 * Starts, once, the loopback UDP listener for "serial index value" datagrams if phidgets.port is
	 * set.
	 */
	private static synchronized void startControlPort() throws PhidgetException {
		String port = System.getProperty("phidgets.port");
		if (port == null || controlThread != null) {
			return;
		}
		final DatagramSocket socket;
		try {
			socket = new DatagramSocket(Integer.parseInt(port), InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new PhidgetException(PhidgetException.EPHIDGET_NOTATTACHED, "simulation port " + port
					+ ": " + e.getMessage());
		}
		controlThread = new Thread("Phidgets simulation port " + port) {
			@Override
			public void run() {
				byte[] buffer = new byte[256];
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(packet);
						String[] parts = new String(packet.getData(), 0, packet.getLength(),
								StandardCharsets.US_ASCII).trim().split("\\s+");
						setSimulatedSensorValue(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
								Integer.parseInt(parts[2]));
					} catch (IOException | RuntimeException e) {
						System.err.println("Phidgets simulation: bad datagram: " + e);
					}
				}
			}
		};
		controlThread.setDaemon(true);
		controlThread.start();
	}
}
