package de.milaro.core.tuplespace;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.FieldDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClient;
import de.milaro.core.pojop.PublisherClientProxy;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements {@link PublisherClient} to access model nodes that are
 * published in a tuplespace
 * 
 */
public class TuplespacePublisherClient extends AbstractObservable<PublisherClient.PublisherEvent> implements PublisherClient {
	private static final Logger LOGGER = LogManager.getLogger(TuplespacePublisherClient.class);
	
	/**
	 * With Long.MAX_VALUE as the lease, stored data does not expire by default.
	 */
	private static final long DEFAULT_LEASE_TIME = Long.MAX_VALUE;
	private static final long DEFAULT_TIMEOUT = 10000;
	
	/**
	 * All listener threads of this class share one group.
	 */
	private static final ThreadGroup THREAD_GROUP = new ThreadGroup(TuplespacePublisherClient.class.getName());
	
	private Tuplespace space;
	
	private String ID;
	private Tree IDTree;
	
	private long timeout;
	
	private long leaseTime;
	
	private String host;
	private int port;
	
	private boolean keepListening = true;
	private boolean connected = false;
	
	private ClassLoader classLoader;
	
	private TuplespaceCommandQueue commandQueue;
	
	private TuplespaceSynchronizedMap devicePropertyMap;
	private TuplespaceSynchronizedMap propertyMap;
	
	private TuplespaceEventQueue eventQueue;
	
	private final Thread eventListenThread;
	
	/**
	 * Construct with given {@link Tuplespace} implementation
	 * 
	 * @param space
	 *            tuplespace to use
	 * @param ID
	 *            mode node ID
	 */
	public TuplespacePublisherClient(Tuplespace space, String ID) {
		this(space, ID, TuplespacePublisherClient.class.getClassLoader(), DEFAULT_TIMEOUT, DEFAULT_LEASE_TIME);
	}
	
	/**
	 * Construct with given {@link Tuplespace} implementation
	 * 
	 * @param space
	 *            tuplespace to use
	 * @param ID
	 *            mode node ID
	 * @param classLoader
	 *            classloader to use for deserialization
	 * @param timeout
	 *            timeout used for general invokation
	 * @param leaseTime
	 *            lease time for data stored in tuplespace
	 */
	public TuplespacePublisherClient(Tuplespace space, String ID, ClassLoader classLoader, long timeout, long leaseTime) {
		this.space = space;
		this.host = null;
		this.port = -1;
		
		this.ID = ID;
		this.IDTree = Tree.fromObject(this.ID);
		
		this.timeout = timeout;
		this.leaseTime = leaseTime;
		
		this.classLoader = classLoader;
		
		// Starts before any queue exists. The thread just waits, because eventObserver is
		// registered only by startObservation.
		eventListenThread = new Thread(THREAD_GROUP, new TuplespacePublisherClientEventListener(this));
		
		// In this constructor host is null and port is -1, so the name always ends in "null:-1".
		this.eventListenThread.setName("TuplespacePublisherClient eventListenThread " + host + ":" + port);
		this.eventListenThread.setDaemon(true);
		this.eventListenThread.start();
	}
	
	/**
	 * Construct with given tuplespace host and port.
	 * 
	 * @param host
	 *            host running the tuplespace server
	 * @param port
	 *            port of the tuplespace service
	 * @param ID
	 *            model node id
	 * @throws PublisherClientException
	 *             may be thrown if the connection attempt fails
	 */
	public TuplespacePublisherClient(String host, int port, String ID) throws PublisherClientException {
		this(host, port, ID, TuplespacePublisherClient.class.getClassLoader(), DEFAULT_TIMEOUT, DEFAULT_LEASE_TIME);
	}
	
	/**
	 * Construct with given tuplespace host and port.
	 * 
	 * @param host
	 *            host running the tuplespace server
	 * @param port
	 *            port of the tuplespace service
	 * @param ID
	 *            model node id
	 * @param classLoader
	 *            classloader to use for deserialization
	 * @param timeout
	 *            timeout used for general invokation
	 * @param leaseTime
	 *            lease time for data stored in tuplespace
	 * @throws PublisherClientException
	 *             may be thrown if the connection attempt fails
	 */
	public TuplespacePublisherClient(String host, int port, String ID, ClassLoader classLoader, long timeout, long leaseTime) throws PublisherClientException {
		this.host = host;
		this.port = port;
		this.space = null;
		
		this.ID = ID;
		this.IDTree = Tree.fromObject(this.ID);
		
		this.timeout = timeout;
		this.leaseTime = leaseTime;
		
		this.classLoader = classLoader;
		
		eventListenThread = new Thread(THREAD_GROUP, new TuplespacePublisherClientEventListener(this));
		
		this.eventListenThread.setDaemon(true);
		this.eventListenThread.start();
		
		reconnect();
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	public void reconnect() throws PublisherClientException {
		// Only clients built from host and port own a network proxy. A client given a space keeps
		// that space and only rebuilds its data structures.
		if (host != null && port != -1) {
			// Releases the previous proxy before a new one replaces it.
			disconnect();
			
			try {
				space = PublisherClientProxy.createProxy(classLoader, Tuplespace.class, new NetworkPublisherClient(host, port));
				
			}
			catch (PublisherClientException e) {
				throw new PublisherClientException("PublisherClientException while reconnecting", e);
			}
		} else {
			LOGGER.debug("fake reconnect: no host and port given in constructor");
		}

		// Runs on every reconnect, including the fake one, so the queues and maps always wrap the
		// current space. An observation already started moves on to the new event queue.
		try {
			commandQueue = new TuplespaceCommandQueue(space, "command", IDTree, timeout, leaseTime);
			devicePropertyMap = new TuplespaceSynchronizedMap(space, "device-property", IDTree, timeout, leaseTime);
			propertyMap = new TuplespaceSynchronizedMap(space, "property", IDTree, timeout, leaseTime);
			TuplespaceEventQueue newEventQueue = new TuplespaceEventQueue(space, "event", IDTree, timeout, leaseTime);
			newEventQueue.initEventQueueReader(timeout);
			if (eventQueue != null && eventQueue.hasObservers()) {
				eventQueue.removeObserver(eventObserver);
				newEventQueue.addObserver(eventObserver);
			}
			eventQueue = newEventQueue;
		}
		catch (TuplespaceException e) {
			throw new PublisherClientException("TuplespaceException while setting up Tuplespace data structures", e);
		}
		catch (TimeoutException e) {
			throw new PublisherClientException("TimeoutException while setting up Tuplespace data structures", e);
		}

		// Set only after every structure is built. If any step throws, connected stays false and
		// the next call retries reconnect.
		connected = true;
	}
	
	public void disconnect() {
		// Cleared first so later calls reconnect even if releasing the proxy fails.
		connected = false;

		if (host != null && port != -1) {
			
			if (space != null) {
				PublisherClientProxy.deleteProxy(space);
				
				space = null;
			}
		} else {
			LOGGER.debug("fake disconnect: no host and port given in constructor");
		}

	}
	
	public void close() {
		try {
			// A failure to unregister is ignored so that the thread still stops and the proxy is
			// still released.
			stopObservation();
		}
		catch (PublisherClientException e) {
			// ignore
		}
		// Must stay before the interrupt so the listener treats the interrupt as a shutdown and
		// leaves its loop.
		keepListening = false;
		eventListenThread.interrupt();

		this.disconnect();
	}
	
	public Tree callMethod(Tree methodexp) throws PublisherClientException {
		// Long.MAX_VALUE makes the wait for the result effectively unbounded.
		return callMethod(methodexp, Long.MAX_VALUE);
	}
	
	public Tree callMethod(Tree methodexp, long timeout) throws PublisherClientException {
		if (!connected)
			reconnect();
		
		try {
			long resultId = commandQueue.push(new Tree[] { methodexp });
			
			Tree result = commandQueue.takeResult(resultId, timeout);
			
			// A result of the form (:error ...) is turned into an exception. A
			// PublisherClientException is rethrown as is; anything else is wrapped.
			if (result.getType() == Tree.Type.INNER &&
				((InnerNode)result).getNumberOfSubTrees() > 0 &&
				((InnerNode)result).getSubTree(0).getType() == Tree.Type.LEAF && ((LeafNode)((InnerNode)result).getSubTree(0)).equalsUTF8String(":error")) {
				
				Throwable t = PublisherClientException.generateException(result, classLoader);
				
				if (t instanceof PublisherClientException)
					throw (PublisherClientException)t;
				throw new PublisherClientException("tuplespace returned exception", t);
			}
			
			// The leaf ":void" stands for no return value and maps to null.
			if (result.getType() == Tree.Type.LEAF && ((LeafNode)result).equalsUTF8String(":void"))
				return null;
			return result;
		}
		catch (TuplespaceException e) {
			throw new PublisherClientException("TuplespaceException while calling method " + methodexp, e);
		}
		catch (TimeoutException e) {
			throw new PublisherClientException("TimeoutException while calling method " + methodexp, e);
		}
	}
	
	public Type getDeviceType() throws PublisherClientException {
		if (!connected)
			reconnect();
		
		try {
			// The template is (:device ? ID). Position 1 of the matched tuple holds the device
			// type.
			Tree exp = space.readIfExists(new InnerNode(new LeafNode(":device"), new LeafNode("?"), IDTree));
			if (exp == null)
				throw new PublisherClientException("device type tuple missing");
			return ((InnerNode)exp).getSubTree(1).getAs(Type.class, classLoader); 
		}
		catch (TuplespaceException e) {
			throw new PublisherClientException("error while determining device type name:", e);
		}
		catch (DeserializableException e) {
			throw new PublisherClientException("error while deserializing device type", e);
		}
	}
	
	private void processEvents() {
		try {
			Tree eventExpression = eventQueue.readNextEvent();
			// Drains every pending event, stopping when readNextEvent returns null. Errors are
			// only logged, because this runs on the listener thread with no caller to receive
			// them.
			while (eventExpression != null) {
			
				fireEvent(new PublisherEvent(eventExpression, null, null));
			
				eventExpression = eventQueue.readNextEvent();
			}
		}
		catch (TuplespaceException e) {
			LOGGER.error("TuplespaceQueue error while reading next event", e);
		}
		catch (TimeoutException e) {
			LOGGER.error("TuplespaceQueue error while reading next event", e);
		}
	}
	
	/**
	 * One permit per notification, so a notification that comes while the listener is busy still
	 * wakes it afterwards.
	 */
	private final Semaphore eventNotify = new Semaphore(0);
	
	private final Observer<TuplespaceEvent> eventObserver = new Observer<TuplespaceEvent>() {
		public void notify(Observable<? extends TuplespaceEvent> sender, TuplespaceEvent event, Filter filter) {
			// Only wakes the listener thread; events are read there, never on the notifying
			// thread.
			eventNotify.release();
		}
	};

	public Tree startObservation() throws PublisherClientException {
		// eventQueue is created only by reconnect, so this connects first like the other calls.
		if (!connected)
			reconnect();
		
		eventQueue.addObserver(eventObserver);
		
		// Always returns null.
		return null; // tuplespace client has no ID
	}
	
	public Tree startObservation(Filter filter) throws PublisherClientException {
		if (filter != null && !Filter.EMPTY.equals(filter))
			LOGGER.warn("ignoring filter due to lack of TuplespacePublisher capabilities");
		return startObservation();
	}
	
	public Tree startObservation(Filter filter, Tree ID) throws PublisherClientException {
		if ((filter != null && !Filter.EMPTY.equals(filter)) || ID != null)
			LOGGER.warn("ignoring filter and ID due to lack of TuplespacePublisher capabilities");
		
		return startObservation();
	}
	
	public void stopObservation() throws PublisherClientException {
		// Before the first reconnect there is no queue and so no observation to stop.
		if (eventQueue != null)
			eventQueue.removeObserver(eventObserver);
	}

	public void stopObservation(Tree ID) throws IOException, PublisherClientException {
		if (ID != null)
			LOGGER.warn("ignoring ID due to lack of TuplespacePublisher capabilities");
		stopObservation();
	}

	public void stopObservation(Filter filter, Tree ID) throws PublisherClientException {
		if ((filter != null && !Filter.EMPTY.equals(filter)) || ID != null)
			LOGGER.warn("ignoring filter and ID due to lack of TuplespacePublisher capabilities");
		
		stopObservation();
	}
	
	private PropertyMap dumpTSMap(TuplespaceSynchronizedMap tsMap) throws PublisherClientException {
		PropertyMap ret = new PropertyMap(classLoader);
		Map<Tree, Tree> tsPropertyMap;
		try {
			tsPropertyMap = tsMap.copy(timeout);
		}
		catch (TuplespaceException e) {
			throw new PublisherClientException("error while accessing device property map:", e);
		}
		catch (TimeoutException e) {
			throw new PublisherClientException("error while accessing device property map:", e);
		}
		for (Map.Entry<Tree, Tree> e : tsPropertyMap.entrySet()) {
			// Only leaf keys can become property names; other entries are dropped with a warning.
			if (e.getKey().getType() != Tree.Type.LEAF) {
				LOGGER.warn("invalid key in property "+e.getKey() + ": " + e.getValue() + ", ignoring");
				continue;
			}
			ret.put(((LeafNode) e.getKey()).getUTF8Data(), e.getValue());
		}
		
		return ret;
	}
	
	public PropertyMap getDeviceProperties() throws PublisherClientException {
		// Connects before the map is read, since reconnect replaces it.
		if (!connected)
			reconnect();
		return dumpTSMap(devicePropertyMap);
	}
	
	public PropertyMap getProperties() throws PublisherClientException {
		if (!connected)
			reconnect();
		return dumpTSMap(propertyMap);
	}
	
	public Type[] getInterfaces() throws PublisherClientException {
		if (!connected)
			reconnect();
		
		try {
			Type deviceType = getDeviceType();
			// Matches (deviceType implements ?). Position 2 of each match is the interface type.
			ArrayList<Tree> exps = space.scan(new InnerNode(Tree.fromObject(deviceType), new LeafNode("implements"), new LeafNode("?")));
			ArrayList<Type> ret = new ArrayList<Type>();
			for (Tree exp : exps) {
				try {
					ret.add(((InnerNode)exp).getSubTree(2).getAs(Type.class, classLoader));
				}
				catch (DeserializableException e) {
					LOGGER.warn("error while getting device interfaces, ignoring interface " + ((InnerNode)exp).getSubTree(2), e);
				}
			}
			return ret.toArray(new Type[ret.size()]);
		}
		catch (TuplespaceException e) {
			throw new PublisherClientException("error while determining device class interfaces:", e);
		}
	}
	
	public byte[] getJarData() throws PublisherClientException {
		throw new PublisherClientException("TuplespacePublisher is not capable of providing jar data");
	}
	
	public byte[] getJarData(String className) throws PublisherClientException {
		throw new PublisherClientException("TuplespacePublisher is not capable of providing jar data");
	}
	
	public List<MethodDescriptor> getMethods() throws PublisherClientException {
		throw new PublisherClientException("TuplespacePublisher is not capable of providing method descriptors");
	}
	
	public ClassDescriptor getClassDescriptor() throws PublisherClientException {
		throw new PublisherClientException("TuplespacePublisher is not capable of providing the class descriptor");
	}
	
	public List<FieldDescriptor> getFields() throws PublisherClientException {
		throw new PublisherClientException("TuplespacePublisher is not capable of providing field descriptors");
	}
	
	public ClassLoader getClassLoader() {
		return classLoader;
	}
	
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
	
	/**
	 * Reached only because the listener holds a weak reference. It stops the listener and releases
	 * the proxy.
	 */
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	public static class TuplespacePublisherClientEventListener implements Runnable {

		/**
		 * Holds the client only weakly, so the running listener thread does not keep it reachable.
		 * Once the client is collected, the loop in run ends and finalize can call close.
		 */
		private final WeakReference<TuplespacePublisherClient> ref;
		private final Semaphore eventNotify;

		public TuplespacePublisherClientEventListener(TuplespacePublisherClient client) {
			this.ref = new WeakReference<TuplespacePublisherClient>(client);
			// Copies the semaphore so the thread can wait on it without a strong reference to
			// the client.
			eventNotify = client.eventNotify;
		}

		/**
		 * Returns false once the client has been collected or closed, which ends the listener
		 * loop.
		 */
		private boolean iskeepListening() {
			TuplespacePublisherClient tspc = ref.get();
			return tspc != null && tspc.keepListening;
		}

		private void processEvents() {
			TuplespacePublisherClient tspc = ref.get();
			if (tspc != null) {
				tspc.processEvents();
			}
		}

		public void run() {
			while (iskeepListening()) {
				boolean newCommand = false;
				try {
					// Woken by eventObserver's release, and by interrupt from close. The permits
					// left are dropped, because processEvents reads every pending event.
					eventNotify.acquire();
					eventNotify.drainPermits();
					newCommand = true;
				}
				catch (InterruptedException e) {
					// close clears keepListening before it interrupts, so an intended shutdown
					// logs nothing here.
					if (iskeepListening())
						LOGGER.warn("TuplespacePublisherClient eventListenThread interrupted unexspectedly", e);
					// else we were interupted on purpose, just ignore then
				}

				// An interrupt skips processing and goes back to the loop check.
				if (!newCommand)
					continue;

				processEvents();

			}
		}
	}
}
