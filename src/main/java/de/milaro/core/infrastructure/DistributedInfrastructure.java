package de.milaro.core.infrastructure;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.infrastructure.Infrastructure;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.InfrastructureEventType;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.net.UDPBroadcastProtocol;
import de.milaro.core.base.type.Pair;
import de.milaro.core.infrastructure.Message.MessageType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.ws.Holder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class realizes a distributed infrastructure connector that hides the distributed nature of the infrastructure. The
 * infrastructure connector, which is located on the computing device, handles infrastructure events such as the migration to a new
 * local host server, so that the user/developer does not have to deal with it.
 * <p>
 * There is no random access to the devices directory in the infrastructure, but only search mechanisms whose answers are received as
 * infrastructure events.
 * </p>
 */
public class DistributedInfrastructure extends AbstractObservable<InfrastructureEvent> implements Infrastructure {
	/** log4j logger of the infrastructure class. */
	private static final Logger LOGGER = LogManager.getLogger(DistributedInfrastructure.class);

	/** default infrastructure port used for fixed socket connection to the infrastructure locally. */
	static final int INFRASTRUCTURE_PORT;
	/** singleton instance of the infrastructure. */
	private static DistributedInfrastructure instance;
	/** object used for singleton synchronization monitor. */
	private static final Object instanceMonitor;

	/** internal infrastructure thread that receives messages from infrastructure and handles the infrastructure messages. */
	class InfrastructureThread extends Thread {
		/** queue of messages received while waiting for the hello message. */
		private LinkedList<Message> msgQueue = new LinkedList<Message>();

		/**
		 * Constructs the infrastructure thread.
		 * 
		 * @throws InfrastructureException
		 *             thrown is hello message could not be received, which is required for the infrastructure thread.
		 */
		public InfrastructureThread() throws InfrastructureException {
			// The thread is built in the infrastructure thread group and marked daemon, so it
			// never keeps the JVM alive.
			super(HostServer.INFRASTRUCTURE_THREAD_GROUP, "InfrastructureThread"); // set infrastructure thread group
			setDaemon(true); // end thread if JVM is stopped
			// Blocks until a HELLO arrives; if that fails the constructor throws, so no thread
			// exists to start.
			receiveHelloMessage(); // wait for hello message
		}

		/**
		 * Tries to receive the hello message from the server indicating the correct bind address of this network.
		 * 
		 * @throws InfrastructureException
		 *             thrown if there is any problem regarding reading the hello message, parsing the message, or deserialization of the message data.
		 */
		private void receiveHelloMessage() throws InfrastructureException {
			try {
				Message message = null;
				// Every message that arrives before HELLO is kept in arrival order; run() handles
				// these before reading the socket again, so none are lost.
				do { // wait until hello message is received
					if (message != null) {
						msgQueue.add(message);// queue also other message
					}
					Tree tree = SExpressionParser.parse(input, false);
					if (tree == null) {
						throw new InfrastructureException("Error receiving hello message");
					}
					message = tree.getAs(Message.class);
				} while (message.getType() != MessageType.HELLO);
				// Overwrites the bind address given to start() or held from before with the one
				// the server reports.
				bindAddress = message.getAddress(); // hello message contains address
			} catch (TreeParserException e) {
				throw new InfrastructureException("Error receiving hello message", e);
			} catch (IOException e) {
				throw new InfrastructureException("Error receiving hello message", e);
			} catch (DeserializableException e) {
				throw new InfrastructureException("Error receiving hello message", e);
			}
			LOGGER.debug("saved bindAddress: " + bindAddress);

			if (!msgQueue.isEmpty()) {
				LinkedList<MessageType> types = new LinkedList<MessageType>();
				for (Message msg : msgQueue) {
					types.add(msg.getType());
				}
				LOGGER.debug("Queued " + msgQueue.size() + " messages while waiting for hello message: " + types);
			}
		}

		@Override
		public void run() {
			Exception shutDownException = null; // exception that causes the run method to end

			// Replays devices kept from an earlier run, for example after rebind() called stop()
			// and start(). The false flag marks this as no migration.
			synchronized (devices) {
				for (PublishedDeviceDescription device : devices) { // send all devices that have already been created in this infrastructure to the
					// newly created local host server
					Message message = Message.addDevice(device, false); // do not cause migration event
					if (!sendMessage(message)) { // tries to send device to new host server -> if not possible stop
						String m = "New socket was unable to send - give up";
						LOGGER.fatal(m);
						shutDownException = new Exception(m);
						running = false;
						break;
					}
				}
			}

			while (running) {
				// The inner loop reads until the socket closes or a read fails. A failure hands
				// control to the recovery branch below.
				while (!clientSocket.isClosed()) { // while socket to host server is not closed -> this computing device is still finding the same
					// host server as before
					Message message;
					// Queued pre-HELLO messages are drained first so they are processed in the
					// order they arrived.
					if (msgQueue.isEmpty()) { // check if other message have to be processed first
						Tree expr = null;
						try {
							expr = SExpressionParser.parse(input, false); // wait for next message
						} catch (TreeParserException e) {
							// A clean end of stream is not logged, but like any parse error it
							// still leaves the read loop.
							if (!e.cleanEndOfStreamOccurred()) {
								LOGGER.error("Can't parse S-Expression from socket", e);
							}
							break;
						} catch (IOException e) {
							// stop() closes the socket and clears running first, so the read error
							// it causes is expected and not logged.
							if (running) {
								LOGGER.error("Can't read from socket", e);
							}
							break;
						}
						if (expr == null) {
							break; // clean end of stream, everything's fine
						}
						try {
							message = expr.getAs(Message.class); // get message from expression
						} catch (DeserializableException e) {
							LOGGER.error("Could not deserialize message " + expr, e);
							// A message that cannot be deserialized is dropped and reading goes on
							// with the next one.
							continue;
						}
					} else { // use first queued message
						message = msgQueue.pollFirst();
					}

					// Failures while handling a message, including in listeners, are only logged
					// so the thread keeps running.
					try {
						parseMessage(message); // interpret message
					} catch (Exception e) {
						LOGGER.error("Exception while parsing Infrastructure message", e);
					}
				}

				if (!running) { // infrastructure has been stopped
					break;
				} else {
					synchronized (waitForInfrastructureSetup) {
						waitForInfrastructureSetup.value = true; // block public calls while the socket is replaced
					}
					// HostServer disappeared -> clean up the old socket
					try {
						clientSocket.shutdownOutput();
						clientSocket.close();
					} catch (IOException e) {
					}
					clientSocket = null;
					input = null;
					output = null;

					boolean clean = false;
					// A loss within 60000 ms (one minute) of a shutdown announcement counts as
					// clean. For example, an announcement 30 s before the loss gives clean = true,
					// one 90 s before gives false.
					long diff = System.currentTimeMillis() - shutDownAnnounceTime;
					if (diff < 60000) {
						clean = true; // shutdown has been announced shortly before
					}

					LOGGER.info("creating new sockets"); // run a new host server on this computing device and set up a new clientSocket
					try {
						// first is false here because this is a recovery, not the initial start.
						setUpServer(false, clean);
						// Reads from the input of the socket that setUpServer just created.
						receiveHelloMessage(); // wait for hello message of new infrastructure
					} catch (InfrastructureException e) {
						LOGGER.fatal("Can't create sockets or connect to infrastructure", e);
						if (clientSocket != null) {
							try {
								clientSocket.close();
							} catch (IOException ignored) {
							}
						}
						running = false;
						shutDownException = e;
						break;
					}

					synchronized (devices) {
						for (PublishedDeviceDescription device : devices) { // send all devices that have already been created in this infrastructure to the
							// newly created local host server
							Message message = Message.addDevice(device, true); // cause migration event
							if (!sendMessage(message)) {// tries to send device to new host server -> if not possible stop
								String m = "New socket was unable to send - give up";
								LOGGER.fatal(m);
								shutDownException = new Exception(m);
								running = false;
								break;
							}
						}
					}

					// Fired even if the replay above failed; in that case running is false, the
					// loop ends and SHUT_DOWN follows.
					InfrastructureEvent event = new InfrastructureEvent(InfrastructureEventType.MIGRATED);
					event.address = clientSocket.getLocalAddress();
					event.clean = clean;
					fireEvent(event);
				}
			}

			// Always fired when the thread ends. clean is true only if no exception caused the
			// end.
			InfrastructureEvent event = new InfrastructureEvent(InfrastructureEventType.SHUT_DOWN);
			event.exception = shutDownException;
			event.clean = shutDownException == null;
			fireEvent(event);
		}
	}

	/** list of devices. */
	private final LinkedList<PublishedDeviceDescription> devices = new LinkedList<PublishedDeviceDescription>();

	/** socket to infrastructure server. */
	private Socket clientSocket;
	/** buffered input stream from infrastructure socket. */
	private BufferedInputStream input;
	/** buffered output stream to infrastructure socket. */
	private BufferedOutputStream output;

	/** thread that handles the communication with the infrastructure server (observes messages and modifies the local group of devices). */
	private InfrastructureThread infrastructureThread;

	/** infrastructure running variable that is set to true in start method and set to false in stop method. */
	private boolean running;

	/** holder object to wait for infrastructure to switch to new server. */
	private final Holder<Boolean> waitForInfrastructureSetup = new Holder<Boolean>();

	/**
	 * Bind address of the network used for distributed infrastructure.
	 * <p>
	 * Set when the infrastructure is started or rebound and updated by hello and rebind messages of the infrastructure server.
	 * </p>
	 */
	private InetAddress bindAddress;

	/** local server hosted by this application. */
	private HostServer hostServer = null;

	/** set of ongoing search requests. */
	private LinkedList<Pair<PublishedDeviceDescription, Object>> searches = new LinkedList<Pair<PublishedDeviceDescription, Object>>();

	/** time the last shutdown announcement concerning this host has been received. */
	private long shutDownAnnounceTime;

	static {
		// Read once per class load. A value that does not parse as a number falls back to 21800
		// with an error logged.
		String ps = System.getProperty("Infrastructure.port", "21800");
		int p;

		try {
			p = Integer.parseInt(ps);
		} catch (NumberFormatException e) {
			p = 21800;
			LOGGER.error("Infrastructure.port " + ps + " is not a valid number, defaulting to " + p);
		}

		INFRASTRUCTURE_PORT = p;
		instanceMonitor = new Object();
	}

	/**
	 * Constructs a new infrastructure.
	 * <p>
	 * If "start" is set to true, the new client server is started if necessary and a connection to the infrastructure server begins to be established.
	 * </p>
	 * <p>
	 * Only one DistributedInfrastructure is ever created.
	 * </p>
	 * 
	 * @param bindAddress
	 *            bind address of the network to use or null, if any network is ok.
	 * @param start
	 *            true to start the infrastructure in the constructor, false to start the infrastructure later on (using the start method), in order to
	 *            attach infrastructure listeners or do other stuff before the infrastructure is really started.
	 * @throws InfrastructureException
	 *             thrown if the infrastructure could not be started.
	 */
	private DistributedInfrastructure(InetAddress bindAddress, boolean start) throws InfrastructureException {
		// Registered even when start is false, so a later start() is still stopped at JVM exit.
		Thread shutdownHook = new Thread(HostServer.INFRASTRUCTURE_THREAD_GROUP, new Runnable() {
			@Override
			public void run() {
				stop();
			}
		}, "shutdown hook");
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		if (start) {
			start(bindAddress);
		}
	}

	/**
	 * Starts the infrastructure.
	 * 
	 * @param bindAddress
	 *            bind address of the network to use or null, if any network is ok.
	 * @throws InfrastructureException
	 *             thrown if the infrastructure is already running of if the infrastructure could not be started.
	 */
	public void start(InetAddress bindAddress) throws InfrastructureException {
		if (running) {
			throw new InfrastructureException("Infrastructure is already running");
		}

		// running is set before setUpServer; on failure setUpServer clears it again, so start()
		// can be retried.
		this.bindAddress = bindAddress;
		running = true;

		setUpServer(true, true); // create clientSocket to host server (start a host server if necessary)
		try {
			infrastructureThread = new InfrastructureThread(); // create new infrastructure thread
		} catch (InfrastructureException e) {
			running = false;
			try {
				clientSocket.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
		infrastructureThread.start();
	}

	public static List<InetAddress> getPossibleBindAddresses() {
		return UDPBroadcastProtocol.getPossibleBindAddresses();
	}

	public static InetAddress getLoopbackAddress() {
		return UDPBroadcastProtocol.getLoopbackAddress();
	}

	/**
	 * Tries to bind a socket to the address and closes it at once.
	 * 
	 * @throws InfrastructureException
	 *             if the address cannot be bound on this machine
	 */
	public static void tryBind(InetAddress bindAddress) throws InfrastructureException {
		try {
			new DatagramSocket(0, bindAddress).close();
		} catch (SocketException e) {
			throw new InfrastructureException("Can't bind to " + bindAddress, e);
		}
	}

	/**
	 * Re-binds this infrastructure to listen and send messages on a different network.
	 * <p>
	 * The bind is tried first; then a rebind message is sent to the infrastructure server, and the infrastructure is stopped and started again with the new bind address.
	 * </p>
	 * 
	 * @param bindAddress
	 *            the new bind address, must not be null
	 * @throws InfrastructureException
	 *             is thrown if the infrastructure is not running, if no HostServer could be started, or if the clientSocket cannot be initialized
	 * @throws NullPointerException
	 *             is thrown if the new bind address is null
	 */
	public void rebind(InetAddress bindAddress) throws InfrastructureException {
		if (bindAddress == null) {
			throw new NullPointerException("new bind address is null");
		}

		waitForInfrastructureSetup(); // wait if infrastructure does something in the background
		// An address that cannot be bound here leaves this and the other processes as they were.
		tryBind(bindAddress);
		this.bindAddress = bindAddress; // set new bind address
		// Sent over the old connection before stop(), and flushed by sendMessage_. The devices
		// list survives stop() and is replayed by the new thread.
		sendMessage(Message.rebind(bindAddress));
		stop();
		start(bindAddress);
	}

	/**
	 * Function that tells you if the Infrastructure is actually running a local host server.
	 * 
	 * @return hostServer variable != null
	 */
	public boolean isRunningHostServer() {
		return hostServer != null;
	}

	/**
	 * Function for accessing the variable bindAddress.
	 * 
	 * @return bind address
	 */
	public InetAddress getBindAddress() {
		return bindAddress;
	}

	/**
	 * function used to create a new socket connection to the local infrastructure via localhost and INFRASTRUCTURE_PORT
	 * 
	 * @return new socket to infrastructure, or null if the socket could not be created
	 */
	private Socket createSocket() {
		Socket result = null;
		input = null;
		output = null;

		try {
			// A null host name makes Socket connect to the loopback address.
			result = new Socket((String) null, INFRASTRUCTURE_PORT);
			// The streams are cleared above first, so a failed attempt leaves input and output
			// null rather than pointing at an old socket.
			input = new BufferedInputStream(result.getInputStream());
			output = new BufferedOutputStream(result.getOutputStream());
		} catch (UnknownHostException e) {
			LOGGER.error("could not find localhost", e);
		} catch (IOException e) {
			// no local server reachable
		}

		return result;
	}

	/**
	 * Blocks the current thread until infrastructure is set up to send commands.
	 * 
	 * @throws InfrastructureException
	 *             thrown if infrastructure is not running.
	 */
	private void waitForInfrastructureSetup() throws InfrastructureException {
		if (!running) {
			throw new InfrastructureException("Infrastructure is not running").setType(InfrastructureException.Type.NOT_RUNNING);
		}

		// if infrastructure holder contains true we wait until it switches to false (e.g. after the local host server has been started after a crash of
		// the previous one)
		synchronized (waitForInfrastructureSetup) {
			// The loop re-checks after every wake-up, because notifyAll wakes all waiters.
			// Interrupts are ignored and waiting resumes.
			while (waitForInfrastructureSetup.value) {
				try {
					waitForInfrastructureSetup.wait();
				} catch (InterruptedException e) {
				}
			}
		}

		// Setup may have failed while this thread waited, and that failure clears running.
		if (!running) {
			// infrastructure has been stopped
			throw new InfrastructureException("Infrastructure is not running").setType(InfrastructureException.Type.NOT_RUNNING);
		}
	}

	/**
	 * Sets up the local host server and a client socket between this application and the local host server.
	 * <p>
	 * Needs to be called at start up and to recover from server crash.
	 * </p>
	 * <p>
	 * First, createSocket() is tried. If that does not work, a local HostServer is started and after a short delay, connecting is tried again.
	 * </p>
	 * 
	 * @param first
	 *            passed to the host server when it is started
	 * @param clean
	 *            passed to the host server when it is started
	 * @throws InfrastructureException
	 *             thrown if no connection to a local server could be established.
	 */
	private void setUpServer(boolean first, boolean clean) throws InfrastructureException {
		synchronized (waitForInfrastructureSetup) {
			// Set before any connection attempt, so public calls block instead of writing to a
			// half-built connection.
			waitForInfrastructureSetup.value = true; // indicate that setting up server needs time
		}

		// An already-running host server, possibly in another process, is used if one answers.
		clientSocket = createSocket(); // try to create client socket
		if (clientSocket != null) {
			synchronized (waitForInfrastructureSetup) { // stop waiting for threads
				waitForInfrastructureSetup.value = false;
				waitForInfrastructureSetup.notifyAll();
			}
			return;
		}

		// client socket could not be created
		InfrastructureException error = null;
		try {
			Exception serverException = null;
			try {
				try {
					// The same HostServer object is reused on later recoveries rather than created
					// again.
					if (hostServer == null) {
						hostServer = new HostServer();
					}

					try {
						hostServer.start(first, clean, bindAddress);
					} catch (Exception e) {
						throw new InfrastructureException("Could not start remote Server", e);
					}
				} catch (Exception e) { // Note: IllegalArgument, SocketException and IOException are all sub classes of Exception
					serverException = e;
				}
			} finally {
				// wait some time and try to create client socket again, hoping that a new local server is now successfully running
				try {
					// The retry runs even when starting the local server failed, since another
					// server may have come up meanwhile.
					Thread.sleep(250);
				} catch (InterruptedException z) {
					// ignore
				}
				clientSocket = createSocket();

				if (clientSocket == null) {
					// client socket not connected -> create infrastructure error
					synchronized (waitForInfrastructureSetup) {
						waitForInfrastructureSetup.value = false;
						waitForInfrastructureSetup.notifyAll();
					}
					// Thrown from within the finally block. The caught startup error, if any,
					// becomes its cause.
					throw new InfrastructureException("Unable to create local Server and to connect to local server", serverException)
							.setType(InfrastructureException.Type.NOT_RUNNING);
				}
			}
		} catch (InfrastructureException e) {
			error = e;
			running = false;
		}

		// The flag is cleared on both success and failure so that waiting callers are always
		// released.
		synchronized (waitForInfrastructureSetup) { // stop waiting for threads
			waitForInfrastructureSetup.value = false;
			waitForInfrastructureSetup.notifyAll();
		}

		if (error != null) {
			throw error;
		}
	}

	/**
	 * Converts the given message to a message tree and calls the lower sendMessage function to send it via the clientSocket.
	 * 
	 * @param message
	 *            the message that is converted to string and then send to infrastructure server
	 * @return true if the message could be send, false otherwise
	 */
	private boolean sendMessage(Message message) {
		LOGGER.trace("Local: sending " + message);
		return sendMessage_(Tree.fromObject(message));
	}

	/**
	 * Actually sends the message to the server.
	 * <p>
	 * This function will only be called by {@link #sendMessage(Message)}.
	 * </p>
	 * 
	 * @param message
	 *            the message is converted to string and then send to infrastructure server
	 * @return true if the message could be send, false otherwise
	 */
	private boolean sendMessage_(Tree message) {
		// Writes are serialized on the socket, so messages from different threads never interleave
		// on the stream.
		synchronized (clientSocket) {
			byte[] bytes = SExpressionWriter.writeSExpression(message);
			try {
				output.write(bytes);
				output.flush();
				return true;
			} catch (IOException e) {
				LOGGER.error("Could not send message to local server");
				return false;
			}
		}
	}

	@Override
	public void requestHeartbeat() throws InfrastructureException {
		waitForInfrastructureSetup();
		sendMessage(Message.heartbeatRequest());
	}

	@Override
	public void removeDevice(PublishedDeviceDescription device) throws InfrastructureException {
		if (device.isPattern()) {
			throw new InfrastructureException("Description must not be pattern.").setType(InfrastructureException.Type.IS_PATTERN);
		}
		waitForInfrastructureSetup();
		synchronized (devices) {
			// The device is removed locally before sending, so a later replay to a new server does
			// not add it back.
			devices.remove(device);
		}
		sendMessage(Message.removeDevice(device));
	}

	@Override
	public void searchDevice(PublishedDeviceDescription pattern) throws InfrastructureException {
		waitForInfrastructureSetup();
		sendMessage(Message.searchDevice(pattern, null));
	}

	@Override
	public PublishedDeviceDescription searchSingleDevice(PublishedDeviceDescription pattern, int timeout) throws InfrastructureException {
		waitForInfrastructureSetup();

		Object wait = new Object();
		Pair<PublishedDeviceDescription, Object> p = new Pair<PublishedDeviceDescription, Object>(pattern, wait);

		synchronized (searches) {
			// The search is registered before the request goes out, so even an immediate answer
			// finds it.
			searches.add(p);
		}

		// The request is sent while holding wait's monitor. parseMessage must take that monitor to
		// notify, so the notification cannot happen before wait() releases it.
		synchronized (wait) {
			try {
				searchDevice(pattern);
				// timeout is in milliseconds; 0 waits until an answer arrives. An interrupt ends
				// the wait early.
				wait.wait(timeout);
			} catch (InterruptedException e) {
			}
		}

		synchronized (searches) {
			// if the first element of p (which is a PublishedDeviceDescription)
			// is still pattern (which is shared from this method), then we never
			// received anything and the search timed out. If something had
			// been received, the first part of p would be changed.
			if (p.getFirst() == pattern) {
				searches.remove(p);
				return null;
			}

			return p.getFirst();
		}
	}

	@Override
	public void addDevice(PublishedDeviceDescription device) throws InfrastructureException {
		if (device.isPattern()) {
			throw new InfrastructureException("Description must not be pattern.").setType(InfrastructureException.Type.IS_PATTERN);
		}

		waitForInfrastructureSetup();
		synchronized (devices) {
			// Kept locally so the device is re-registered with a new server after migration or
			// restart.
			devices.add(device);
		}
		sendMessage(Message.addDevice(device, false));
	}

	/**
	 * Executes received {@link Message}s.
	 * 
	 * @param message
	 *            {@link Message}s that has been received.
	 */
	private void parseMessage(Message message) {
		LOGGER.trace("Local: parsing " + message);

		// A rebind only updates the address; no event is fired for it.
		if (message.getType() == MessageType.REBIND) { // if a rebind command has been sent, set the bindAddress as the parameter of that command
			bindAddress = message.getAddress();
			LOGGER.info("renew binAddress to " + bindAddress);
			return;
		}

		if (message.getType() != MessageType.EVENT) { // if the message is neither an Event nor a Rebind ignore it
			LOGGER.warn("got something different than an event or rebind, ignore " + message);
			return;
		}

		InfrastructureEvent event = message.getEvent();
		// Listeners see every event before pending searches are answered.
		fireEvent(event);

		InfrastructureEventType eventType = event.getEventType();
		PublishedDeviceDescription device = event.device;

		if (eventType == InfrastructureEventType.ANSWER_DEVICE) { // if a search result has been send back, answer the matching searches
			synchronized (searches) {
				Iterator<Pair<PublishedDeviceDescription, Object>> it = searches.iterator();
				while (it.hasNext()) {
					Pair<PublishedDeviceDescription, Object> p = it.next();
					// if the device field of the event matches the search pattern of this search
					if (device.matches(p.getFirst())) {
						it.remove(); // delete search parameters
						p.setFirst(device); // set PublishedDeviceDescription
						synchronized (p.getSecond()) { // notify the threads which searched for this PublishedDeviceDescription
							p.getSecond().notifyAll();
						}
					}
				}
			}
		} else if (eventType == InfrastructureEventType.SHUT_DOWN_ANNOUNCEMENT) { // if a shutdown has been announced
			// The announcement applies if it names loopback or this socket's local address. run()
			// uses the recorded time to decide whether the next loss is clean.
			if (event.address.isLoopbackAddress() || event.address.equals(clientSocket.getLocalAddress())) {
				// shutdown concerns the HostServer this application is connected to
				shutDownAnnounceTime = System.currentTimeMillis(); // save announcment time
			}
		}
	}

	/**
	 * Creates an instance of the infrastructure connector that is connected to the local infrastructure and that is started. If an instance already
	 * exists, that instance is returned.
	 * 
	 * @param bindAddress
	 *            bind address of the network to use or null, if any network is ok.
	 * @return Created infrastructure.
	 * @throws InfrastructureException
	 *             thrown if the infrastructure could not be started.
	 */
	public static DistributedInfrastructure createInstance(InetAddress bindAddress) throws InfrastructureException {
		return createInstance(bindAddress, true);
	}

	/**
	 * Creates an instance of the infrastructure connector that is connected to the local infrastructure. If an instance already exists, that
	 * instance is returned.
	 * 
	 * @param bindAddress
	 *            bind address of the network to use or null, if any network is ok.
	 * @param start
	 *            true to start the infrastructure in the constructor, false to start the infrastructure later on (using the start method), in order to
	 *            attach infrastructure listeners or do other stuff before the infrastructure is really started.
	 */
	public static DistributedInfrastructure createInstance(InetAddress bindAddress, boolean start) throws InfrastructureException {
		synchronized (instanceMonitor) {
			// If an instance already exists, bindAddress and start are ignored.
			if (instance == null) {
				instance = new DistributedInfrastructure(bindAddress, start);
			}

			return instance;
		}
	}

	/**
	 * Returns the one infrastructure (if any) as created with {@link #createInstance(InetAddress)}.
	 * 
	 * @return the single infrastructure or null, if there currently isn't one.
	 */
	public static DistributedInfrastructure getInstance() {
		return instance;
	}

	/**
	 * Stops all functionality of this connector with the infrastructure in order to be able to start it again or to be able to free the resources.
	 */
	@Override
	public void stop() {
		// Only the first caller gets past this, for example either the shutdown hook or an
		// explicit stop().
		synchronized (instanceMonitor) {
			if (!running) {
				return;
			}
			running = false;
		}

		try {
			// Signals end of stream to the server before the connection is torn down.
			clientSocket.shutdownOutput();
		} catch (IOException e) {
		}

		if (hostServer != null) {
			try {
				// Gives the local server 250 ms to process the closed stream before it is stopped.
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}

			hostServer.stop();
		}

		try {
			// Closing unblocks the infrastructure thread's read. Because running is already false,
			// that thread then ends and fires SHUT_DOWN.
			clientSocket.close();
		} catch (IOException e) {

		}

		try {
			// Returns only after the thread has finished, including firing SHUT_DOWN.
			infrastructureThread.join();
		} catch (InterruptedException e) {
			// should never happen
			LOGGER.error("unexpected InterruptedException", e);
		}

		infrastructureThread = null;
		clientSocket = null;
	}
}
