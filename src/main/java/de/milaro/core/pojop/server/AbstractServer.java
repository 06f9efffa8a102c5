package de.milaro.core.pojop.server;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.util.Toolbox;
import de.milaro.core.pojop.TaskScheduler;
import de.milaro.core.pojop.answer.Answer;
import de.milaro.core.pojop.processor.RequestProcessorFactory;
import de.milaro.core.pojop.processor.RequestProcessorFactory.RequestProcessor;
import de.milaro.core.pojop.request.Request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Network server abstraction. Makes reference implementations for {@link #addClient(Socket)} etc. available. Can be used as base class for a defined not model related server.
 * 
 * @param <R>
 *            the concrete type of the {@link Request} object. Just for the reduction of casts.
 */
public abstract class AbstractServer<R extends Request> extends AbstractObservable<Server.ConnectionEvent> implements Server {

	private static final Logger LOGGER = LogManager.getLogger(de.milaro.core.pojop.server.AbstractServer.class);

	/**
	 * Shared by all server instances; client threads go into a child group of the server group.
	 */
	private static final ThreadGroup THREAD_GROUP;
	private static final ThreadGroup CLIENT_THREAD_GROUP;

	static {
		THREAD_GROUP = new ThreadGroup("NetworkPublisher");
		CLIENT_THREAD_GROUP = new ThreadGroup(THREAD_GROUP, "NWP client threads");
	}

	/* make the request processor factory available that way, protected */
	protected RequestProcessorFactory<R> requestProcessorFactory;

	/* the networked server's main server socket */
	private ServerSocket serverSocket;
	private Thread serverThread;
	private volatile boolean keepListening;
	private String simpleName;
	private final Map<Socket, Pair<String, Integer>> clientHostPort;
	private final Map<Socket, SessionHandler> clientSessions;

	/**
	 * Make a server that listens on the specified port and answers creating new {@link RequestProcessor}s from the given factory.
	 * 
	 * @param port
	 *            listen for connections on this port
	 * @param requestProcessorFactory
	 *            the processor factory creating {@link RequestProcessor}s for new connections
	 */
	public AbstractServer(int port, RequestProcessorFactory<R> requestProcessorFactory) throws IOException {
		simpleName = getClass().getSimpleName();
		clientHostPort = new HashMap<Socket, Pair<String, Integer>>();
		clientSessions = new HashMap<Socket, SessionHandler>();
		this.keepListening = true;
		// Binds at once with a backlog of 10 pending connections, so a port already in use fails
		// in the constructor with an IOException.
		this.serverSocket = new ServerSocket(port, 10);
		this.requestProcessorFactory = requestProcessorFactory;
	}

	/**
	 * Print to standard out or somewhere else.
	 * 
	 * @param s
	 *            the string to print
	 */
	public void stdout(String s) {
		LOGGER.info(s);
	}

	/**
	 * Start the main socket server thread that answers the client threads.
	 * 
	 * @see Server#start(String)
	 */
	@Override
	public Thread start(String serverName) {
		Thread serverThread = this.serverThread = new Thread(THREAD_GROUP, this, serverName);
		serverThread.start();
		return serverThread;
	}

	/**
	 * Create a new session handler that handles the client communication of the new client socket.
	 * 
	 * @param client
	 *            the new socket client to handle
	 * @return the new session handler
	 */
	public abstract SessionHandler createSessionHandler(Socket client);

	/**
	 * Accepts incoming client connections until {@link #stopListening()} is called.
	 */
	@Override
	public void run() {
		// stopListening clears the flag and closes the socket; the blocked accept then throws a
		// SocketException, which is logged only if listening was not stopped.
		while (keepListening)
			try {
				stdout("Wait for incomming connections on " + serverSocket.getLocalPort() + "...");
				addClient(serverSocket.accept());
			} catch (SocketException se) {
				if (keepListening)
					LOGGER.error("error in client socket", se);
			} catch (IOException ioe) {
				// Other IO errors are logged, and the loop keeps accepting.
				LOGGER.error("IO error in client socket", ioe);
			}
	}

	/**
	 * This calls {@link #createSessionHandler(Socket)}, puts the new session handler into the internal map, and starts the session thread with it.
	 * 
	 * @param client
	 *            the new client to add
	 */
	protected void addClient(Socket client) {
		// Runs on the accept thread, so a slow reverse name lookup here delays accepting the next
		// client.
		String h = client.getInetAddress().getCanonicalHostName();

		try {
			client.setTcpNoDelay(true);// disable Nagle's algorithm
		} catch (SocketException se) {
			LOGGER.warn("Could not disable Nagle's algorithm", se);
		}

		int p = client.getPort();
		// The client is registered before its thread starts, so a session that ends at once still
		// finds its entry in clientClosed.
		SessionHandler oneSession = createSessionHandler(client);

		int numClients = 0;
		// Both maps are guarded by the clientSessions lock and always change together.
		synchronized (this.clientSessions) {
			this.clientHostPort.put(client, new Pair<String, Integer>(h, new Integer(p)));
			this.clientSessions.put(client, oneSession);
			numClients = this.clientSessions.size();
		}

		Thread t = new Thread(CLIENT_THREAD_GROUP, oneSession, this.simpleName + " client " + client.toString());
		t.start();

		// Fired outside the lock; numClients is the count captured at registration.
		fireEvent(new ConnectionEvent(ConnectionEvent.Type.CONNECTION_STARTED, h, p, numClients));
	}

	/**
	 * Removes the client from the internal maps and fires a connection ended event.
	 */
	private void clientClosed(Socket client) {
		Pair<String, Integer> hostPort = null;
		int nClients = 0;
		synchronized (this.clientSessions) {
			hostPort = this.clientHostPort.get(client);
			this.clientSessions.remove(client);
			this.clientHostPort.remove(client);
			nClients = this.clientSessions.size();
		}

		// An unknown socket, e.g. one already removed by stopAllClients, only logs a warning and
		// fires no event.
		if (hostPort != null)
			fireEvent(new ConnectionEvent(ConnectionEvent.Type.CONNECTION_ENDED, hostPort.getFirst(), hostPort.getSecond().intValue(), nClients));
		else LOGGER.warn("invalid client socket closed: not found in client map");
	}

	@Override
	public boolean closeClient(String host, int port) {
		Socket socket = null;
		Pair<String, Integer> hostPort = new Pair<String, Integer>(host, port);
		SessionHandler sh;
		synchronized (this.clientSessions) {
			sh = null;
			// Linear scan; the first socket whose host and port pair equals the one given wins.
			for (Map.Entry<Socket, Pair<String, Integer>> e : this.clientHostPort.entrySet())
				if (hostPort.equals(e.getValue())) {
					socket = e.getKey();
					break;
				}

			if (socket == null) {
				return false;
			}
			sh = this.clientSessions.get(socket);
			if (sh == null)
				return false;
		}

		// Closed after the lock is released, so socket closing and the ended event run without
		// holding it.
		sh.close();
		return true;
	}

	@Override
	public void stopListening() {
		// The flag is cleared before the socket closes so run does not log the resulting
		// SocketException as an error.
		this.keepListening = false;
		try {
			this.serverSocket.close();
		} catch (IOException ioe) {
		}
		// A thread blocked in accept keeps the port listening until it has left accept, so the
		// server thread is waited for: when this returns, a connect is refused.
		if (this.serverThread != null && this.serverThread != Thread.currentThread())
			try {
				this.serverThread.join();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
	}

	@Override
	public void stopAllClients() {
		synchronized (this.clientSessions) {
			// Copied first because close reaches clientClosed, which removes entries from this map
			// on the same thread while the loop runs.
			List<SessionHandler> clients = new ArrayList<SessionHandler>(this.clientSessions.values());
			for (SessionHandler s : clients)
				if (s != null)
					s.close();
			this.clientHostPort.clear();
			this.clientSessions.clear();
		}
	}

	@Override
	public List<Pair<String, Integer>> getActiveClients() {
		List<Pair<String, Integer>> clients = new ArrayList<Pair<String, Integer>>();

		synchronized (this.clientSessions) {
			// A copy is returned so callers can use it without holding the lock.
			clients.addAll(this.clientHostPort.values());
		}

		return clients;
	}

	@Override
	public int getPort() {
		return this.serverSocket.getLocalPort();
	}

	/**
	 * One handler per client socket: one thread reads requests, and a per-client scheduler runs
	 * the answers.
	 */
	protected abstract class AbstractSessionHandler implements SessionHandler {

		/* for a socket pair, there is an abstraction of subsequent input/output request/answer pairs */
		protected RequestProcessor<R> requestProcessor;

		protected Socket socket;
		protected boolean keepAnswering;
		protected OutputStream outstream;
		protected InputStream instream;
		protected String clientHost;
		protected int clientPort;

		/** name of the connection type, used in log messages */
		public abstract String getConnectionTypeName();

		public AbstractSessionHandler(Socket socket, RequestProcessor<R> requestProcessor) {
			this.socket = socket;
			this.keepAnswering = true;
			this.requestProcessor = requestProcessor;
		}

		/** write to client stream */
		protected void outwrite(Answer answer, Tree id) throws IOException {
			// Answers from concurrent tasks are written whole, one at a time. outstream is set
			// only in init, so writing before init fails.
			synchronized (this.outstream) {
				answer.writeTo(this.outstream, id);
				this.outstream.flush();
			}
		}

		/** write to client stream */
		protected void outwrite(String s) throws IOException {
			synchronized (this.outstream) {
				outstream.write(Toolbox.toUTF8Bytes(s));
				outstream.flush();
			}
		}

		/**
		 * Does the socket initialization and calls {@link RequestProcessor#init()}.
		 */
		protected void init() throws IOException {
			// Must run before nextRequest or outwrite, because the streams are created here.
			this.clientHost = this.socket.getInetAddress().getCanonicalHostName();
			this.clientPort = this.socket.getPort();

			/* open socket streams */
			this.instream = new BufferedInputStream(this.socket.getInputStream());
			this.outstream = new BufferedOutputStream(this.socket.getOutputStream());

			requestProcessor.init();
		}

		/**
		 * Read the next input request of the client.
		 * 
		 * @return the next input request of the client or <code>null</code> if no more expected
		 */
		public abstract Pair<R, Tree> nextRequest();

		private class RequestTask implements Runnable {

			private R request;
			private Tree id;

			public RequestTask(R request, Tree id) {
				this.request = request;
				this.id = id;
			}

			@Override
			public void run() {
				Answer answer;
				try {
					answer = requestProcessor.answerRequest(this.request);
				} catch (RuntimeException re) {
					// Without an answer the client would wait on an open socket, so the session ends.
					LOGGER.error("error answering request", re);
					close();
					return;
				}

				try {
					outwrite(answer, this.id);
				} catch (IOException ioe) {
					// A write failure after the session was closed is expected and ignored.
					if (keepAnswering) {
						LOGGER.error("IO error of client socket", ioe);
						close();
					}
				}

				// The final answer is written before the session closes.
				if (answer.isEndOfSessionRequested()) {
					keepAnswering = false;
					/* close here */
					close();
				}
			}

		}

		public void run() {

			// for every client socket there is an individual request/answer task queue
			TaskScheduler scheduler = null;

			try {
				this.init();

				scheduler = new TaskScheduler("NetworkPublisher client " + this.socket.getInetAddress() + ":" + this.socket.getPort());
				stdout("Start communication with " + this.socket.getInetAddress() + ":" + this.socket.getPort() + " (type: " + getConnectionTypeName() + ")");

				while (keepAnswering) {
					Pair<R, Tree> request = nextRequest();

					// A null request ends the loop cleanly. Otherwise the request id serves as the
					// scheduler key and is also passed on for the answer.
					if (request == null)
						keepAnswering = false;
					else scheduler.add(request.getSecond(), new RequestTask(request.getFirst(), request.getSecond()));
				}

				if (this.socket != null && !this.socket.isClosed()) { // just for
					// sure...
					// close socket
					this.socket.close();
				}
			} catch (SocketException se) {// typically after getting aborted by socket close
				if (keepAnswering)
					LOGGER.error("socket exception of client socket", se);
			} catch (IOException ioe) {
				LOGGER.error("IO error of client socket", ioe);
			} finally {
				// "dirty" means the loop was left by an exception while keepAnswering was still
				// true.
				stdout("Communication (type: " + getConnectionTypeName() + ") with " + socket.getInetAddress() + ":" + socket.getPort() + " ended (" + (keepAnswering ? "dirty" : "clean") + ")");
				if (scheduler != null)
					scheduler.stopAll();
				// Always runs, even after a clean end, so the processor and the socket are closed
				// and the client is deregistered.
				this.close();
			}
		}

		private boolean isClosed = false;
		private Object mutex = new Object();

		@Override
		public void close() {
			// close can be reached from the reader thread, request tasks, closeClient and
			// stopAllClients. Processor and socket closing may repeat, but the isClosed flag lets
			// clientClosed and its ended event run only once.
			this.keepAnswering = false;
			requestProcessor.close();
			if (this.socket != null && !this.socket.isClosed())
				try {
					this.socket.close();
				} catch (IOException ioe) {
					LOGGER.error("error closing client socket", ioe);
				}

			boolean isClosed;
			synchronized (mutex) {
				isClosed = this.isClosed;
				this.isClosed = true;
			}
			if (!isClosed)
				clientClosed(this.socket);
		}
	}

	public static interface SessionHandler extends Runnable {
		public void close();
	}

	@Override
	public String getInterfaceIdentifier() {
		return requestProcessorFactory.getInterfaceIdentifier();
	}

}
