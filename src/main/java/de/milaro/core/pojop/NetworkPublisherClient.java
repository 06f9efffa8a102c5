/*
 * Connects to a remote publisher over one TCP socket and exchanges S-expressions with it. Each
 * request from send is written as (threadID command), and the reply is matched to its sender
 * through a blocking queue in messageQueue that is keyed by that thread ID. A daemon listen thread
 * parses each incoming expression. It hands four-part :event forms to the observable's event queue
 * and puts everything else into the queue of its thread-ID prefix. Socket state and the flags are
 * shared between caller threads and the listen thread; reconnect reopens the socket and replays
 * the observations recorded in observerIDSet. The typed getters send a keyword command through
 * callMethod and deserialize the returned tree with the configured class loader.
 */
package de.milaro.core.pojop;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.FieldDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.event.AbstractAsynchronousObservable;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;
import de.milaro.core.base.util.Toolbox;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NetworkPublisherClient --- Class representing a connection to a
 * remote NetworkPublisher. It is realized using point to point TCP.
 */
public class NetworkPublisherClient extends AbstractAsynchronousObservable<PublisherClient.PublisherEvent> implements PublisherClient {
		
	private final static Logger LOGGER = LogManager.getLogger(NetworkPublisherClient.class);
	
	/**
	 * One group shared by all instances for their listen, event-fire and observation-refresh
	 * threads.
	 */
	private final static ThreadGroup THREAD_GROUP = new ThreadGroup(NetworkPublisherClient.class.getName());
	
	/**
	 * Outcome of one send: SUCCESS carries the reply tree, which is null when the server answered
	 * :ok or :void, and ERROR carries the exception.
	 */
	public static class NetworkPublisherAnswer {
		
		public static enum AnswerType {SUCCESS, ERROR};
		
		private final AnswerType type;
		private final Tree value;
		private final PublisherClientException exception;
		
		public Tree getValue() {
			return value;
		}
		public PublisherClientException getException() {
			return exception;
		}
		public AnswerType getType() {
			return type;
		}

		/**
		 * Always yields SUCCESS, even when answer is null.
		 */
		public NetworkPublisherAnswer(Tree answer) {
			this(AnswerType.SUCCESS, answer, null);
		}
		
		public NetworkPublisherAnswer(String errorMessage) {
			this(AnswerType.ERROR, null, new PublisherClientException(errorMessage));
		}
		
		public NetworkPublisherAnswer(PublisherClientException exception) {
			this(AnswerType.ERROR, null, exception);
		}
		
		private NetworkPublisherAnswer(AnswerType type, Tree value, PublisherClientException exception) {
			this.type = type;
			this.value = value;
			this.exception = exception;
		}
		
		/**
		 * An ERROR answer appends the exception text. A SUCCESS answer with a value appends that
		 * tree written back out as an S-expression.
		 */
		public String toString() {
			String ret = this.type.toString();
			
			if (type == AnswerType.ERROR)
				ret += ": " + this.exception.toString();
			else if (type == AnswerType.SUCCESS && value != null) 
				ret += ": " + Toolbox.toUTF8String(SExpressionWriter.writeSExpression(value));
			
			return ret;		
		}
		
	} /* END OF CLASS NetworkPublisherAnswer */
	
	
	/**
	 * Holds the client only weakly, so the running thread does not keep it reachable. Once the
	 * client is collected, every helper below reports false or null, and the loop ends.
	 */
	private static class NetworkPublisherClientSocketListener implements Runnable {
		private final Map<Tree, LinkedBlockingQueue<Tree>> messageQueue;
		private final WeakReference<NetworkPublisherClient> ref;
		
		public NetworkPublisherClientSocketListener(NetworkPublisherClient nwpc) {
			this.ref = new WeakReference<NetworkPublisherClient>(nwpc);
			this.messageQueue = nwpc.messageQueue;
		}
		
		private boolean iskeepListening() {
			NetworkPublisherClient nwpc = this.ref.get();

			// False once the client has been closed or collected; this is the only exit condition
			// of run.
			return nwpc != null && nwpc.keepListening;
		}
		
		private boolean isErrorOccurred() {
			NetworkPublisherClient nwpc = this.ref.get();

			return nwpc != null && nwpc.errorOccurred;
		}
		
		private void setErrorOccurred(boolean value) {
			NetworkPublisherClient nwpc = this.ref.get();
			
			if (nwpc != null)
				nwpc.errorOccurred = value;
		}
		
		private InputStream getInputStream() {
			NetworkPublisherClient nwpc = this.ref.get();
			
			if (nwpc != null) 
				return nwpc.in;
			
			return null;
		}
		
		private void queueEvent(PublisherEvent event) {
			NetworkPublisherClient client = this.ref.get();
			
			if (client != null) 
				client.queueEvent(event);
		}
		
		/**
		 * Returns false only when the client is gone. Otherwise it reconnects a dropped
		 * connection; a failed reconnect throws and is handled by run's catch blocks.
		 */
		private boolean testAndReconnect() throws PublisherClientException {	
			NetworkPublisherClient nwpc = this.ref.get();
			
			if (nwpc == null)
				return false;
				
			if (!nwpc.connected) 
				nwpc.reconnect();
			
			return true;
		}
		
		private boolean disconnect() {
			NetworkPublisherClient nwpc = this.ref.get();
			
			if (nwpc == null)
				return false;
			
			nwpc.disconnect();
			
			return true;	
		}
		
		/**
		 * The pause after each failure, so an unreachable server is retried roughly every ten
		 * seconds instead of in a tight loop.
		 */
		private static long ERROR_SLEEP_MILLIS = 10000;
		@Override
		public void run() {
			
			// The try is the loop body, so an InterruptedException ends only the current
			// iteration; the loop then stops if keepListening has been cleared.
			while(iskeepListening()) try {
				try {
					if (!testAndReconnect()) continue;

					InputStream in = getInputStream();
					// in can be null if another thread disconnected right after the reconnect; the
					// next iteration reconnects.
					if (in == null) continue;

					// Blocks until one complete expression has been read from the socket.
					Tree exp = SExpressionParser.parse(in, true);

					// A two-element list headed by a leaf starting with "::" is a thread-ID
					// envelope. For example, (::17 :ok) gives threadID ::17 and exp :ok. Anything
					// else leaves threadID null.
					final Tree threadID;
					if (exp.getType() == Tree.Type.INNER &&
							((InnerNode)exp).getNumberOfSubTrees() == 2 &&
							((InnerNode)exp).getSubTree(0).getType() == Tree.Type.LEAF &&
							((LeafNode)((InnerNode)exp).getSubTree(0)).getUTF8Data().startsWith("::")) {
						threadID = ((InnerNode)exp).getSubTree(0);
						exp = ((InnerNode)exp).getSubTree(1);
					} else {
						threadID = null;
					}

					// An event has the form (:event ID event filter). It is queued on the
					// observable so that listeners are notified by the event-fire thread and not
					// by this reader.
					if (exp.getType() == Tree.Type.INNER &&
							((InnerNode)exp).getNumberOfSubTrees() == 4 &&
							((InnerNode)exp).getSubTree(0).getType() == Tree.Type.LEAF &&
							((LeafNode)((InnerNode)exp).getSubTree(0)).equalsUTF8String(":event")) {
						Tree event = ((InnerNode)exp).getSubTree(2);
						Tree ID = ((InnerNode)exp).getSubTree(1);
						Tree filter = ((InnerNode)exp).getSubTree(3);
						queueEvent(new PublisherEvent(event, ID, filter));
					} else {
						// Routes the reply to the queue that send registered under the same ID. An
						// answer without an envelope looks up the null key.
						LinkedBlockingQueue<Tree> queue = messageQueue.get(threadID);

						if (queue == null) {
							LOGGER.warn("received answer " + exp + " from server with unknown ThreadID " + threadID + ", ignoring");
						} else {
							queue.add(exp);
						}
					}	
				
				} 
				/* Something went wrong, log an error (if it has not been logged before) and wait for ERROR_SLEEP_MILLIS. */
				catch (TreeParserException e) {
					/* In case of unexpected end of stream disconnect. */
					if (e.unexpectedEndOfStreamOccurred())
						disconnect();
					
					// Logging and sleeping are skipped after close, so shutting down produces no
					// error output.
					if (iskeepListening()) {
						logError(e);
						Thread.sleep(ERROR_SLEEP_MILLIS);
					}
				} catch (SocketException e) {
					// Socket and I/O failures always drop the connection, so that testAndReconnect
					// opens a fresh one on the next pass.
					if (iskeepListening()) {
						disconnect();
						logError(e);
						Thread.sleep(ERROR_SLEEP_MILLIS);
					}
				} catch (IOException e) {
					if (iskeepListening()) {
						disconnect();
						logError(e);
						Thread.sleep(ERROR_SLEEP_MILLIS);
					}
				} catch (PublisherClientException e) {
					// Raised by a failed reconnect, which has already disconnected, so only the
					// log and pause remain.
					if (iskeepListening()) {
						logError(e);
						Thread.sleep(ERROR_SLEEP_MILLIS);
					}
				}
			} catch (InterruptedException e) {
				// close interrupts the thread after clearing keepListening, so this log appears
				// only for an unexpected interrupt.
				if (iskeepListening()) {
					LOGGER.error("listen unexpectedly interrupted", e);
				}
			}
			
		}	

		/**
		 * The first failure is logged at error level and the following ones at info level, until a
		 * successful reconnect resets errorOccurred. A long outage therefore yields one error
		 * entry.
		 */
		private void logError(Throwable e) {
			if (isErrorOccurred()) {
				LOGGER.info(e, e);
			} else {
				LOGGER.error(e, e);					
			}
			setErrorOccurred(true);
		}
	} /* END OF CLASS NetworkPublisherClientSocketListener */
	
	/**
	 * Used by send and callMethod when no timeout is given.
	 */
	public static final long DEFAULT_NWPCLIENT_TIMEOUT_MILLIS = 10000;
	
	private final String host;
	private final int port;
	/**
	 * Only selects "connecting" or "reconnecting" in the failure message.
	 */
	private boolean onceConnected = false;
	/**
	 * Read and written by both caller threads and the listen thread; disconnect clears it and
	 * reconnect sets it.
	 */
	private boolean connected;
	private boolean keepListening;
	private boolean errorOccurred;
	private Socket sock;
	private InputStream in;
	private OutputStream out;
	private final Thread listenThread;
	/**
	 * Serializes socket setup, so the listen thread and a caller cannot open connections at the
	 * same time.
	 */
	private final Object connectLock = new Object();
	/**
	 * (server ID, filter) pairs of active observations, replayed after every reconnect; unfiltered
	 * observations are stored with Filter.EMPTY.
	 */
	private final Set<Pair<Tree, Filter>> observerIDSet = Collections.synchronizedSet(new HashSet<Pair<Tree, Filter>>());
	/**
	 * One reply queue per thread ID. send creates them lazily, and the shown code never removes
	 * them.
	 */
	private Map<Tree, LinkedBlockingQueue<Tree>> messageQueue = Collections.synchronizedMap(new HashMap<Tree, LinkedBlockingQueue<Tree>>());
	/**
	 * Used to deserialize answers and exceptions returned by the server.
	 */
	private ClassLoader classLoader;
	
	
	public NetworkPublisherClient(String host, int port) {
		this(host, port, NetworkPublisherClient.class.getClassLoader());
	}
	/**
	 * A failed first connection is only logged; the listen thread keeps retrying it. The thread
	 * starts last, after every field it reads has been set.
	 */
	public NetworkPublisherClient(String host, int port, ClassLoader classLoader) {
		super("NetworkPublisherClient eventFireThread " + host + ":"+port, THREAD_GROUP);
		
		this.host = host;
		this.port = port;	
		this.classLoader = classLoader;
		keepListening = true;
		connected = false;
		errorOccurred = false;
		try {
			// listenThread is still null here, so reconnect refreshes inline. observerIDSet is
			// empty at this point, so nothing is sent.
			reconnect();
		} catch (PublisherClientException e) {
			LOGGER.error("error connecting to NetworkPublisher", e);
		}

		listenThread = new Thread(THREAD_GROUP, new NetworkPublisherClientSocketListener(this), "NetworkPublisherClient listenThread "+host+":"+port);
		// Daemon, so an unclosed client does not keep the JVM running.
		listenThread.setDaemon(true);
		listenThread.start();
	}
	
	/**
	 * Clears connected first, so that send and the listen thread reconnect; an error while closing
	 * is ignored.
	 */
	@Override
	public void disconnect() {
		connected = false;
		try {if (sock != null && !sock.isClosed()) sock.close();} catch (IOException e) {}
		sock = null;
		in = null;
		out = null;
	}

	/**
	 * Always drops the current socket before opening a new one, and refuses to do so after close.
	 */
	@Override
	public void reconnect() throws PublisherClientException {
		synchronized (connectLock) {
		disconnect();
		if (!keepListening)
			throw new PublisherClientException("tried to reconnect on already closed client");
		try {
			sock = new Socket(host, port);
			// Disables Nagle's algorithm, so that each small flushed request leaves at once.
			sock.setTcpNoDelay(true);
			in = new BufferedInputStream(sock.getInputStream());
			out = new BufferedOutputStream(sock.getOutputStream());
			connected = true;
			onceConnected = true;
			errorOccurred = false;
		} catch (IOException e) {
			throw new PublisherClientException("IOException while "+(onceConnected ? "re" : "")+"connecting", e);
		}
		}
		
		// Observations recorded before the drop are registered again on the new socket. A failure
		// is only logged, and the connection stays up. The answers are read by the listen thread, so
		// when it is the one reconnecting, the observations are restored on a thread of their own.
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				try {
					refreshObservationFilters();
				} catch (PublisherClientException e) {
					LOGGER.warn("failed to restore observation patterns on reconnect", e);
				}
			}
		};
		// From the listen thread, each replayed observe call would wait for a reply that only that
		// same thread can deliver, and it would time out.
		if (Thread.currentThread() == listenThread)
			new Thread(THREAD_GROUP, refresh, "NetworkPublisherClient reconnect " + host + ":" + port).start();
		else refresh.run();
	}

	/**
	 * Re-registers each pair under its recorded ID. The set's monitor is held while iterating, as
	 * a synchronized set requires.
	 */
	private void refreshObservationFilters() throws PublisherClientException {
		synchronized(observerIDSet) {
			for (Pair<Tree, Filter> elem : observerIDSet)
				startObservation(elem.getSecond(), elem.getFirst());				
		}
	}
	
	/**
	 * The order matters. Clearing keepListening silences the listener's error handling. The
	 * interrupt wakes it from its sleep, super.close stops the event thread, and disconnect closes
	 * the socket to unblock a pending read.
	 */
	@Override
	public void close() {
		keepListening = false;
		try {listenThread.interrupt();} catch (SecurityException e) {LOGGER.warn("error interrupting listen thread", e);}
		try {super.close();} catch (SecurityException e) {LOGGER.warn("error interrupting event fire thread", e);}
		disconnect();
	}
	
	/**
	 * Releases the socket and threads once the client is unreachable; this works because the
	 * listener holds only a weak reference.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	public NetworkPublisherAnswer send(Tree command) throws PublisherClientException, InterruptedException {
		return send(command, DEFAULT_NWPCLIENT_TIMEOUT_MILLIS);
	}
	
	/**
	 * By default the ID is "::" plus the caller's thread id, so concurrent threads wait on
	 * separate queues; thread 42 sending :type writes (::42 :type). A command that is already
	 * wrapped as (::x cmd) keeps its own ID.
	 */
	public NetworkPublisherAnswer send(Tree command, long timeout) throws PublisherClientException, InterruptedException {
		Tree threadID = new LeafNode("::" + Thread.currentThread().getId());
		
		/* Use the thread ID carried by the command, if it has one */
		if (command.getType() == Tree.Type.INNER &&
				((InnerNode)command).getNumberOfSubTrees() == 2 &&
				((InnerNode)command).getSubTree(0).getType() == Tree.Type.LEAF &&
				((LeafNode)((InnerNode)command).getSubTree(0)).getUTF8Data().startsWith("::")) {
			threadID = ((InnerNode)command).getSubTree(0);
			command = ((InnerNode)command).getSubTree(1);
		}
		return send(command, timeout, threadID);
	}
	
	public NetworkPublisherAnswer send(Tree command, long timeout, Tree threadID) throws PublisherClientException, InterruptedException {
		if (!connected) reconnect();

		LinkedBlockingQueue<Tree> queue;
		
		// The check-and-put is done under the map's lock, so two senders with the same ID share
		// one queue.
		synchronized (messageQueue) {
			queue = messageQueue.get(threadID);
			
			if (queue == null) {
				messageQueue.put(threadID, queue = new LinkedBlockingQueue<Tree>());
			}

		}
		
		// Locking the queue serializes sends that share an ID, so each sender takes its own reply.
		// Clearing it discards a late reply to an earlier request that timed out.
		synchronized (queue) {
			queue.clear();

			try {
				// Reads the field once, so a concurrent disconnect cannot null it between the
				// check and the write. Locking the stream keeps frames from different threads from
				// interleaving.
				OutputStream out = this.out;
				if (out == null)
					throw new IOException("not connected");
				synchronized (out) {
					SExpressionWriter.writeSExpression(new InnerNode(threadID, command), out, false, true);
					out.flush();
				}
			} catch (IOException e) {
				throw new PublisherClientException("IOException while sending message", e);
			}

			// A timeout becomes an ERROR answer rather than an exception.
			Tree result = queue.poll(timeout, TimeUnit.MILLISECONDS);

			if (result == null) {
				return new NetworkPublisherAnswer(new PublisherClientException("timed out waiting for NetworkPublisher answer"));
			}

			// An (:error ...) reply is rebuilt into a Throwable, and anything that is not a
			// PublisherClientException is wrapped in one.
			if (result.getType() == Tree.Type.INNER &&
					((InnerNode)result).getNumberOfSubTrees() > 0 &&
					((InnerNode)result).getSubTree(0).getType() == Tree.Type.LEAF &&
					((LeafNode)((InnerNode)result).getSubTree(0)).equalsUTF8String(":error")) {
				Throwable t = PublisherClientException.generateException(result, classLoader);

				if (! (t instanceof PublisherClientException) ) {
					t = new PublisherClientException("server returned exception", t);
				} 

				return new NetworkPublisherAnswer((PublisherClientException)t);
			}
			
			
			// :ok and :void are success without a value.
			if (result.getType() == Tree.Type.LEAF &&
					(((LeafNode)result).equalsUTF8String(":ok") ||
							((LeafNode)result).equalsUTF8String(":void"))) {
				return new NetworkPublisherAnswer((Tree)null);
			}
			
			return new NetworkPublisherAnswer(result);		
		}
	}
	
	/**
	 * Like callMethod, but it also rejects a value-less success (:ok or :void), since the getters
	 * need data to deserialize.
	 */
	private Tree getCommandReturn(Tree command) throws PublisherClientException {
		Tree answer = callMethod(command);
		if (answer == null)
			throw new PublisherClientException("NetworkPublisher returned success, but no value");
		return answer;
	}
	
	
	@Override
	public Tree callMethod(Tree methodexp) throws PublisherClientException {
		return callMethod(methodexp, DEFAULT_NWPCLIENT_TIMEOUT_MILLIS);
	}
	
	/**
	 * Turns an ERROR answer into the thrown exception and an interrupt into a
	 * PublisherClientException.
	 */
	@Override
	public Tree callMethod(Tree methodexp, long timeout) throws PublisherClientException {
		NetworkPublisherAnswer answer;
		try {
			answer = send(methodexp, timeout);
		} catch (InterruptedException e) {
			throw new PublisherClientException("interrupted waiting for result: " + e, e);
		}
		if (answer.getType() == NetworkPublisherAnswer.AnswerType.ERROR) {
			throw answer.exception;
		}
		return answer.getValue();
	}
	
	@Override
	public Type getDeviceType() throws PublisherClientException {
		Tree answer = getCommandReturn(new LeafNode(":type"));
		try {
			return answer.getAs(Type.class, classLoader);
		} catch (DeserializableException e) {
			throw new PublisherClientException("cannot deserialize answer", e);
		}
	}
	@Override
	public Tree startObservation() throws PublisherClientException {
		// The server assigns the ID; it is recorded with Filter.EMPTY for replay after a
		// reconnect.
		Tree id = callMethod(new LeafNode(":observe"));
		observerIDSet.add(new Pair<Tree, Filter>(id, Filter.EMPTY));
		return id;
	}
	@Override
	public Tree startObservation(Filter filter) throws PublisherClientException {
		if (filter == null) 
			return startObservation();
		Tree id = callMethod(new InnerNode(new LeafNode(":observe"), Tree.fromObject(filter)));
		observerIDSet.add(new Pair<Tree, Filter>(id, filter));
		return id;		
	}
	
	@Override
	public Tree startObservation(Filter filter, Tree ID) throws PublisherClientException {
		if (ID == null)
			return startObservation(filter);
		Tree id = callMethod(new InnerNode(new LeafNode(":observe"), Tree.fromObject(filter), ID));
		observerIDSet.add(new Pair<Tree, Filter>(id, filter));
		return id;
	}
	@Override
	public void stopObservation() throws PublisherClientException {
		callMethod(new LeafNode(":deobserve"));
		observerIDSet.clear();
	}
	@Override
	public void stopObservation(Tree ID) throws PublisherClientException {
		if (ID == null)
			stopObservation();
		else {
			callMethod(new InnerNode(new LeafNode(":deobserve"), ID));
			synchronized (observerIDSet) {
				Iterator<Pair<Tree,Filter>> it = observerIDSet.iterator();
				while (it.hasNext()) {
					Pair<Tree,Filter> elem = it.next();
					if (ID.equals(elem.getFirst()))
						it.remove();
				}
			}
		}
	}
	@Override
	public void stopObservation(Filter filter, Tree ID) throws PublisherClientException {
		if (filter == null)
			stopObservation(ID);
		else {
			callMethod(new InnerNode(new LeafNode(":deobserve"), ID, Tree.fromObject(filter)));
			observerIDSet.remove(new Pair<Tree, Filter>(ID, filter));
		}
	}
	@Override
	public PropertyMap getDeviceProperties() throws PublisherClientException {
		Tree answer = getCommandReturn(new LeafNode(":properties"));
		try {
			PropertyMap result = answer.getAs(PropertyMap.class, classLoader);
			if (result != null)
				result.setDefaultClassLoader(classLoader);
			return result;
		} catch (DeserializableException e) {
			throw new PublisherClientException("cannot deserialize answer", e);
		}
	}
	@Override
	public Type[] getInterfaces() throws PublisherClientException {
		Tree answer = getCommandReturn(new LeafNode(":interfaces"));
		try {
			return answer.getAs(Type[].class, classLoader);
		} catch (DeserializableException e) {
			throw new PublisherClientException("cannot deserialize answer", e);
		}
	}
	@Override
	public byte[] getJarData() throws PublisherClientException {
		Tree answer = getCommandReturn(new LeafNode(":jar-data"));
		try {
			return answer.getAs(byte[].class, classLoader);
		} catch (DeserializableException e) {
			throw new PublisherClientException("cannot deserialize answer", e);
		}
	}
	@Override
	public byte[] getJarData(String resourceName) throws PublisherClientException {
		Tree answer = getCommandReturn(new InnerNode(new LeafNode(":jar-data"), Tree.fromObject(resourceName)));
		try {
			return answer.getAs(byte[].class, classLoader);
		} catch (DeserializableException e) {
			throw new PublisherClientException("cannot deserialize answer", e);
		}
	}
	/**
	 * The unchecked cast relies on getAs building a List of MethodDescriptor from the
	 * parameterized type.
	 */
	@Override
	public List<MethodDescriptor> getMethods() throws PublisherClientException {
		Tree answer = getCommandReturn(new LeafNode(":methods"));
		try {
			return (List<MethodDescriptor>) answer.getAs(new GParameterized(List.class, GClass.fromClass(MethodDescriptor.class)), classLoader);
		} catch (DeserializableException e) {
			throw new PublisherClientException("cannot deserialize answer", e);
		}
	}
	@Override
	public ClassDescriptor getClassDescriptor() throws PublisherClientException {
		Tree answer = getCommandReturn(new LeafNode(":descriptor"));
		try {
			return answer.getAs(ClassDescriptor.class, classLoader);
		} catch (DeserializableException e) {
			throw new PublisherClientException("cannot deserialize answer", e);
		}
	}
	@Override
	public List<FieldDescriptor> getFields() throws PublisherClientException {
		Tree answer = getCommandReturn(new LeafNode(":fields"));
		try {
			return (List<FieldDescriptor>) answer.getAs(new GParameterized(List.class, GClass.fromClass(FieldDescriptor.class)), classLoader);
		} catch (DeserializableException e) {
			throw new PublisherClientException("cannot deserialize answer", e);
		}
	}
	@Override
	public String getHost() {
		return host;
	}
	@Override
	public int getPort() {
		return port;
	}
	@Override
	public ClassLoader getClassLoader() {
		return this.classLoader;
	}
	/**
	 * Only affects deserialization that happens after the call.
	 */
	@Override
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
	

} /* END OF CLASS NetworkPublisherClient */
