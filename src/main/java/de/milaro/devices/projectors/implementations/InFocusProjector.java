package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.util.Toolbox;
import de.milaro.devices.projectors.AbstractProjector;
import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Driver for InFocus Projectors with InFocus serial command language
 */
public class InFocusProjector extends AbstractProjector {

	private static final Logger LOGGER = LogManager
			.getLogger(InFocusProjector.class);

	private static String F_POWER = "PWR";
	private static String F_MUTE = "BLK";
	private static String F_SOURCE = "SRC";

	private static String F_KEYSTONE_H = "DKH";
	private static String F_KEYSTONE_V = "DKV";

	/**
	 * The index of each name is the number sent to and read from the projector, so reordering
	 * changes the commands. For example "HDMI1" is index 5 and is sent as "(SRC5)\n". A read reply
	 * is used directly as an index here.
	 */
	public static final String[] INPUTS = { "DisplayLink", "VGA1", "VGA2",
			"RGBHV", "LitePort", "HDMI1", "HDMI2", "Component", "SVideo",
			"Composite" };
	public static final String[] POWER_STATES = { "off", "on" };
	public static final String[] ASPECTS = { "Auto", "Native", "4:3", "16:9",
			"Letterbox", "Panorama", "16:10" };
	public static final String[] MUTE_STATES = { "off", "on" };

	public static final String UNKNOWN = "Unknown";

	/**
	 * -1 means not yet known. Getters and events then report UNKNOWN.
	 */
	private int curPower = -1;
	private int curInput = -1;
	private int curMute = -1;

	private int curAspect = -1;

	// ########### custom methods to make InFocus available
	//
	public InFocusProjector(String host, int port, int reconnectTrys,
			long reconnectDelay, long pollingPeriode) throws IOException,
			ProjectorException {
		super(host, port, reconnectTrys, reconnectDelay, pollingPeriode);

		// Field initializers such as answerQueue run only after super() returns, so the reader
		// thread is started here in the constructor body.
		this.initializeReaderThread();
	}

	public InFocusProjector(ByteChannel channel, long pollingPeriode)
			throws IOException {
		super(channel, pollingPeriode);

		this.initializeReaderThread();
	}

	/**
	 * initialize thread which reads commands from socket stream. Commands are
	 * buffered in the answerQueue
	 */
	private void initializeReaderThread() {
		String[] currentStates = { "Power", "Mute", "Input", "Aspect" };
		Arrays.sort(currentStates); // binary search needs this
		this.stateProperties = currentStates;

		this.readerThread = new Thread(new InFocusSocketReader());
		// Daemon, so the endless reader loop does not keep the JVM running.
		this.readerThread.setDaemon(true);
		this.readerThread.start();
	}

	// ###########
	//
	private long lastCommandMillis = System.currentTimeMillis();

	/** the minimal length between two commands send in milliseconds */
	private static final long COMMAND_DELAY = 5000;
	/**
	 * Serializes every command. Java monitors are reentrant, so setFunctionValue can hold it while
	 * calling sendCommand.
	 */
	public final Object commandMutex = new Object();
	public final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * parse the return value of an command and return returned value
	 * 
	 * @throws ProjectorException
	 *             if the answer has no value between ',' and ')'
	 */
	private int parseAnswer(String answer) throws ProjectorException {

		// The value is taken between the first ',' and the first ')'. For example "(PWR0,1)" gives
		// 1. parseInt throws NumberFormatException on text that is not a number, including spaces.
		int start = answer.indexOf(",");
		int end = answer.indexOf(")");

		if (start == -1 || end == -1) {
			throw new ProjectorException("got invalid answer: " + answer, null,
					null);
		} else {
			return Integer.parseInt(answer.substring(start + 1, end));
		}
	}

	/**
	 * Sends a command after waiting until the minimal delay since the last
	 * write command has passed.
	 * 
	 * @param command
	 *            The command which should be send.
	 * @param expectAnswer
	 *            If true parse answer if false parse no answer
	 * @return the value in the answer as int. -1 if no answer is expected
	 * @throws IOException
	 */
	private int sendCommand(String command, boolean expectAnswer)
			throws IOException, ProjectorException {

		synchronized (this.commandMutex) {
			// Example: a write at t=0 and a read at t=1 s means the read sleeps about 4 s.
			long sleepMillis = (this.lastCommandMillis + COMMAND_DELAY)
					- System.currentTimeMillis();
			// Loops because an interrupted sleep returns early; the interrupt is swallowed and the
			// remaining time is recomputed.
			while (sleepMillis > 0) {
				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e) {
				}

				sleepMillis = (this.lastCommandMillis + COMMAND_DELAY)
						- System.currentTimeMillis();
			}

			// clear the answer queue since we need only the answer of our
			// command
			this.answerQueue.clear();

			int ret = -1;
			if (expectAnswer) {
				String answer = sendMessage(command, UTF8, null);
				ret = parseAnswer(answer);
			} else {
				sendMessage(Toolbox.toUTF8Bytes(command));
			}

			// Only writes reset the timer, so reads do not delay later commands, but a read right
			// after a write waits out the full delay.
			if (!expectAnswer) {
				this.lastCommandMillis = System.currentTimeMillis();
			}

			return ret;
		}
	}

	/**
	 * Set a function to the given value and check that the information is
	 * processed correctly
	 * 
	 * @throws ProjectorException
	 *             if the value read back differs from the requested one
	 */
	private void setFunctionValue(String function, int requestedValue)
			throws IOException, ProjectorException {
		// make sure that answer is not modified or used by
		// concurrent calls

		synchronized (commandMutex) {
			// set new state
			String writeCommand = this.buildWriteCommand(function,
					requestedValue);
			// The mutex is held across write and read-back so no other command can slip between
			// them. The read-back goes out at least COMMAND_DELAY after the write.
			this.sendCommand(writeCommand, false);

			// read answer back and check it
			String readCommand = this.buildReadCommand(function);
			int actualValue = this.sendCommand(readCommand, true);

			if (actualValue != requestedValue) {
				throw new ProjectorException("set value of function \""
						+ function + "\" to " + requestedValue + " but value"
						+ " is " + actualValue + " now", null, null);
			}
		}
	}

	private String buildWriteCommand(String function, int value) {
		return "(" + function + value + ")\n";
	}

	private String buildReadCommand(String function) {
		return "(" + function + "?)\n";
	}

	/**
	 * Looks up selectedValue (ignoring case) in values and sets the function
	 * "command" of the projector to its index
	 * 
	 * @param name
	 *            name of the function used in error messages
	 * @return index of selectedValue in values
	 * @throws ProjectorException
	 *             if selectedValue is not contained in values
	 */
	private int setFunction(String name, String command, String[] values,
			String selectedValue) throws ProjectorException, IOException {
		int requestedValue = -1;

		// There is no break, so with duplicate names the last match wins. A null selectedValue
		// matches nothing and ends in the exception below.
		for (int i = 0; i < values.length; i++) {
			if (values[i].equalsIgnoreCase(selectedValue)) {
				requestedValue = i;
			}
		}

		if (requestedValue == -1) {
			throw new ProjectorException("Can't select new " + name
					+ ": Unknown value " + selectedValue, null, null);
		} else {
			this.setFunctionValue(command, requestedValue);
		}

		return requestedValue;
	}

	// ###########
	//
	// Projector methods
	//
	@Override
	@Attributes(value = "human-invocable=1")
	public void setPower(@P("power") String newPower)
			throws ProjectorException, IOException {
		// curPower changes only if the set succeeds. If setFunction throws, no event is fired. The
		// event carries all four cached values.
		this.curPower = setFunction("power-state", F_POWER, POWER_STATES,
				newPower);
		fireEvent(new ProjectorEvent(new String[] { "Power" },
				ProjectorEvent.ProjectorEventType.ProjectorEvent, System
						.currentTimeMillis(),
				(curPower == -1) ? UNKNOWN : POWER_STATES[curPower],
				(curMute == -1) ? UNKNOWN : MUTE_STATES[curMute],
				(curInput == -1) ? UNKNOWN : INPUTS[curInput],
				(curAspect == -1) ? UNKNOWN : ASPECTS[curAspect]));
	}

	@Override
	@Attributes(value = "human-invocable=1")
	public void setMute(@P("mute") String newMute) throws ProjectorException,
			IOException {
		this.curMute = setFunction("mute-state", F_MUTE, MUTE_STATES, newMute);
		fireEvent(new ProjectorEvent(new String[] { "Mute" },
				ProjectorEvent.ProjectorEventType.ProjectorEvent, System
						.currentTimeMillis(),
				(curPower == -1) ? UNKNOWN : POWER_STATES[curPower],
				(curMute == -1) ? UNKNOWN : MUTE_STATES[curMute],
				(curInput == -1) ? UNKNOWN : INPUTS[curInput],
				(curAspect == -1) ? UNKNOWN : ASPECTS[curAspect]));
	}

	@Override
	@Attributes(value = "human-invocable=1")
	public void setInput(@P("input") String newInput)
			throws ProjectorException, IOException {
		this.curInput = setFunction("input", F_SOURCE, INPUTS, newInput);
		fireEvent(new ProjectorEvent(new String[] { "Input" },
				ProjectorEvent.ProjectorEventType.ProjectorEvent, System
						.currentTimeMillis(),
				(curPower == -1) ? UNKNOWN : POWER_STATES[curPower],
				(curMute == -1) ? UNKNOWN : MUTE_STATES[curMute],
				(curInput == -1) ? UNKNOWN : INPUTS[curInput],
				(curAspect == -1) ? UNKNOWN : ASPECTS[curAspect]));
	}

	@Override
	public void setAspect(@P("aspect") String newAspect)
			throws Projector.ProjectorException, IOException {
		// Unchecked, so callers declaring only the checked exceptions still see it.
		// getApplicableAspect returns no values to match.
		throw new IllegalStateException("not supported");
	}

	public void setHorizontalKeystone(int value) throws IOException,
			ProjectorException {

		// The value is sent as given, e.g. -5 becomes "(DKH-5)\n", and must read back equal.
		this.setFunctionValue(F_KEYSTONE_H, value);
	}

	public void setVerticalKeystone(int value) throws IOException,
			ProjectorException {
		this.setFunctionValue(F_KEYSTONE_V, value);
	}

	// ########### original methods of Projector interface
	//
	@Override
	public String getPower() {
		// On failure the error is only logged and the previously cached value, possibly UNKNOWN,
		// is returned.
		try {
			int power = sendCommand(this.buildReadCommand(F_POWER), true);
			curPower = (power >= 0 && power < POWER_STATES.length) ? power : -1;
		} catch (IOException e) {
			LOGGER.warn("getPower failed", e);
		} catch (ProjectorException e) {
			LOGGER.warn("getPower failed", e);
		}
		return (curPower == -1) ? UNKNOWN : POWER_STATES[curPower];
	}

	@Override
	public String getMute() {
		try {
			int mute = sendCommand(this.buildReadCommand(F_MUTE), true);
			curMute = (mute >= 0 && mute < MUTE_STATES.length) ? mute : -1;
		} catch (IOException e) {
			LOGGER.warn("getMute failed", e);
		} catch (ProjectorException e) {
			LOGGER.warn("getMute failed", e);
		}
		return (curMute == -1) ? UNKNOWN : MUTE_STATES[curMute];
	}

	@Override
	public String getInput() {
		try {
			int input = sendCommand(this.buildReadCommand(F_SOURCE), true);
			curInput = (input >= 0 && input < INPUTS.length) ? input : -1;
		} catch (IOException e) {
			LOGGER.warn("getInput failed", e);
		} catch (ProjectorException e) {
			LOGGER.warn("getInput failed", e);
		}
		return (curInput == -1) ? UNKNOWN : INPUTS[curInput];
	}

	@Override
	public String getAspect() {
		// Sends no query and returns only the cached value.
		return (curAspect == -1) ? UNKNOWN : ASPECTS[curAspect];
	}

	public int getHorizontalKeystone() throws IOException, ProjectorException {
		// Unlike the state getters, failures propagate and nothing is cached.
		return this.sendCommand(this.buildReadCommand(F_KEYSTONE_H), true);
	}

	public int getVerticalKeystone() throws IOException, ProjectorException {
		return this.sendCommand(this.buildReadCommand(F_KEYSTONE_V), true);
	}

	@Override
	protected Pair<String[], List<Exception>> poll() {
		// no polling necessary
		return new Pair<String[], List<Exception>>(null,
				new LinkedList<Exception>());
	}

	@Override
	protected Pair<Boolean, String> isLogicalException(byte[] message,
			byte[] answere, Map<String, Object> customizationInfo) {

		// Only a first answer byte of '?' counts as an error. An empty answer never does.
		if (answere != null && answere.length > 0 && answere[0] == '?')
			// unknown error
			return new Pair<Boolean, String>((new Boolean(true)),
					"unknown error");

		return new Pair<Boolean, String>((new Boolean(false)), "");

	}

	@Override
	protected byte[] gatherResponse(Map<String, Object> customizationInfo)
			throws IOException {
		try {
			// Blocks with no timeout until the reader thread queues a line. If interrupted it
			// returns null.
			return this.answerQueue.take();
		} catch (InterruptedException e) {
			LOGGER.error("gatherResponse interrupted", e);
			return null;
		}
	}

	// ######## Socket Reader Thread for ReaderThread
	// async command reading so they will not interfere with older commands
	private LinkedBlockingQueue<byte[]> answerQueue = new LinkedBlockingQueue<byte[]>();

	private Thread readerThread;

	/**
	 * endless loop which reads newline-terminated answers from the socket into
	 * the answer queue. On read errors the thread waits for the retry delay
	 * and then continues reading
	 */
	private class InFocusSocketReader implements Runnable {

		@Override
		public void run() {

			// Never exits. An interrupt during the retry sleep is logged and reading resumes.
			while (true) {
				try {
					// Each queued element is one response read up to the '\n' delimiter.
					byte[] answer = gatherResponseUntil(new byte[] { '\n' });
					answerQueue.add(answer);
				} catch (IOException e) {
					LOGGER.error("error while reading from socket stream", e);
					try {
						Thread.sleep(getRetryDelay());
					} catch (InterruptedException e1) {
						LOGGER.error("socket reader thread interrupted", e1);
					}
				}
			}

		}
	};

	@Override
	protected String[] getApplicablePower() {
		return POWER_STATES;
	}

	@Override
	protected String[] getApplicableMute() {
		return MUTE_STATES;
	}

	@Override
	protected String[] getApplicableAspect() {
		return new String[0];
	}

	@Override
	protected String[] getApplicableInput() {
		return INPUTS;
	}

}
