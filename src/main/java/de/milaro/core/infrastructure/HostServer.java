/*
 * Runs the per-machine hub of a device infrastructure: local processes connect over TCP, and other
 * machines are reached by UDP broadcast on the shared infrastructure port. Each local client gets
 * its own reader thread, which turns S-expressions into Message objects and hands them to
 * parseClientMessage. Broadcast packets are deserialized on a small thread pool and handled by
 * parseBroadcastMessage, which forwards events to clients or answers searches. The registry of
 * published devices, the open client list and the pending-query map are shared between these
 * threads under their own locks. start must run before messages flow; stop ends the threads and
 * closes every socket.
 */
package de.milaro.core.infrastructure;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.InfrastructureEventType;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.net.UDPBroadcastProtocol;
import de.milaro.core.base.type.Pair;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class HostServer extends UDPBroadcastProtocol {

	private static final Logger LOGGER = LogManager.getLogger(HostServer.class);

	/**
	 * Timings of serialization and lookups go to this child logger at trace level, so they can be
	 * switched on apart from normal logging.
	 */
	private static final Logger BENCH_LOGGER = LogManager.getLogger(LOGGER.getName() + ".bench");

	static final ThreadGroup INFRASTRUCTURE_THREAD_GROUP = new ThreadGroup("Infrastructure Threads");

	private static final ThreadGroup CLIENT_THREAD_GROUP = new ThreadGroup(INFRASTRUCTURE_THREAD_GROUP,
			"local client threads");

	/**
	 * Moves parsing of a received UDP packet off the receiving thread onto the pool.
	 */
	private class DeserializeMessage implements Runnable {

		private final byte[] bytes;

		private final InetAddress address;

		public DeserializeMessage(byte[] bytes, InetAddress address) {
			super();
			this.bytes = bytes;
			this.address = address;
		}

		@Override
		public void run() {
			deserializeBroadcastPacket(bytes, address);
		}

	}

	/**
	 * Queued by sendBroadcastMessage with a null address, so the host also handles every broadcast
	 * it sends itself.
	 */
	private class ParseMessage implements Runnable {

		private final Message message;

		private final InetAddress address;

		public ParseMessage(Message message, InetAddress address) {
			this.message = message;
			this.address = address;
		}

		@Override
		public void run() {
			parseBroadcastMessage(message, address);
		}

	}

	/**
	 * Five daemon threads do all broadcast parsing; being daemons, they never keep the JVM alive.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(5, new ThreadFactory() {
		int	threadNumber	= 0;

		@Override
		public Thread newThread(Runnable r) {
			Thread result = new Thread(INFRASTRUCTURE_THREAD_GROUP, r);
			result.setName("RemoteServerParseThread-" + ++threadNumber);
			result.setDaemon(true);
			return result;
		}
	});

	/**
	 * Reads one local client's stream until it ends or fails, then tears that client down.
	 */
	class LocalServerClientThread extends Thread {

		private Client client;

		public LocalServerClientThread(Client client) {
			super(CLIENT_THREAD_GROUP, "LocalServerClientThread-" + client.socket.getRemoteSocketAddress());
			setDaemon(true);
			this.client = client;
			client.setThread(this);
		}

		@Override
		public void run() {
			// HELLO goes out before any read, telling the client which address this host is bound
			// to.
			sendClientMessage(Message.hello(getBindAddress()), client);
			while (running) {
				Tree message = null;
				try {
					message = SExpressionParser.parse(client.input, false);
				} catch (TreeParserException e) {
					// A stream that simply ended is a normal disconnect and is not logged.
					if (!e.cleanEndOfStreamOccurred()) {
						LOGGER.error("Can't parse S-Expression from client " + client, e);
					}
					break;
				} catch (IOException e) {
					// A closed socket here means stop or a failed write already closed it, so the
					// read error is expected.
					if (!client.socket.isClosed()) {
						LOGGER.error("Can't read from socket of client " + client, e);
					}
					break;
				}
				if (message == null) {
					break;
				}
				try {
					parseClientMessage(message.getAs(Message.class), client);
				} catch (InfrastructureException e) {
					LOGGER.error("Can't parse message " + message + " from client " + client, e);
				} catch (DeserializableException e) {
					LOGGER.error("can't deserialize message " + message, e);
				}
			}

			// When running is false, stop is closing every client and joining this thread, so
			// cleanup is left to it.
			if (running) {
				synchronized (clients) {
					try {
						client.socket.shutdownOutput();
						client.socket.close();
					} catch (IOException e) {
						// ignore
					}
					clients.remove(client);
				}
				LOGGER.debug("removing client " + client);
				try {
					// clean is false here because the client went away without removing its
					// devices itself.
					removeDevices(client, false);
				} catch (InfrastructureException e) {
					LOGGER.warn("Can't remove devices of client " + client);
				}
			}
		}

	}

	/**
	 * Accepts TCP connections and starts a reader thread for each one that comes from this
	 * machine.
	 */
	class LocalServerListenThread extends Thread {

		public LocalServerListenThread() {
			super(INFRASTRUCTURE_THREAD_GROUP, "LocalServerListenThread");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (running) {
				Socket clientSocket;
				try {
					// stop closes the server socket, which makes this call throw and ends the
					// loop.
					clientSocket = tcpLocalSocket.accept();
				} catch (IOException e) {
					if (running) {
						LOGGER.error("Can't accept new clients", e);
						// stop skips joining the listen thread when it is the calling thread, so
						// calling it from here cannot wait on itself.
						stop();
					}
					return;
				}
				if (!isLocalAddress(clientSocket.getInetAddress())) {
					LOGGER.warn("Rejecting non-local client connection from " + clientSocket.getRemoteSocketAddress());
					try {
						clientSocket.close();
					} catch (IOException e) {
						// ignore
					}
					continue;
				}
				try {
					Client client = new Client(clientSocket);
					synchronized (clients) {
						clients.add(client);
					}
					LOGGER.debug("new client " + client);
					new LocalServerClientThread(client).start();
				} catch (IOException e) {
					LOGGER.error("Can't create client from socket " + clientSocket);
				}
			}
		}

	}

	/**
	 * Accepts loopback and wildcard addresses, and any address owned by one of this machine's
	 * network interfaces; null or a lookup failure counts as not local.
	 */
	private static boolean isLocalAddress(InetAddress address) {
		if (address == null) {
			return false;
		}
		if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
			return true;
		}
		try {
			return NetworkInterface.getByInetAddress(address) != null;
		} catch (SocketException e) {
			return false;
		}
	}

	/**
	 * The lock on this list also serializes all writes to client streams, so two messages never
	 * interleave on one socket.
	 */
	private final LinkedList<Client> clients = new LinkedList<Client>();

	private ServerSocket tcpLocalSocket;

	/**
	 * Maps a search ID to the client that asked, so ANSWER_DEVICE events go back only to that
	 * client.
	 */
	private final HashMap<Tree, Client> queries = new HashMap<Tree, Client>();

	private final Random random = new Random();

	/**
	 * Random per start, and used as the first half of every query ID this host creates.
	 */
	private Tree machineID;

	/**
	 * Each published device with its owning client, so a departing client's devices can be found
	 * and withdrawn.
	 */
	private final LinkedList<Pair<Client, PublishedDeviceDescription>> devices = new LinkedList<Pair<Client, PublishedDeviceDescription>>();

	private Thread listenThread;

	private boolean running;

	static final LeafNode heartbeatMessage = new LeafNode("heartbeat");

	private Timer heartbeatTimer;

	public HostServer() {
		super(DistributedInfrastructure.INFRASTRUCTURE_PORT);
	}

	/**
	 * Order matters: UDP listening starts first, then the TCP socket, the ID, the accept thread,
	 * the start event and the heartbeat timer; running must be true before the accept thread
	 * starts or its loop exits at once.
	 */
	void start(boolean first, boolean clean, InetAddress bindAddress) throws InfrastructureException, IOException {
		startListen(bindAddress);

		// TCP server socket for local clients; broadcasts go through UDPBroadcastProtocol
		tcpLocalSocket = new ServerSocket(DistributedInfrastructure.INFRASTRUCTURE_PORT);
		// The hex text of the address hash plus a random int; the random part lets two starts on
		// one host still get different IDs.
		int id = tcpLocalSocket.getInetAddress().getHostAddress().hashCode() + random.nextInt();
		machineID = new LeafNode(Integer.toHexString(id));
		running = true;
		listenThread = new LocalServerListenThread();
		listenThread.start();
		InfrastructureEvent event;
		// first announces a new machine; otherwise the event says the host migrated and carries
		// the caller's clean flag.
		if (first) {
			event = new InfrastructureEvent(InfrastructureEventType.NEW_MACHINE);
		} else {
			event = new InfrastructureEvent(InfrastructureEventType.MIGRATED);
			event.clean = clean;
		}

		try {
			sendBroadcastMessage(Message.event(event));
		} catch (InfrastructureException e) {
			LOGGER.error("Can't send event " + event, e);
		}

		// The property value is in seconds and falls back to 300 when absent or unparsable.
		final String heartbeatPeriodText = System.getProperty("jnlp.Infrastructure.heartbeatPeriod", "300");
		long heartbeatPeriod;
		try {
			heartbeatPeriod = Long.parseLong(heartbeatPeriodText);
		} catch (NumberFormatException e) {
			heartbeatPeriod = 300L;
			LOGGER.error("Heartbeat period " + heartbeatPeriodText + " is not a valid number, defaulting to "
					+ heartbeatPeriod);
		}
		LOGGER.debug("Sending heartbeat message every " + heartbeatPeriod + " seconds");
		heartbeatTimer = new Timer("Infrastructure Heartbeat", true);
		// Delays are in milliseconds: for 300 the first heartbeat fires after 30000 ms, then every
		// 300000 ms.
		heartbeatTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					sendBroadcastMessage(Message.event(new InfrastructureEvent(InfrastructureEventType.HEARTBEAT)));
				} catch (InfrastructureException e) {
					LOGGER.error("Could not send heartbeat message", e);
				}
			}
		}, heartbeatPeriod * 100, heartbeatPeriod * 1000);
	}

	/**
	 * A second call returns at once because running is already false.
	 */
	void stop() {
		if (!running) {
			return;
		}
		running = false;
		heartbeatTimer.cancel();

		try {
			// Closing the server socket unblocks accept in the listen thread.
			tcpLocalSocket.close();
		} catch (IOException e1) {
			// ignore this
		}
		tcpLocalSocket = null;

		stopListen();

		InfrastructureEvent event = new InfrastructureEvent(InfrastructureEventType.SHUT_DOWN_ANNOUNCEMENT);
		try {
			sendBroadcastMessage(Message.event(event));
		} catch (InfrastructureException e) {
			LOGGER.warn("Error sending shut-down message", e);
		}
		try {
			// Clients get the shutdown event tagged with this host's own address.
			event.address = InetAddress.getLocalHost();
			sendClientMessage(Message.event(event));
		} catch (UnknownHostException e) {
			LOGGER.warn("Can't get InetAddress of localhost");
		}

		try {
			// stop can run on the listen thread itself after an accept failure, and joining it
			// there would never return.
			if (listenThread != Thread.currentThread())
				listenThread.join();
		} catch (InterruptedException e) {
			LOGGER.error("unexpected InterruptedException", e);
		}
		listenThread = null;

		LinkedList<Client> closedClients = new LinkedList<Client>();

		// Closing each socket makes the blocked read in its client thread fail, so that thread
		// ends.
		synchronized (clients) {
			for (Client c : clients) {
				closedClients.add(c);
				try {
					c.socket.shutdownOutput();
					c.socket.close();
				} catch (IOException e) {
					// ignore
				}
			}

			// make sure all sockets are closed at this point, so the threads
			// will terminate
			clients.clear();
		}

		// Joined outside the lock, because a client thread may still need the clients lock to send
		// before it exits.
		for (Client c : closedClients) {
			try {
				c.thread.join();
			} catch (InterruptedException e) {
				LOGGER.error("unexpected InterruptedException", e);
			}
			c.thread = null;
		}

		if (!clients.isEmpty()) {
			LOGGER.warn("there are still " + clients.size() + " clients connected");
			clients.clear();
		}
	}

	@Override
	protected void parseBroadcastPacket(byte[] b, final InetAddress address) {
		// Called by UDPBroadcastProtocol for each received packet; only queues the work.
		pool.execute(new DeserializeMessage(b, address));
	}

	private void deserializeBroadcastPacket(byte[] b, InetAddress address) {
		// Packets that arrive after stop are dropped.
		if (!running)
			return;

		Tree expr;
		try {
			expr = SExpressionParser.parse(b);
		} catch (TreeParserException e) {
			e.printStackTrace();
			return;
		}

		try {
			Message msg = expr.getAs(Message.class);
			parseBroadcastMessage(msg, address);
		} catch (DeserializableException e) {
			LOGGER.error("Can't deserialize message", e);
		}
	}

	private void parseBroadcastMessage(final Message message, InetAddress address) {
		// The host's own broadcast echo is ignored; its own messages arrive once through
		// ParseMessage with a null address instead.
		if (getBindAddress().equals(address))
			return;
		// A null address marks a message this host sent, so it is treated as coming from the bind
		// address.
		if (address == null)
			address = getBindAddress();
		final Message.MessageType type = message.getType();
		LOGGER.trace("Remote: parsing " + message + " from " + address);
		switch (type) {
		case EVENT:
			final InfrastructureEventType eventType;
			final InfrastructureEvent event;
			event = message.getEvent();
			eventType = event.getEventType();

			switch (eventType) {
			case HEARTBEAT:
			case MIGRATED:
			case NEW_MACHINE:
			case SHUT_DOWN_ANNOUNCEMENT:
				// include address when sending to clients
				event.address = address;
				sendClientMessage(Message.event(event));
				break;
			case ANSWER_DEVICE:
				Client client;
				// A local search travels like this: the SEARCH broadcast is parsed here too,
				// matches are broadcast as ANSWER_DEVICE with the same ID, and this lookup routes
				// them to the asking client.
				synchronized (queries) {
					client = queries.get(message.getID());
				}
				if (client != null) {
					sendClientMessage(Message.event(event), client);
				}
				break;
			// Other events, such as new or removed devices, go to every client without an address.
			default:
				sendClientMessage(Message.event(event));
			}
			break;
		case SEARCH:
			long start = System.currentTimeMillis();
			final List<PublishedDeviceDescription> deviceList;
			// Each match gets its own ANSWER_DEVICE broadcast carrying the search ID; no match
			// sends nothing.
			deviceList = getDevices(message.getDevice());
			long end = System.currentTimeMillis();
			BENCH_LOGGER.trace("bench get devices: " + (end - start) + " ms");
			for (PublishedDeviceDescription device : deviceList) {
				InfrastructureEvent answer = new InfrastructureEvent(InfrastructureEventType.ANSWER_DEVICE);
				answer.device = device;
				Message msg = Message.event(answer);
				msg.setID(message.getID());
				try {
					sendBroadcastMessage(msg);
				} catch (InfrastructureException e) {
					LOGGER.error("error sending answer", e);
				}
			}
			break;
		case HEARTBEAT_REQUEST:
			try {
				sendBroadcastMessage(Message.event(new InfrastructureEvent(InfrastructureEventType.HEARTBEAT)));
			} catch (InfrastructureException e) {
				LOGGER.error("error sending requested heartbeat", e);
			}
			break;
		default:
			LOGGER.warn("Don't know how to handle message " + type);
			break;
		}
	}

	private List<PublishedDeviceDescription> getDevices(PublishedDeviceDescription pattern) {
		LinkedList<PublishedDeviceDescription> result = new LinkedList<PublishedDeviceDescription>();
		synchronized (devices) {
			for (Pair<Client, PublishedDeviceDescription> device : devices) {
				if (device.getSecond().matches(pattern))
					result.add(device.getSecond());
			}
		}
		return result;
	}

	/**
	 * The device is stored even when broadcast is false; only the NEW_DEVICE announcement is
	 * skipped.
	 */
	private void addDevice(PublishedDeviceDescription device, Client client, boolean broadcast)
			throws InfrastructureException {
		Pair<Client, PublishedDeviceDescription> entry = new Pair<Client, PublishedDeviceDescription>(client, device);
		synchronized (devices) {
			// A client replays its devices when it has started, so one that it added just then
			// arrives twice; it stands once, so that one remove takes it away.
			if (!devices.contains(entry))
				devices.add(entry);
		}
		if (!broadcast)
			return;
		InfrastructureEvent event = new InfrastructureEvent(InfrastructureEventType.NEW_DEVICE);
		event.device = device;

		sendBroadcastMessage(Message.event(event));
	}

	/**
	 * The DEVICE_REMOVED broadcast goes out even if no matching entry was stored.
	 */
	private void removeDevice(PublishedDeviceDescription device, Client client, boolean clean)
			throws InfrastructureException {
		synchronized (devices) {
			devices.remove(new Pair<Client, PublishedDeviceDescription>(client, device));
		}
		sendRemoveDeviceMessage(device, clean);
	}

	/**
	 * Broadcasts one DEVICE_REMOVED per device of the client while still holding the devices lock.
	 */
	private void removeDevices(Client client, boolean clean) throws InfrastructureException {
		synchronized (devices) {
			Iterator<Pair<Client, PublishedDeviceDescription>> it = devices.iterator();
			while (it.hasNext()) {
				Pair<Client, PublishedDeviceDescription> device = it.next();
				if (device.getFirst().equals(client)) {
					it.remove();
					sendRemoveDeviceMessage(device.getSecond(), clean);
				}
			}
		}
	}

	private void sendRemoveDeviceMessage(PublishedDeviceDescription device, boolean clean)
			throws InfrastructureException {
		InfrastructureEvent event = new InfrastructureEvent(InfrastructureEventType.DEVICE_REMOVED);
		event.clean = clean;
		event.device = device;
		sendBroadcastMessage(Message.event(event));
	}

	private void searchDevice(PublishedDeviceDescription pattern, Tree id) throws InfrastructureException {
		sendBroadcastMessage(Message.searchDevice(pattern, id));
	}

	/**
	 * Each message is first turned into a Tree, broadcast over UDP, then queued for local
	 * handling, so this host reacts to its own messages the same way other machines do.
	 */
	private void sendBroadcastMessage(Message message) throws InfrastructureException {
		LOGGER.trace("Remote: sending " + message);
		long start = System.currentTimeMillis();
		Tree t = Tree.fromObject(message);
		long end = System.currentTimeMillis();
		BENCH_LOGGER.trace("bench tree from object: " + (end - start) + " ms");
		try {
			sendBroadcastMessage_(t);
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
		pool.execute(new ParseMessage(message, null));
	}

	/**
	 * Time of the previous UDP send, kept only for the bench log of the gap between sends.
	 */
	long lastSend = 0;

	private void sendBroadcastMessage_(Tree message) throws IOException {
		long now = System.currentTimeMillis();
		BENCH_LOGGER.trace("time between last send: " + (now - lastSend) + " ms");
		lastSend = now;
		long start = System.currentTimeMillis();
		byte[] b = SExpressionWriter.writeSExpression(message);
		long end = System.currentTimeMillis();
		BENCH_LOGGER.trace("bench sexpression from tree: " + (end - start) + " ms");
		BENCH_LOGGER.trace("Sending remote message of size " + b.length);
		sendBroadcast(b);
	}

	/**
	 * Handles a request from one local client; device is null for messages that carry none.
	 */
	protected void parseClientMessage(Message message, Client client) throws InfrastructureException {
		LOGGER.trace("Parsing " + message + " from local " + client);
		PublishedDeviceDescription device = message.getDevice();

		switch (message.getType()) {
		case SEARCH:
			// The client is registered before the search is sent, so an answer cannot arrive
			// before its route exists.
			Tree ID = getNextUniqueQueryID(device);
			synchronized (queries) {
				queries.put(ID, client);
			}
			searchDevice(device, ID);
			break;
		case HEARTBEAT_REQUEST:
			sendBroadcastMessage(Message.heartbeatRequest());
			break;
		case ADD:
			// A replay of a device the client already had is stored but not announced again.
			addDevice(device, client, !message.isAddExisting());
			break;
		case REMOVE:
			removeDevice(device, client, true);
			break;
		case REBIND:
			// Broadcast
			sendClientMessage(message);
			break;
		default:
			LOGGER.warn("don't know how to handle message " + message + " from client " + client);
		}
	}

	/**
	 * Returns a pair of machineID and a hex value built from the pattern hash plus a random int,
	 * so IDs from different hosts differ by their first part.
	 */
	private Tree getNextUniqueQueryID(Object pattern) {
		int id = pattern.hashCode() + random.nextInt();
		LeafNode ID = new LeafNode(Integer.toHexString(id));
		return new InnerNode(machineID, ID);
	}

	protected void sendClientMessage(Message message) {
		LOGGER.trace("Sending to all local " + message);
		sendClientMessage_(Tree.fromObject(message));
	}

	protected void sendClientMessage(Message message, Client client) {
		LOGGER.trace("Sending to local " + client + " " + message);
		sendClientMessage_(Tree.fromObject(message), client);
	}

	private void sendClientMessage_(Tree message) {
		byte[] b = SExpressionWriter.writeSExpression(message);
		BENCH_LOGGER.trace("Sending packet of size " + b.length);
		// The message is written once to bytes and the same bytes go to each client.
		synchronized (clients) {
			for (Client c : clients) {
				sendClientMessage(c, b);
			}
		}
	}

	private void sendClientMessage_(Tree message, Client client) {
		byte[] b = SExpressionWriter.writeSExpression(message);
		BENCH_LOGGER.trace("Sending packet of size " + b.length);
		sendClientMessage(client, b);
	}

	/**
	 * Closed or output-shut sockets are skipped; a failed write closes the socket, which also ends
	 * that client's reader thread.
	 */
	private void sendClientMessage(Client client, byte[] b) {
		synchronized (clients) {
			if (client.socket.isClosed() || client.socket.isOutputShutdown()) {
				return;
			}
			try {
				client.output.write(b);
				client.output.flush();
			} catch (IOException e) {
				try {
					client.socket.shutdownOutput();
					client.socket.close();
				} catch (IOException e1) {
					// ignore
				}
			}
		}
	}

	/**
	 * Runs stop if the object is collected while still running.
	 */
	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}

}
