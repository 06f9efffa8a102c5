package de.milaro.devices.projectors;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.interfaces.Quitable;
import de.milaro.core.base.type.Pair;
import de.milaro.devices.projectors.util.ReconnectingSocketChannel;
import de.milaro.devices.projectors.util.Toolbox;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class AbstractProjector is an abstract class to implement projectors.
 * It could be used if some bytes are sent and some bytes shall be returned from
 * the projector.
 *
 */
public abstract class AbstractProjector extends AbstractObservable<ProjectorEvent> implements Projector, Quitable {


	private static final Logger LOGGER = LogManager.getLogger(AbstractProjector.class);

	/** The aspect. */
	protected String aspect;
	/** The input. */
	protected String input;
	/** The mute. */
	protected String mute;
	/** The power. */
	protected String power;

	/**
	 * Appends the strings {@code b} to the array {@code a}.
	 *
	 * @param a the first array
	 * @param b the strings to append
	 * @return a new array containing the elements of {@code a} followed by {@code b}
	 */
	protected static String[] append(String[] a, String... b) {
		// The result has a.length + b.length entries, with a first. For example, a = {"Power"} and
		// b = {"Mute", "Input"} give {"Power", "Mute", "Input"}. Neither argument is changed.
		String[] ex = new String[a.length + b.length];
		for(int i = 0; i < a.length; i++)
			ex[i] = a[i];
		for(int i = 0; i < b.length; i++)
			ex[a.length + i] = b[i];
		return ex;
	}

	/** The state properties. */
	protected String[] stateProperties = new String[0];

	/** The channel. */
	private ByteChannel channel;

	/** The max redo trys. */
	protected int maxRedoTrys;


	/** The initialised. */
	private boolean initialised;

	/** The initialization semaphore. */
	private Semaphore initializationSemaphore;

	/** The host. */
	private String host;

	/** The port. */
	private int port;

	/** The reconnect trys. */
	private int reconnectTrys;

	/** The reconnect delay. */
	private long reconncetDelay;

	/** The polling timer. */
	private Timer pollingTimer;

	/** The polling controller timer. */
	private Timer pollingControllerTimer;

	/** The polling periode. */
	private long pollingPeriode;

	/** The retry delay. */
	protected long retryDelay;

	/** The polling timer task. */
	private PollingTimerTask pollingTimerTask;

	/** The polling timer task controller task. */
	private PollingTimerTaskController pollingTimerTaskControllerTask;


	/**
	 * Instantiates a new abstract projector that uses existing {@link ByteChannel}.
	 *
	 * @param channel the {@link ByteChannel} to send and receive data from the projector
	 * @param pollingPeriode the polling period
	 * @throws IOException if the initialization fails
	 */
	public AbstractProjector(ByteChannel channel, long pollingPeriode) throws IOException {
		// polling starts at the end of this constructor. The first poll() can therefore run on the
		// timer thread before a subclass constructor has set its own fields.
		this.channel = channel;
		this.pollingPeriode = pollingPeriode;
		this.maxRedoTrys = 3;


		this.retryDelay = 100;
		// The semaphore starts with no permits. The first finished poll releases one, and
		// waitForInitialization blocks on it.
		this.initializationSemaphore = new Semaphore(0);
		this.initialised = false;
		startPolling();
	}

	/**
	 * Instantiates a new abstract projector that establish new {@link ReconnectingSocketChannel} to the projector.
	 *
	 * @param host the host address
	 * @param port the port
	 * @param reconnectTrys the number reconnections
	 * @param reconnectDelay the reconnect delay
	 * @param pollingPeriode the polling period
	 * @throws IOException if the initialization fails
	 */
	public AbstractProjector(String host, int port, int reconnectTrys, long reconnectDelay, long pollingPeriode) throws IOException {
		// host, port and the reconnect settings are stored only after this() returns, and polling
		// is already running by then. restartPolling reads these fields to open a new channel.
		this(extractedSocketChannelCall(host, port, reconnectTrys, reconnectDelay), pollingPeriode);
		this.host = host;
		this.port = port;
		this.reconnectTrys = reconnectTrys;
		this.reconncetDelay = reconnectDelay;
	}

	/**
	 * Extracted socket channel call.
	 *
	 * @param host the host address of the projector
	 * @param port the port of the projector
	 * @param reconnectTrys the number reconnections
	 * @param reconnectDelay the reconnect delay
	 * @return the reconnecting socket channel
	 * @throws IOException if the initialization fails
	 */
	private static ReconnectingSocketChannel extractedSocketChannelCall(String host, int port, int reconnectTrys, long reconnectDelay) throws IOException {
		// This method is static so it can build the channel inside the this(...) call, before the
		// instance exists.
		return new ReconnectingSocketChannel(new InetSocketAddress(host, port), reconnectTrys, reconnectDelay, true);
	}




	/**
	 * {@inheritDoc}
	 */
	@Override
	public void waitForInitialization() {
		// Returns at once after the first poll has finished, and otherwise blocks until the
		// polling task releases the permit. An interrupt also ends the wait, so returning does not
		// prove a poll has completed.
		synchronized(this.initializationSemaphore) {
			if(this.initialised) {
				return;
			} else {
				try {
					this.initializationSemaphore.acquire();
				} catch(java.lang.InterruptedException e) {
				}
				return;
			}
		}
	}

	/**
	 * Sends a message string to the projector.
	 * Returns the answered message.
	 *
	 * @param message the message
	 * @param encoding the encoding
	 * @param customisationInfo the customisation info
	 * @return the message that was returned by the projector
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ProjectorException the projector exception
	 */
	protected String sendMessage(String message, Charset encoding, Map<String, Object> customisationInfo) throws IOException, ProjectorException {
		// The reply is decoded with the same charset that encoded the message.
		return new String(sendMessageGatherResponse(message.getBytes(encoding), customisationInfo), encoding);
	}

	/**
	 * Sends a message to the projector.
	 * Returns the response from the projector.
	 *
	 * @param message the message do send (in bytes)
	 * @param customisationInfo the customisation info
	 * @return the gathered response
	 * @throws IOException if the IO failed
	 * @throws ProjectorException the projector exception that was thrown when there is an logical error on sending the message
	 */
	synchronized protected byte[] sendMessageGatherResponse(byte[] message, Map<String, Object> customisationInfo) 
			throws IOException, ProjectorException {
		// This method is synchronized on the projector, so concurrent callers run their
		// send-and-receive exchanges on the shared channel one at a time.
		byte[] response = null;
		// The exchange is tried up to maxRedoTrys times. Only a ProjectorException leads to
		// another try, and the one from the last try is rethrown. An IOException leaves at once.
		// With maxRedoTrys of 0 or less nothing is sent and null is returned.
		for(int i = 0; i< this.maxRedoTrys; i++) {
			try {
				sendMessage(message, customisationInfo);
				response = gatherResponse(customisationInfo);
				Pair<Boolean, String> errorcode;
				if((errorcode = isLogicalException(message, response, customisationInfo)).getFirst()) {
					// Lists every response byte, then " on", then every sent byte. Each byte is
					// formatted by Toolbox.byteToString and preceded by a space.
					StringBuilder outString = new StringBuilder();
					for(int j = 0; j < response.length; j++) {
						outString = outString.append(" ");
						outString.append(Toolbox.byteToString(response[j]));
					}
					outString.append(" on");
					for(int j = 0; j<message.length; j++) {
						outString = outString.append(" ");
						outString.append(Toolbox.byteToString(message[j]));
					}
					// The exception keeps both raw arrays, so callers can read them through
					// getByteMessage and getByteAnswer.
					throw new ProjectorException("Logical Error in received message with : \"" + new String(response, Charset.forName("UTF-8")) + "\" while sending \"" + new String(message, Charset.forName("UTF-8")) + "\", because " + errorcode.getSecond() + "\nBytes were: " + outString.toString(), message, response);
				}
			} catch(Projector.ProjectorException e) {
				if ( i == this.maxRedoTrys - 1 ) {
					throw e;
				}
				continue;
			}
			// Reached only when isLogicalException accepted the response.
			break;
		}
		return response;
	}

	/**
	 * Sends message as array of bytes.
	 *
	 * @param message the message
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected void sendMessage(byte[] message) throws IOException {
		// Passes an empty map. The two-argument overload does not read the map either.
		sendMessage(message, new HashMap<>());
	}

	/**
	 * Sends a message to the projector.
	 *
	 * @param message the message to send (in bytes)
	 * @param customisationInfo the customisation info
	 * @throws IOException if the IO failed
	 */
	protected void sendMessage(byte[] message, Map<String, Object> customisationInfo) throws IOException {
		// A write may send only part of the buffer, so the loop advances by the count write
		// returns until every byte is out. A retry after an IOException starts again from the
		// first byte. If channel is null, nothing is written.
		int i;
		for ( i = 0; i < this.maxRedoTrys; i++ ) {
			try {
				int counter = 0;
				while ( counter < message.length && channel != null )
					counter += channel.write(ByteBuffer.wrap(message, counter, message.length - counter));
			} catch(java.io.IOException ioe) {
				LOGGER.debug("IOException", ioe);
				if ( i == this.maxRedoTrys - 1 )
					throw ioe;
				continue;
			}
			break;
		}
	}

	/**
	 * Checks if is logical exception.
	 *
	 * @param message the message
	 * @param response the response
	 * @param customisationInfo the customisation info
	 * @return a pair whose first value is true if there is a logical error, and whose second value describes the error
	 */
	protected abstract Pair<Boolean, String> isLogicalException(byte[] message, byte[] response, Map<String, Object> customisationInfo);

	/**
	 * Gathers the response from the projector after sending a message.
	 *
	 * @param customisationInfo the customisation info
	 * @return the response from projector
	 * @throws IOException if the IO failed
	 */
	protected abstract byte[] gatherResponse(Map<String, Object> customisationInfo) 
			throws IOException;

	/**
	 * Gather response until a special byte arrives.
	 *
	 * @param end_of_response the bytes that signal the end of the response
	 * @return the gathered response
	 * @throws IOException if the IO failed
	 */
	protected byte[] gatherResponseUntil(byte[] end_of_response) throws IOException {
		// Reads one byte at a time until a terminator byte arrives, the stream ends (-1) or the
		// channel is null. The terminator byte is kept in the result.
		ArrayList<Byte> answer = new ArrayList<Byte>();

		// binarySearch needs a sorted array, and this sorts the caller's array in place.
		Arrays.sort(end_of_response);

		int readbyte = -2;

		while ( ! (readbyte==-1 || Arrays.binarySearch(end_of_response, (byte)readbyte) >= 0) && channel != null ) {
			ByteBuffer buffer = ByteBuffer.allocate(1);
			try {
				if ( this.channel != null ) {
					readbyte = this.channel.read(buffer);
				} else {
					LOGGER.debug("###############channel == null!!!!");
				}
			} catch ( IOException ex ) {
				LOGGER.warn("read() returned null. This probably happend because the method blocked before.");
				readbyte = -1;
			}
			// A read of 0 bytes means no data was available, so the count is reset and the read is
			// tried again.
			if ( readbyte == 0 ) {
				readbyte = -2;
				continue;
			}
			// After a successful read, readbyte holds the byte value itself rather than the count,
			// so the loop test compares it with the terminators.
			if ( readbyte != -1 ) {
				answer.add(new Byte(buffer.get(0)));
				readbyte = buffer.get(0) & 0xFF;
			}
		}

		byte[] retVal = new byte[answer.size()];

		for ( int i = 0; i < retVal.length; i++ ) {
			retVal[i] = answer.get(i).byteValue();
		}
		return retVal;
	}

	/**
	 * Gather response as an array of the {@code length} bytes.
	 *
	 * @param length the length of the response
	 * @return the gathered response
	 * @throws IOException if the IO failed
	 */
	protected byte[] gatherResponseByNumberOfBytes(int length) throws IOException {
		int bytesRead = -2;
		int gathered = 0;

		ByteBuffer buffer = ByteBuffer.allocate(length - gathered);
		while ( (gathered < length) && this.channel != null ) {
			bytesRead = this.channel.read(buffer);
			if ( bytesRead == -1 ) {
				return buffer.array();
			}
			gathered += bytesRead;
		}
		return buffer.array();
	}

	/**
	 * Sets the max redo trys.
	 *
	 * @param trys the new max redo trys
	 */
	@Override
	public void setMaxRedoTrys(@P("trys") int trys){
		this.maxRedoTrys = trys;
	}

	/**
	 * Gets the max redo trys.
	 *
	 * @return the max redo trys
	 */
	@Override
	public int getMaxRedoTrys(){
		return this.maxRedoTrys;
	}

	/**
	 * Gets the aspect property in current projector state variables.
	 *
	 * @return the aspect in current projector state variables
	 */
	@Override
	public String getAspect(){
		return this.aspect;
	}

	/**
	 * Gets the input property in current projector state variables.
	 *
	 * @return the input in current projector state variables
	 */
	@Override
	public String getInput(){
		return this.input;
	}

	/**
	 * Gets the mute property in current projector state variables.
	 *
	 * @return the mute in current projector state variables
	 */
	@Override
	public String getMute(){
		return this.mute;
	}

	/**
	 * Gets the polling time.
	 *
	 * @return the polling time
	 */
	@Override
	public long getPollingTime() {
		return this.pollingPeriode;
	}

	/**
	 * Gets the power property in current projector state variables.
	 *
	 * @return the power in current projector state variables
	 */
	@Override
	public String getPower(){
		return this.power;
	}

	/**
	 * Sets the polling time.
	 *
	 *
	 * @param time the time in milliseconds
	 */
	@Override
	public void setPollingTime(@P("time") long time) {
		// Restarts both timers so the new period takes effect. A time of 0 stops polling.
		this.pollingPeriode = time;
		startPolling();
	}

	/**
	 * Gets all possible power variables.
	 *
	 * @return the possible power variables
	 */
	protected abstract String[] getApplicablePower();

	/**
	 * Gets all possible mute variables.
	 *
	 * @return the possible mute variables
	 */
	protected abstract String[] getApplicableMute();

	/**
	 * Gets all possible aspect variables.
	 *
	 * @return the possible aspect variables
	 */
	protected abstract String[] getApplicableAspect();

	/**
	 * Gets all possible input variables.
	 *
	 * @return the possible input variables
	 */
	protected abstract String[] getApplicableInput();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Tree[] getApplicableFunctions() {
        // Each entry is a call tree such as setPower(value). getArgumentsFor and the getPowers,
        // getMutes, getInputs and getAspects methods find entries by the "set" prefix plus the
        // name. A null array from a getApplicable method adds nothing.
        ArrayList<Tree> applicableFunctions = new ArrayList<Tree>();
        if(getApplicablePower() != null)
            for(Object value : getApplicablePower())
                applicableFunctions.add(new InnerNode(new LeafNode("setPower"),Tree.fromObject(value)));
        if(getApplicableMute() != null)
            for(Object value : getApplicableMute())
                applicableFunctions.add(new InnerNode(new LeafNode("setMute"),Tree.fromObject(value)));
        if(getApplicableInput() != null)
            for(Object value : getApplicableInput())
                applicableFunctions.add(new InnerNode(new LeafNode("setInput"),Tree.fromObject(value)));
        if(getApplicableAspect() != null)
            for(Object value : getApplicableAspect())
                applicableFunctions.add(new InnerNode(new LeafNode("setAspect"),Tree.fromObject(value)));
        return applicableFunctions.toArray(new Tree[applicableFunctions.size()]);
    }
    
    /**
     * Adds the additional functions to the function set.
     *
     * @param oldfunctions the old functions
     * @param additionalFunctions the additional functions
     * @return the new function set
     */
    protected final static Tree[] addAdditionalFunctions(Tree[] oldfunctions, List<Pair<String,Object>> additionalFunctions) {
        // The old functions keep their order and come first. Each added pair becomes a call tree
        // of the form name(value), in list order.
        ArrayList<Tree> applicableFunctions = new ArrayList<Tree>();
        applicableFunctions.addAll(Arrays.asList(oldfunctions));
        for(Pair<String,Object> applicableFunction :additionalFunctions)
            applicableFunctions.add(new InnerNode(new LeafNode(applicableFunction.getFirst()),Tree.fromObject(applicableFunction.getSecond())));
        return applicableFunctions.toArray(new Tree[applicableFunctions.size()]);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getStateProperties() {
		return stateProperties;
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Tree[][] getArgumentsFor(@P("functionName") String functionName) {
        // Matches calls whose first subtree is the symbol "set" + functionName, so "Input" matches
        // setInput. Calls without arguments are skipped. The result has one argument array per
        // match, in the order of getApplicableFunctions.
        LinkedList<Tree[]> returnList = new LinkedList<Tree[]>();
        for(Tree call : getApplicableFunctions()) {
            try {
                if(((InnerNode)call).getSubTree(0).getAsSymbol().equals("set"+functionName) 
                        && ((InnerNode)call).getNumberOfSubTrees() > 1) {
                    Tree[] args = new Tree[((InnerNode)call).getNumberOfSubTrees()-1];
                    for(int i = 0; i<((InnerNode)call).getNumberOfSubTrees()-1; i++)
                        args[i] = ((InnerNode)call).getSubTree(i + 1);
                    returnList.add(args);
                }
            } catch (DeserializableException e) {
                LOGGER.warn("getApplicableFunctions has returned a Tree that is not an function call", e);
            }
        }
        return returnList.toArray(new Tree[returnList.size()][]);
    }
    
	/**
	 * Gets the one string value for argument "name" in getApplicableFunctions
	 *
	 * @return one string value for argument "name" in getApplicableFunctions
	 */
	private String[] getOneStringValue(@P("name") String name) {
	    // Each matching call gets one slot. A call with more than one argument, or with an
	    // argument that is not a String, leaves its slot null.
	    Tree[][] functionCalls = getArgumentsFor(name);
        String[] returnValue = new String[functionCalls.length];
        for(int i = 0; i<returnValue.length; i++)
            if(functionCalls[i].length == 1)
                try {
                    returnValue[i] = functionCalls[i][0].getAs(String.class);
                } catch (DeserializableException e) {
                    LOGGER.warn("getApplicableFunctions has returned a possible value for " + name + " that is not a String, which it must be.", e);
                }
        return returnValue;
	}
	
	/**
	 * Gets the inputs:
	 * the pairs of String to identify and to input property in current projector state variables.
	 *
	 * @return the inputs:
	 * the pairs of String to identify and to input property in current projector state variables
	 */
	@Override
	public String[] getInputs(){
		return getOneStringValue("Input");
	}

	/**
	 * Gets the aspects.
	 *
	 * @return the aspects
	 */
	@Override
	public String[] getAspects(){
		return getOneStringValue("Aspect");
	}


	/**
	 * Gets the powers:
	 * the pairs of String to identify and to power property in current projector state variables.
	 *
	 * @return the powers:
	 * the pairs of String to identify and to power property in current projector state variables
	 */
	@Override
	public String[] getPowers(){
		return getOneStringValue("Power");
	}

	/**
	 * Gets the mutes:
	 * the pairs of String to identify and to mute property in current projector state variables.
	 *
	 * @return the mutes:
	 * the pairs of String to identify and to mute property in current projector state variables
	 */
	@Override
	public String[] getMutes(){
		return getOneStringValue("Mute");
	}

	/**
	 * Polls all information from the projector that shall be returned 
	 * by {@code getPower}, {@code getMute}, {@code getInput} and {@code getAspect}
	 * and actualize this variables.
	 *
	 * @return Returns an array of the polled variables and Exceptions that were thrown on polling.
	 */
	protected abstract Pair <String[], List<Exception>> poll() ;

	/**
	 * Gets the retry delay.
	 *
	 * @return the retry delay
	 */
	@Override
	public long getRetryDelay() {
		return this.retryDelay;
	}

	/**
	 * Sets the retry delay.
	 *
	 * @param retryDelay the new retry delay
	 */
	@Override
	public void setRetryDelay(@P("retryDelay") long retryDelay) {
		this.retryDelay = retryDelay;
	}


	/**
	 * Start polling with delay 0.
	 */
	protected void startPolling() {
		// Both old timers are cancelled first, so only one poller and one controller are active.
		// Timer.schedule rejects a period of 0, hence the early return. The timers are daemon
		// threads and do not keep the JVM alive.
		LOGGER.debug("startDelayedPolling CALLED");
		if(pollingTimer != null)
			pollingTimer.cancel();
		if(pollingControllerTimer != null)
			pollingControllerTimer.cancel();
		if ( this.pollingPeriode == 0 ) {
			return;
		}
		pollingTimer = new Timer(true);
		pollingControllerTimer = new Timer(true);

		pollingTimerTask = new PollingTimerTask();
		pollingTimerTaskControllerTask = new PollingTimerTaskController(pollingPeriode,pollingTimerTask); 
		pollingTimer.schedule(pollingTimerTask, 0,pollingPeriode);
		// The controller first checks after 1000 ms and then every two periods. For example, a
		// period of 5000 ms gives checks at 1 s, 11 s and 21 s.
		pollingControllerTimer.schedule(pollingTimerTaskControllerTask, 1000,pollingPeriode*2);
	}

	/**
	 * Stops polling.
	 */
	protected void stopPolling() {
		// The initialised flag is not reset, so after polling starts again waitForInitialization
		// still returns at once.
		LOGGER.debug("stopPolling() CALLED");
		if(pollingTimer != null) {
			pollingTimer.cancel();
			pollingTimer.purge();
		}

		if(pollingControllerTimer != null) {
			pollingControllerTimer.cancel();
			pollingControllerTimer.purge();
		}

		this.pollingTimerTaskControllerTask = null;
		this.pollingTimerTask = null;
	}

	/**
	 * Start polling with delay {@code time} in milliseconds.
	 *
	 * @param time the delay in milliseconds before polling
	 */
	protected void startDelayedPolling(long time) {
		LOGGER.debug("startDelayedPolling CALLED");
		if(pollingTimer != null) {
			pollingTimer.cancel();
			pollingTimer.purge();
		}

		if(pollingControllerTimer != null) {
			pollingControllerTimer.cancel();
			pollingControllerTimer.purge();
		}

		pollingTimer = new Timer(true);
		pollingControllerTimer = new Timer(true);

		pollingTimerTask = new PollingTimerTask();
		pollingTimerTaskControllerTask = new PollingTimerTaskController(pollingPeriode,pollingTimerTask); 
		pollingTimer.schedule(pollingTimerTask, time, pollingPeriode);
		// The first poll runs after time ms. The first controller check runs after two periods +
		// 1000 ms + time, then every two periods. For example, period 5000 and time 3000 give
		// 14000 ms, then every 10000 ms.
		pollingControllerTimer.schedule(pollingTimerTaskControllerTask, (pollingPeriode * 2) + 1000 + time ,pollingPeriode * 2);
	}

	/**
	 * Restarts the polling by creating a new polling task and restarting the ByteChannel.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void restartPolling() throws IOException {
		// Runs on the controller's own timer thread. Cancelling that timer here lets the current
		// run finish but stops any further runs of it.
		LOGGER.debug("RESTARTING POLLING.");

		if(pollingTimer != null) {
			pollingTimer.cancel();
			pollingTimer.purge();
		}

		if(pollingControllerTimer != null) {
			pollingControllerTimer.cancel();
			pollingControllerTimer.purge();
		}

		pollingTimer = new Timer(true);
		pollingControllerTimer= new Timer(true);

		pollingTimerTask = new PollingTimerTask();
		pollingTimerTaskControllerTask = new PollingTimerTaskController(pollingPeriode,pollingTimerTask); 
		// The new timers are scheduled before the channel is replaced. The first poll waits 1000
		// ms and the first check waits two periods + 2000 ms.
		pollingTimer.schedule(pollingTimerTask, 1000,pollingPeriode);
		pollingControllerTimer.schedule(pollingTimerTaskControllerTask, (pollingPeriode * 2) + 2000 ,pollingPeriode * 2);

		if ( host == null )
			return;
		// After a restart that could not reopen the channel, there is none to close.
		if ( this.channel != null )
			this.channel.close();
		this.channel = null;
		InetSocketAddress adress = new InetSocketAddress(host, port);
		// This reconnects with host, port and the reconnect settings, which only the host/port
		// constructor sets.
		this.channel = new ReconnectingSocketChannel(adress, reconnectTrys, reconncetDelay, true);
	}


	/**
	 * The Class PollingTimerTask, representing a TimerTask for polling 
	 * the values of the projector.
	 */
	private class PollingTimerTask extends TimerTask {
		
		/** The last call. */
		private long lastCall;

		/**
		 * Instantiates a new polling timer task.
		 */
		protected PollingTimerTask() {
			LOGGER.debug("PollingTimerTask created.");
			// Set here so the controller never reads an unset time before the first run.
			lastCall = System.currentTimeMillis();
		}

		/**
		 * {@inheritDoc}
		 * <br>
		 * Polls projecors values.
		 */
		@Override
		public void run() {
		    // The time is stamped before poll(). A poll that blocks leaves lastCall behind, and
		    // the controller then restarts polling.
		    lastCall = System.currentTimeMillis();
            Pair <String[], List<Exception>> changed_states = null;
            LOGGER.debug("PollingTimerTask starts polling.");
            changed_states = poll();
            LOGGER.debug("PollingTimerTask polled the projector.");

            // Only the first finished poll releases the permit. Later polls leave the semaphore
            // alone.
            if ( ! initialised ) {
                initialised = true;
                initializationSemaphore.release();
            }

            // Exceptions that poll() reports are only logged, and polling continues.
            for ( Exception e : changed_states.getSecond() ) {
                LOGGER.warn(e.getMessage());
            }

            // A null array means nothing changed, so no event is fired. The event carries the
            // current values of all four getters.
            if ( changed_states.getFirst() != null ) {
                LOGGER.debug("Changed states on " + AbstractProjector.this.getClass().getCanonicalName() + ", number " + changed_states.getFirst().length + " with " + Tree.fromObject(changed_states));
                fireEvent(new ProjectorEvent(changed_states.getFirst(),ProjectorEvent.ProjectorEventType.ProjectorEvent, System.currentTimeMillis(), AbstractProjector.this.getPower(), AbstractProjector.this.getMute(), AbstractProjector.this.getInput(), AbstractProjector.this.getAspect()));
            }
		}

		/**
		 * Gets the last call.
		 *
		 * @return the last call
		 */
		public long getLastCall() {
			return lastCall;
		}
	}
	
	/* (non-Javadoc)
	 * @see de.milaro.core.base.interfaces.Quitable#quit()
	 */
	@Override
	public void quit() {
	    if(pollingTimer != null) {
	        pollingTimer.cancel();
	        pollingTimer = null;
	    }
	    if(pollingControllerTimer != null) {
	        pollingControllerTimer.cancel();
	        pollingControllerTimer = null;
	    }
	    if(channel != null) {
	        try {
	            channel.close();
	        } catch (IOException e) {
	            LOGGER.debug("IOException", e);
	        }
	    }
	}

	/**
	 * TimerTask that tests whether the PollingTimerTask was called recently.
	 * If not, the polling will be reseted by creating a new TimerTask and resetting the ByteChannel.
	 *
	 */
	private class PollingTimerTaskController extends TimerTask {

		/** The polling period. */
		private long pollingPeriod;

		/** The observed polling timer task. */
		private PollingTimerTask ptt;

		/**
		 * Instantiates a new polling timer task controller.
		 *
		 * @param pollingPeriode the polling period
		 * @param ptt the corresponding polling timer task that will be observed
		 */
		public PollingTimerTaskController(long pollingPeriode, PollingTimerTask ptt) {
			this.pollingPeriod = pollingPeriode;
			this.ptt = ptt;
		}

		/* (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			LOGGER.trace("POLLING CONTROLLER CALLED");

			// Restarts when the last poll started at least period + 2500 ms ago. For example, a
			// period of 5000 ms allows a lag of up to 7499 ms. It also restarts when the last
			// restart could not reopen the channel, so that the reopening is tried again.
			long timeDiff = Math.abs(ptt.getLastCall() - System.currentTimeMillis());
			LOGGER.trace("TimeDiff of polling: " + timeDiff);
			if ( timeDiff >= this.pollingPeriod + 2500 || channel == null ) {
				LOGGER.debug("RESET POLLING");
				LOGGER.trace("Time difference between last call of poll() method and now exceeded " + timeDiff + " ms. " +
						"Restarting polling now. " +
						"The reason is probably a blocking read() method in the ByteChannel or a too long polling period.");
				try {
					// restartPolling cancels this controller's timer, so this instance does not
					// run again.
					restartPolling();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void fireEvent (ProjectorEvent event) {
	    super.fireEvent(event);
	}

}
