/*
 * Drives a SensFloor over an RXTX serial port. connect opens and configures the port and registers
 * this object as its listener, and serialEvent cuts the input into 17-byte frames and fires them
 * to observers as the most specific message type. A daemon timer runs ConnectionCheck every 5 s.
 * When the floor has been silent that long it sends a ping, and if the ping fails it closes the
 * port and schedules Reconnection, which retries connect every 5 s. setParameterBlock writes a
 * block through unlock, set, read-back and store messages, and gets the read-back from serialEvent
 * through the shared request list and answer map.
 */
package de.milaro.devices.sensfloor;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.interfaces.Quitable;
import de.milaro.devices.sensfloor.message.GenericMessage;
import de.milaro.devices.sensfloor.message.ParameterSetMessage;
import de.milaro.devices.sensfloor.message.SensFloorMessage;
import de.milaro.devices.sensfloor.message.SpecialMessage;
import de.milaro.devices.sensfloor.message.StatusAnswerMessage;
import de.milaro.devices.sensfloor.message.StatusRequestMessage;
import de.milaro.devices.sensfloor.parameters.ParameterBlock;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An implementation of the {@link SensFloor} interface using RXTX.
 */
public class SensFloorImpl extends AbstractObservable<SensFloorEvent> implements SensFloor, SerialPortEventListener,
		Quitable, ConfigureableSensfloor {

	private static final Logger LOGGER = LogManager.getLogger(SensFloorImpl.class);

	private final int TIMEOUT = 2000;
	private final int BAUDRATE = 115200;
	private final int DATABITS = SerialPort.DATABITS_8;
	private final int STOPBITS = SerialPort.STOPBITS_1;
	private final int PARITY = SerialPort.PARITY_NONE;
	private final int FLOW_CONTROL = SerialPort.FLOWCONTROL_NONE;

	// timespan between connection checks in ms.
	private final int CONNECTION_CHECK_DELAY = 5000;
	private final int RECONNECTION_DELAY = 5000;

	private State state;
	private String portName;

	private SerialPort serialPort;
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Set in serialEvent and read by ConnectionCheck on the timer thread, hence volatile.
	 */
	private volatile long lastReceivedMessage = System.currentTimeMillis();

	/**
	 * Daemon, so it does not keep the JVM alive. disconnect cancels it, and a cancelled Timer
	 * cannot run or accept tasks again.
	 */
	private final Timer timer = new Timer("SensFloor timer", true);

	/**
	 * Module ids whose read-back answer a setParameterBlock0 call is waiting for.
	 */
	private final ArrayList<Integer> internalParameterRequests = new ArrayList<>();
	/**
	 * Read-back blocks keyed by module id, filled by serialEvent and taken by the waiting thread.
	 * It is also the monitor that thread waits on.
	 */
	private final HashMap<Integer, ParameterBlock> internalParameterAnswers = new HashMap<>();
	/**
	 * Module ids with a parameter write in progress. Its monitor makes further writers to the same
	 * module wait.
	 */
	private final HashSet<Integer> runningModifications = new HashSet<>();

	private class ConnectionCheck extends TimerTask {

		@Override
		public void run() {
			if (getState() != State.CONNECTED) {
				return;
			}

			// Example: last data at 10000 ms and a check at 14000 gives 15000, which is later, so
			// no ping is sent; a check at 15500 sends the ping.
			if (lastReceivedMessage + CONNECTION_CHECK_DELAY > System.currentTimeMillis()) {
				return;
			}

			try {
				// ping the sensfloor
				sendMessage(new StatusRequestMessage(42, 42, (byte) 0));

			} catch (SensFloorException e) {
				// sending failed => reconnecting
				LOGGER.error("Connection to Sensfloor lost, reconnecting...");
				// State becomes RECONNECTING, not DISCONNECTED, so getCurrentPort keeps reporting
				// the port and further checks are skipped until connect succeeds.
				serialPort.close();
				state = State.RECONNECTING;
				fireEvent(new SensFloorEvent(SensFloorEvent.Type.RECONNECTING));

				timer.schedule(new Reconnection(), RECONNECTION_DELAY);
			}
		}
	}

	private class Reconnection extends TimerTask {

		@Override
		public void run() {
			try {
				connect(portName);
			} catch (SensFloorException e) {
				LOGGER.error(e.getMessage());
				// a TimerTask can only be scheduled once, so retry with a fresh one
				timer.schedule(new Reconnection(), RECONNECTION_DELAY);
			}
		}
	}

	public SensFloorImpl() {
		timer.schedule(new ConnectionCheck(), CONNECTION_CHECK_DELAY, CONNECTION_CHECK_DELAY);
		state = State.DISCONNECTED;
	}

	public SensFloorImpl(String portName) {
		this();

		try {
			// A failed connect is only logged. The object stays DISCONNECTED, and ConnectionCheck
			// never retries it.
			connect(portName);

		} catch (SensFloorException e) {
			LOGGER.error("", e);
		}
	}

	@Override
	public List<String> discoverPorts() throws SensFloorException {
		List<String> discoveredPorts = new ArrayList<String>();

		Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();
		while (ports.hasMoreElements()) {
			CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
			if (port.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				discoveredPorts.add(port.getName());
			}
		}
		return discoveredPorts;
	}

	@Override
	public void connect(String portName) throws SensFloorException {
		LOGGER.info("Connecting to Sensfloor...");
		// Stored before any check, so Reconnection retries this name even if this attempt fails.
		this.portName = portName;

		if (state == State.CONNECTED) {
			LOGGER.info("Already connected to Sensfloor.");
			return;
		}

		if (!discoverPorts().contains(portName)) {
			throw new SensFloorException("Could not set up connection to sensfloor on Port '" + portName
					+ "'. Port already in use or no such port.");
		}

		SerialPort openedPort = null;
		try {
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			openedPort = (SerialPort) portIdentifier.open(getClass().getName(), TIMEOUT);
			// openedPort is kept separately so the catch below can close a port that was opened
			// before a later step failed.
			serialPort = openedPort;
			serialPort.setSerialPortParams(BAUDRATE, DATABITS, STOPBITS, PARITY);
			serialPort.setFlowControlMode(FLOW_CONTROL);

			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();

			serialPort.notifyOnDataAvailable(true);
			serialPort.addEventListener(this);
			setConnected(true);
			LOGGER.info("Successfully connected to Sensfloor.");

		} catch (NoSuchPortException e) {
			throw new SensFloorException("Could not set up connection to sensfloor on Port '" + portName
					+ "'. No such port.");
		} catch (Exception e) {
			if (openedPort != null) {
				openedPort.close();
			}
			if (e instanceof PortInUseException) {
				throw new SensFloorException("Could not set up connection to sensfloor on Port '" + portName
						+ "'. Port already in use.");
			} else {
				throw new SensFloorException("Could not set up connection to sensfloor on Port '" + portName + "'", e);
			}
		}
	}

	@Override
	public void serialEvent(SerialPortEvent event) {
		// Any serial event, not only data, counts as a sign of life for ConnectionCheck.
		lastReceivedMessage = System.currentTimeMillis();

		if (event.getEventType() != SerialPortEvent.DATA_AVAILABLE) {
			return;
		}

		try {
			// wait until a complete message is available
			if (inputStream.available() < 17) {
				// Nothing is consumed; the bytes stay buffered until a later event finds all 17.
				return;
			}

			// read start flag
			byte readStartFlag = (byte) inputStream.read();
			// On a mismatch only that one byte is consumed.
			if (readStartFlag != SensFloorMessage.START_FLAG) {
				LOGGER.error("start flag not found");
				return;
			}

			// create raw message
			byte[] rawMessage = new byte[17];
			rawMessage[0] = readStartFlag;

			// At least 16 more bytes were reported available, so this call is expected to fill
			// indices 1 to 16.
			inputStream.read(rawMessage, 1, 16);

			try {
				GenericMessage message = new GenericMessage(rawMessage);

				SensFloorMessage msg;
				try {
					msg = SensFloorMessage.createSpecificMessage(message);
				} catch (SensFloorException e) {
					msg = message;
				}

				// Answers are also fired to observers; only registered ones are handed to a
				// waiting writer.
				if (msg instanceof StatusAnswerMessage) {
					Integer modIDWrite = msg.getModuleId();

					boolean contained;
					synchronized (internalParameterRequests) {
						// modIDWrite is boxed, so ArrayList.remove(Object) is chosen, which
						// removes the id by value and reports whether it was present. An int would
						// pick remove(int index) instead.
						contained = internalParameterRequests.remove(modIDWrite);
					}

					if (contained) {
						synchronized (internalParameterAnswers) {
							internalParameterAnswers.put(modIDWrite, ((StatusAnswerMessage) msg).getParameterBlock());
							internalParameterAnswers.notifyAll();
						}
					}
				}

				fireEvent(new SensFloorEvent(msg));

			} catch (IllegalArgumentException e) {
				LOGGER.error("unable to generate SensFloorMessage from bytestream", e);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public String getCurrentPort() {
		// While RECONNECTING the last port name is still returned; the result is null only when
		// DISCONNECTED.
		return state == State.DISCONNECTED ? null : portName;
	}

	private void setConnected(boolean isConnected) {
		state = isConnected ? State.CONNECTED : State.DISCONNECTED;
		SensFloorEvent.Type type = isConnected ? SensFloorEvent.Type.CONNECTED : SensFloorEvent.Type.DISCONNECTED;
		fireEvent(new SensFloorEvent(type));
	}

	@Override
	public void disconnect() throws SensFloorException {
		// Cancelled even when already disconnected, so checks and reconnection stop for good on
		// this instance.
		timer.cancel();
		if (state == State.DISCONNECTED) {
			LOGGER.info("Successfully disconnected from Sensfloor.");
			return;
		}

		try {
			inputStream.close();
			outputStream.close();
			serialPort.removeEventListener();
			serialPort.close();

			setConnected(false);
			LOGGER.info("Successfully disconnected from Sensfloor.");

		} catch (IOException e) {
			throw new SensFloorException("Disconnecting failed.", e);
		}
	}

	@Override
	public void sendMessage(SensFloorMessage message) throws SensFloorException {
		if (state != State.CONNECTED) {
			throw new SensFloorException("Unable to send Message to Sensfloor. Not connected to Sensfloor");

		} else {
			try {
				// every message is 17 bytes long
				outputStream.write(message.getRawMessage(), 0, 17);

			} catch (IOException e) {
				throw new SensFloorException("Unable to send Message to SensFloor.", e);
			}
		}
	}

	@Override
	public void quit() {
		try {
			disconnect();
		} catch (SensFloorException e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * Blocks until the new parameter is applied.
	 */
	@Override
	public void setParameterBlock(int groupID, int moduleIDRead, int moduleIDWrite, ParameterBlock parameter,
			String configPassword) throws SensFloorException, InterruptedException {

		byte block = (byte) parameter.getBlockNumber();
		// Blocks outside 4 to 11 fail before any message is sent, e.g. block 3.
		if (block < 4 || block > 11) {
			throw new SensFloorException("Parameter block " + block
					+ " is read only. Only paramer blocks 4 - 11 are writeable.");
		}

		Integer modIDWrite = moduleIDWrite;
		// Writes to one moduleIDWrite are serialized: a second caller waits here until the first
		// caller's finally block releases the id, while other modules proceed.
		synchronized (runningModifications) {
			while (runningModifications.contains(modIDWrite)) {
				runningModifications.wait();
			}
			runningModifications.add(modIDWrite);
		}

		try {
			boolean done = false;
			// Repeats the full unlock, set and verify sequence until one read-back matches. Apart
			// from that, only an exception ends it, such as sendMessage failing when not
			// CONNECTED, or an interrupt.
			do {
				done = setParameterBlock0(groupID, moduleIDRead, moduleIDWrite, parameter, configPassword);
			} while (!done);

		} finally {
			synchronized (runningModifications) {
				runningModifications.remove(modIDWrite);
				runningModifications.notifyAll();
			}
		}
	}

	private boolean setParameterBlock0(int groupID, int moduleIDRead, int moduleIDWrite, ParameterBlock parameter,
			String configPassword) throws SensFloorException, InterruptedException {
		byte block = (byte) parameter.getBlockNumber();
		// pause needed for parameter application
		int delay = 95;

		// enable configuration
		SensFloorMessage msg = new SpecialMessage(groupID, moduleIDRead, SensFloorMessage.SPECIAL_OPEN_LOCK, configPassword);
		sendMessage(msg);
		Thread.sleep(delay);
		// set new values
		msg = new ParameterSetMessage(groupID, moduleIDRead, block, parameter.getData());
		sendMessage(msg);
		Thread.sleep(delay);
		// verify values
		Integer modIDWrite = moduleIDWrite;
		synchronized (internalParameterRequests) {
			// Registered before the request is sent, so serialEvent cannot miss an answer that
			// arrives quickly.
			internalParameterRequests.add(modIDWrite);
		}
		msg = new StatusRequestMessage(groupID, moduleIDRead, block);
		sendMessage(msg);

		ParameterBlock newBlock;
		synchronized (internalParameterAnswers) {
			// Returns after at most about 200 ms or on any notifyAll, possibly one for another
			// module. remove then yields this module's block or null. An answer stored before the
			// wait began is still found.
			internalParameterAnswers.wait(200);
			newBlock = internalParameterAnswers.remove(modIDWrite);
		}

		if (newBlock == null) {
			// The request of this attempt is withdrawn, so a late answer is not kept for the next.
			synchronized (internalParameterRequests) {
				internalParameterRequests.remove(modIDWrite);
			}
			return false;
		}

		// if parameters match -> save them
		if (Arrays.equals(parameter.getData(), newBlock.getData())) {
			// save values
			msg = new SpecialMessage(groupID, moduleIDRead, SensFloorMessage.SPECIAL_STORE, configPassword);
			// The store command goes out four times: three times followed by a 95 ms pause, then
			// once more.
			for (int i = 0; i < 3; ++i) {
				sendMessage(msg);
				Thread.sleep(delay);
			}
			sendMessage(msg);
			return true;
		}

		return false;
	}
}
