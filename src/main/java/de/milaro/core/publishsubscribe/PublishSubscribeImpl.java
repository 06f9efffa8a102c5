/*
 * Connects to a local publish/subscribe server over a TCP socket on PUBSUB_PORT and exchanges
 * S-expression encoded Message trees with it, asking HostManager to start a server when the first
 * connection attempt fails. A single daemon thread reads incoming messages and dispatches them:
 * events update a cached worldstate and reach the subscribers whose filters match, while state
 * requests and answers read or fill that cache. Events from locally registered producers pass
 * through the same processing and are then sent to the server, and their getter values seed the
 * worldstate. Every sender blocks on the shared ready flag until the server's hello has arrived,
 * and after a lost connection the thread reconnects and re-sends every subscription.
 */
package de.milaro.core.publishsubscribe;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.DeviceNotInitializedException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.interfaces.collection.MultiMap;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.PlainEvent;
import de.milaro.core.base.type.collection.HashMultiMap;
import de.milaro.core.base.util.EventHelper;
import de.milaro.core.publishsubscribe.FilterHelper.ExtractResult;
import de.milaro.core.publishsubscribe.FilterManager.FilterEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PublishSubscribeImpl implements PublishSubscribe {
	private static final Logger LOGGER = LogManager.getLogger(PublishSubscribeImpl.class);
	
	/**
	 * Read once at class load from the PubSub.port system property; for example, -DPubSub.port=abc
	 * logs an error and falls back to 21899.
	 */
	final static int PUBSUB_PORT;
	static {
		int p;
		String ps = System.getProperty("PubSub.port", "21899");
		try {
			p = Integer.parseInt(ps);
		} catch (NumberFormatException e) {
			p = 21899;
			LOGGER.error("PubSub.port " + ps + " is not a valid number, defaulting to " + p);
		}
		PUBSUB_PORT = p;
	}

	/**
	 * Constructing the thread consumes the hello message, so ready is already true before start()
	 * sets running and launches it. run() reads messages until the socket closes or a read fails,
	 * then clears ready, reconnects, waits for a new hello and replays all subscriptions.
	 */
	private class PublishSubscribeThread extends Thread {

		public PublishSubscribeThread() throws PublishSubscribeException {
			super(PublishSubscribeThread.class.getName());
			// Daemon, so this reader never keeps the JVM alive by itself.
			setDaemon(true);

			readHello();
		}
		
		/**
		 * Expects the first tree from the server to be an inner node whose subtree at index 1 is a
		 * host string. That string is resolved into remoteBindAddress, which setUpServer later
		 * passes to HostManager. Parse, I/O and deserialization errors are all rethrown as
		 * PublishSubscribeException, and ready is left unchanged in that case.
		 */
		private void readHello() throws PublishSubscribeException {
			LOGGER.trace("waiting for hello message");
			try {
				Tree h = SExpressionParser
						.parse(input, false);
				if (h.getType() != Tree.Type.INNER) {
					throw new TreeParserException("hello message is not a struct");
				}
				InnerNode hello = (InnerNode) h;
				remoteBindAddress = InetAddress.getByName(hello.getSubTree(1).getAsString());
				LOGGER.trace("received hello, bind address set to "
						+ remoteBindAddress);
			} catch (TreeParserException e) {
				throw new PublishSubscribeException("Error receiving hello message", e);
			} catch (IOException e) {
				throw new PublishSubscribeException("Error receiving hello message", e);
			} catch (DeserializableException e) {
				throw new PublishSubscribeException("Error receiving hello message", e);
			}
			
			// Setting ready under its own monitor and calling notifyAll releases every sendMessage
			// caller blocked in its wait loop.
			synchronized (ready) {
				ready.set(true);
				ready.notifyAll();
			}
		}

		public void run() {
			while (running) {

				// Parse and I/O errors break out of this loop and lead to reconnection, whereas a
				// message that fails to deserialize is only logged and skipped.
				while (!clientSocket.isClosed()) {
					Tree expr = null;
					try {
						expr = SExpressionParser.parse(input, false);
					} catch (TreeParserException e) {
						// An unexpected end of stream is not logged, and no read error at all is
						// logged once running is false.
						if (running && !e.unexpectedEndOfStreamOccurred())
							LOGGER.error("Can't parse input from server", e);
						break;
					} catch (IOException e) {
						if (running)
							LOGGER.error("Can't read input from server", e);
						break;
					}

					if (expr == null) {
						continue;
					}

					Message m;
					try {
						m = expr.getAs(Message.class);
					} catch (DeserializableException e) {
						LOGGER.error("Can't deserialize message: " + expr, e);
						continue;
					}

					// process incoming messages
					parseMessage(m);
				}
				
				// Clearing ready makes new senders wait for the hello of the next connection
				// instead of writing to the closed stream.
				synchronized (ready) {
					ready.set(false);
				}

				// If running has been cleared, the thread exits here without reconnecting.
				if (!running) return;
				LOGGER.info("Setting up new server");
				try {
					clientSocket.close();
				} catch (IOException e) {
				}
				try {
					setUpServer();
					readHello();
				} catch (PublishSubscribeException e) {
					LOGGER.error("Could not set up new Server", e);
					running = false;
					// Wakes the senders waiting for a hello that won't come.
					synchronized (ready) {
						ready.notifyAll();
					}
					return;
				}

				// Replays every live subscription under its original ID, so the new server reports
				// the same IDs that inputFilters still holds. A failed send clears running, and
				// the outer loop then ends after this pass.
				for (FilterEntry<?, Class<? extends Event>> e : inputFilters.getAllEntries()) {
					if (!sendSubscribeMessage(e.getFilter(), e.getClazz(), e.getID())) {
						LOGGER.fatal("New socket was unable to send - give up");
						running = false;
					}
				}
				// Worldstate sub-filters are re-sent as Event subscriptions under their negative
				// IDs.
				synchronized (worldstateFilter) {
					for (Entry<Filter, Integer> e : worldstateFilter.entrySet()) {
						if (!sendSubscribeMessage(e.getKey(), Event.class.getName(), e.getValue())) {
							LOGGER.fatal("New socket was unable to send - give up");
							running = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Singleton
	 */
	private static PublishSubscribeImpl instance;
	private static final Object instanceMonitor = new Object();
	
	/**
	 * Creates the instance lazily under instanceMonitor. Construction connects and reads the
	 * hello, so a failure throws and leaves instance null, and a later call tries again.
	 */
	public static PublishSubscribeImpl getInstance() throws PublishSubscribeException {
		synchronized (instanceMonitor) {
			if (instance == null) {
				instance = new PublishSubscribeImpl();
			}

			return instance;
		}
	}

	/**
	 * Volatile because both the reader thread and the sending threads read it. start() sets it to
	 * true only after a hello has been read.
	 */
	private volatile boolean running = false;
	/**
	 * True between a received hello and the loss of that connection. Its monitor is also what
	 * sendMessage waits on and readHello notifies.
	 */
	private AtomicBoolean ready = new AtomicBoolean(false);
	private InetAddress remoteBindAddress = null;
	
	
	private Socket clientSocket;
	private BufferedInputStream input;
	private BufferedOutputStream output;
	
	/**
	 * Maps each producer to its forwarding observer. This map's monitor also guards producerIDs.
	 */
	private final HashMap<Observable<?>, Observer<?>> observerMap = new HashMap<Observable<?>, Observer<?>>();
	private final HashMap<Observable<?>, String> producerIDs = new HashMap<Observable<?>, String>();
	/**
	 * Subscription entries keyed by ID, each holding a pair of typed and plain consumers and the
	 * event class the typed consumer expects.
	 */
	private final FilterManager<Pair<Observer, Observer<PlainEvent>>, Class<? extends Event>> inputFilters;
	
	/**
	 * Maps each worldstate sub-filter taken from the subscriptions to a negative ID. Since
	 * decrementAndGet starts from -1, the first sub-filter gets -2 and the next -3.
	 */
	private final HashMap<Filter, Integer> worldstateFilter = new HashMap<Filter, Integer>();
	private final AtomicInteger lastWorldstateFilterID = new AtomicInteger(-1);
	/**
	 * Maps a device ID to its key-to-value map. A key mapped to null is tracked, but its value is
	 * not yet known; events and state answers update only keys that are already present.
	 */
	private final HashMap<String, Map<String, Tree>> worldstate = new HashMap<String, Map<String, Tree>>();

	private PublishSubscribeImpl() throws PublishSubscribeException {
		inputFilters = new FilterManager<Pair<Observer, Observer<PlainEvent>>, Class<? extends Event>>();
		
		start();
	}

	/**
	 * Does nothing while already running. If the hello cannot be read, the new socket is closed
	 * and the exception propagates with running still false.
	 */
	public void start() throws PublishSubscribeException {
		if (running) {
			return;
		}
		
		setUpServer();

		PublishSubscribeThread t;
		try {
			t = new PublishSubscribeThread();
		} catch (PublishSubscribeException e) {
			try {
				clientSocket.close();
			} catch (IOException e1) {
			}
			throw e;
		}
		running = true;
		t.start();
	}

	/**
	 * Tries to connect; if that fails, asks HostManager to initialise a server, waits 250 ms
	 * whatever the outcome, and tries exactly once more. A second failure throws with the
	 * HostManager exception, if any, as the cause. On the first start remoteBindAddress is still
	 * null.
	 */
	private void setUpServer() throws PublishSubscribeException {
		try {
			createSocket();

			if (clientSocket == null) {
				Exception serverException = null;
				try {
					HostManager manager = HostManager.getInstance(remoteBindAddress);
					manager.init();
				} catch (Exception e) {
					serverException = e;
				} finally {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
					createSocket();
					if (clientSocket == null) {
						throw new PublishSubscribeException(
								"Unable to connect to local server", serverException);
					}

				}
			}
		} catch (PublishSubscribeException e) {
			running = false;
			throw e;
		}
	}

	private void createSocket() {
		try {
			// A null host string makes Socket connect to the loopback address.
			clientSocket = new Socket((String)null, PUBSUB_PORT);
			
			input = new BufferedInputStream(clientSocket.getInputStream());
			output = new BufferedOutputStream(clientSocket.getOutputStream());

		} catch (UnknownHostException e) {
			LOGGER.error("", e);
		} catch (IOException e) {
			// All three fields are nulled so that the null check in setUpServer sees the failure.
			clientSocket = null;
			input = null;
			output = null;
		}
	}

	private void parseMessage(Message message) {
		LOGGER.trace("parsing message: " + message);
		switch (message.getType()) {
		case EVENT:
			processEvent(message);
			break;
		case SUBSCRIBE:
		case UNSUBSCRIBE:
			LOGGER.warn("remote un/subscribe not supported");
			break;
		// Copies only keys the worldstate already tracks for that device, so an answer never adds
		// devices or keys.
		case STATE_ANSWER:
			synchronized (worldstate) {
				Map<String, Tree> state = worldstate.get(message.getDeviceID());
				if (state == null) {
					return;
				}
				
				Map<String, Tree> ws = message.getState();
				for (Entry<String, Tree> e : ws.entrySet()) {
					String key = e.getKey();
					if (!state.containsKey(key)) {
						continue;
					}
					
					state.put(key, e.getValue());
				}
			}
			break;
		// Answers only for device IDs of locally registered producers. Requested keys that are
		// absent or still null are left out, and the reply is addressed to the request's
		// destination IP.
		case STATE_REQUEST:
		{
			String id = message.getDeviceID();
			boolean known;
			synchronized (observerMap) {
				// producerIDs is guarded by observerMap's monitor, not by its own.
				known = producerIDs.containsValue(id);
			}
			if (!known) {
				return;
			}
			
			Map<String, Tree> stateAnswer = new HashMap<String, Tree>();
			synchronized (worldstate) {
				Map<String, Tree> state = worldstate.get(id);
				if (state == null) {
					return;
				}
				
				for (String key : message.getKeys()) {
					Tree value = state.get(key);
					if (value == null) {
						continue;
					}
					
					stateAnswer.put(key, value);
				}
			}
			
			Message m = Message.createStateAnswer(id, stateAnswer, message.getDestIP());
			sendMessage(m);
		}
		default:
			break;
		}
	}
	
	/**
	 * Handles events from the server as well as events from local producers. When the event data
	 * has a :sender string, each data key that the sender's worldstate entry already tracks is
	 * overwritten. If the message is marked for delivery, every subscription whose filter matches,
	 * evaluated against the worldstate, then receives the event. All of this, including observer
	 * callbacks, runs while holding the worldstate lock.
	 */
	private void processEvent(Message message) {
		//update worldstate
		synchronized (worldstate) {
			PlainEvent event = message.getEvent();
			Map<String, Tree> eventData = event.getEventData();

			Tree sender = eventData.get(":sender");
			if (sender != null) {
				try {
					String id = sender.getAsString();

					Map<String, Tree> state = worldstate.get(id);
					if (state != null) {
						for (String key : eventData.keySet()) {
							if (state.containsKey(key)) {
								LOGGER.trace("Updating key "
										+ key + " of device " + id
										+ " in the worldstate");
								state.put(key, eventData.get(key));
							}
						}
					}
				} catch (DeserializableException e) {
					LOGGER.error(sender + " is not a string", e);
				}
			}

			// Messages created with deliver set to false, such as the snapshot sent by
			// initWorldstate, only update the worldstate.
			if (!message.getDeliver()) {
				return;
			}

			//forward event
			for (LinkedList<FilterEntry<Pair<Observer, Observer<PlainEvent>>, Class<? extends Event>>> l : inputFilters.getForEvent(
					event, worldstate).values()) {
				for (FilterEntry<Pair<Observer, Observer<PlainEvent>>, Class<? extends Event>> entry : l) {
					Pair<Observer, Observer<PlainEvent>> pair = entry.getClient();
					if (pair.getFirst() != null) {
						Event e = EventHelper.plain2event(event, entry.getInfo());
						try {
							pair.getFirst().notify(null, e, entry.getFilter());
						} catch (Throwable e1) {
							LOGGER.error("Exception occured in notify method", e1);
						}
					}
					if (pair.getSecond() != null) {
						try {
							pair.getSecond().notify(null, event, entry.getFilter());
						} catch (Throwable e1) {
							LOGGER.error("Exception occured in notify method", e1);
						}
					}
				}
			}
		}
	}

	/**
	 * Serializes the message first, then waits for ready. Returns false if running is false while
	 * not ready, or if the write fails. During a reconnect a caller blocks until readHello sets
	 * ready, or until the thread gives up, clears running and notifies.
	 */
	private boolean sendMessage(Message message) {
		Tree e = Tree.fromObject(message);

		LOGGER.trace("Sending message to local server: " + message);

		// Blocks until a hello has been received, or fails once the thread has given up
		// reconnecting. An interrupt is logged and the wait continues.
		synchronized (ready) {
			while (!ready.get()) {
				if (!running)
					return false;
				try {
					ready.wait();
				} catch (InterruptedException e1) {
					LOGGER.error("", e1);
				}
			}
		}
		
		byte[] b = SExpressionWriter
				.writeSExpression(e);

		try {
			output.write(b);
			output.flush();

			return true;
		} catch (IOException ex) {
			LOGGER.error("Could not send message", ex);
			return false;
		}
	}

	/**
	 * Registers each producer only once; a repeated call with the same producer is ignored, even
	 * if the id differs. The forwarding observer turns every event into a PlainEvent tagged with
	 * the id, runs processEvent so local subscribers and the worldstate see it, and then sends it
	 * to the server. prepareWorldstate runs before the observer is attached, so events fired early
	 * already find their getter keys; initWorldstate then reads the getters.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends Event> void addObservable(
			Observable<T> producer, final String id)
			throws PublishSubscribeException {

		synchronized (observerMap) {
			if (observerMap.containsKey(producer)) {
				return;
			}

			LOGGER.debug("Adding Observable " + id + ": " + producer);

			producerIDs.put(producer, id);

			Observer<T> o = new Observer<T>() {

				@Override
				public void notify(Observable<? extends T> sender, T event,
						Filter filter) {
					
					PlainEvent e = EventHelper.event2plain(event, id);
					Message m = Message.createEvent(e);
					
					processEvent(m);

					sendMessage(m);
				}

			};

			prepareWorldstate(id, producer);
			producer.addObserver(o);
			initWorldstate(id, producer);
			observerMap.put(producer, o);
		}
	}
	
	/**
	 * Ensures the device has an entry and sets each getter name of the producer's class to null,
	 * which also discards any value already cached under that key.
	 */
	private void prepareWorldstate(String id, Observable<?> producer) {
		synchronized (worldstate) {
			Map<String, Tree> state = worldstate
					.get(id);
			if (state == null) {
				state = new HashMap<String, Tree>();
				worldstate.put(id, state);
			}

			ClassDescriptor descr = ClassDescriptorCache
					.getClassDescriptor(producer.getClass());
			for (MethodDescriptor m : descr.getGetterMethodDescriptors()) {
				String key = m.getGetterName();
				state.put(key, null);
			}
		}
	}
	/**
	 * Invokes each getter and stores its result as a Tree. A getter that fails is skipped and
	 * keeps its previous value; a DeviceNotInitializedException cause is skipped without logging.
	 * The whole state map is then sent as a non-delivered Event, while the worldstate lock is
	 * still held, so a wait for ready also holds that lock.
	 */
	private void initWorldstate(String id, Observable<?> producer) {
		synchronized (worldstate) {
			Map<String, Tree> state = worldstate
					.get(id);
			if (state == null) {
				state = new HashMap<String, Tree>();
				worldstate.put(id, state);
			}

			ClassDescriptor descr = ClassDescriptorCache
					.getClassDescriptor(producer.getClass());
			for (MethodDescriptor m : descr.getGetterMethodDescriptors()) {
				String key = m.getGetterName();
				Object result;
				try {
					result = m.invoke(producer);
				} catch (IllegalArgumentException e) {
					LOGGER.error(	"Could not init worldstate: invoking getter method "
											+ m + " failed", e);
					continue;
				} catch (IllegalAccessException e) {
					LOGGER.error(	"Could not init worldstate: invoking getter method "
											+ m + " failed", e);
					continue;
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof DeviceNotInitializedException) {
						continue;
					}
					LOGGER.error(	"Could not init worldstate: invoking getter method "
											+ m
											+ " has thrown exception",
									e.getCause());
					continue;
				}

				Tree value = Tree.fromObject(result, false);
				state.put(key, value);
			}

			HashSet<String> classes = new HashSet<String>();
			classes.add(Event.class.getName());

			PlainEvent event = new PlainEvent(Event.class.getName(),
					classes, state, null);

			Message m = Message.createEvent(event, false);
			sendMessage(m);
		}
	}

	/**
	 * Removes the producer from both maps and detaches its observer; an unknown producer returns
	 * quietly. Its worldstate entries stay until rebuildWorldstateFilter drops keys nothing uses.
	 */
	@Override
	public <T extends Event> void removeObservable(
			Observable<T> producer) throws PublishSubscribeException {
		LOGGER.debug("removing observable " + producer);

		synchronized (observerMap) {
			@SuppressWarnings("unchecked")
			Observer<T> o = (Observer<T>) observerMap.remove(producer);
			producerIDs.remove(producer);
			if (o == null) {
				return;
			}

			producer.removeObserver(o);
		}
	}

	@Override
	public <T extends Event> Integer subscribe(Class<T> clazz, Filter filter,
			Observer<? super T> consumer) throws PublishSubscribeException {
		return subscribe(clazz, filter, consumer, null);
	}

	/**
	 * Returns null when both consumers are null, and rejects abstract classes that are not
	 * interfaces. After registering the subscription and sending its ID, each worldstate
	 * sub-filter not seen before gets a new negative ID and is subscribed as Event. Its device/key
	 * pair is tracked with a null value, and a state request goes out for each newly added key.
	 * For example, new keys A.x and B.y produce sub-filters -2 and -3 and one state request each
	 * for A [x] and B [y].
	 */
	@Override
	public <T extends Event> Integer subscribe(Class<T> clazz, Filter filter,
			Observer<? super T> consumer, Observer<PlainEvent> plainConsumer)
			throws PublishSubscribeException {
		if (consumer == null && plainConsumer == null) {
			return null;
		}
		if (Modifier.isAbstract(clazz.getModifiers()) && !Modifier.isInterface(clazz.getModifiers())) {
			throw new PublishSubscribeException(
					"Can't subscribe for abstract classes");
		}

		Pair<Observer, Observer<PlainEvent>> pair = new Pair<Observer, Observer<PlainEvent>>(
				consumer, plainConsumer);
		Integer id = inputFilters.addFilter(clazz.getName(), filter, pair,
				clazz);

		LOGGER.debug("new subscription, class = " + clazz + ", filter = "
				+ filter + ", consumer = " + consumer + ", plainConsumer = "
				+ plainConsumer + ", id = " + id);

		sendSubscribeMessage(filter, clazz.getName(), id);

		// Groups newly tracked keys by device so that each device gets one state request.
		MultiMap<String, String> requestedKeys = new HashMultiMap<String, String>();

		synchronized (worldstateFilter) {
			ExtractResult result = FilterHelper
					.extractWorldstateFilter(filter);
			for (Entry<Filter, Pair<String, String>> entry : result.worldstateFilter
					.entrySet()) {
				Filter f = entry.getKey();
				if (worldstateFilter.containsKey(f)) {
					continue;
				}

				Integer ID = Integer.valueOf(lastWorldstateFilterID
						.decrementAndGet());
				worldstateFilter.put(f, ID);

				String deviceID = entry.getValue().getFirst();
				String key = entry.getValue().getSecond();
				synchronized (worldstate) {
					Map<String, Tree> ed = worldstate.get(deviceID);
					if (ed == null) {
						LOGGER.trace("Adding device " + deviceID
								+ " to the worldstate");
						ed = new HashMap<String, Tree>();
						worldstate.put(deviceID, ed);
					}

					// Only a key the worldstate did not track yet is requested; a key that is
					// already tracked keeps its cached value.
					if (!ed.containsKey(key)) {
						LOGGER.trace("Adding key " + key + " of device "
								+ deviceID + " to the worldstate");
						ed.put(key, null);

						requestedKeys.add(deviceID, key);
					}
				}

				sendSubscribeMessage(f, Event.class.getName(), ID);
			}

			for (Entry<String, List<String>> e : requestedKeys.entrySet()) {

				sendMessage(Message.createStateRequest(e.getKey(),
						e.getValue(), null));
			}
		}

		return id;
	}

	private boolean sendSubscribeMessage(Filter filter, String clazz,
			Integer id) {
		Message m = Message.createSubscribe(filter, clazz, id);
		return sendMessage(m);
	}

	/**
	 * Collects the worldstate sub-filters that the remaining subscriptions still use. Unused ones
	 * are removed and their IDs returned so they can be unsubscribed. Worldstate keys that no
	 * remaining filter refers to are dropped, except getter keys of registered observables, and
	 * devices left with no keys are removed.
	 */
	private LinkedList<Integer> rebuildWorldstateFilter() {
		LOGGER.trace("rebuilding worldstateFilter");

		LinkedList<Integer> result = new LinkedList<Integer>();
		HashMap<Filter, Pair<String, String>> filters = new HashMap<Filter, Pair<String, String>>();

		// Union of the sub-filters of all remaining subscriptions; equal filters collapse into one
		// map entry.
		for (FilterEntry<?, Class<? extends Event>> filterEntry : inputFilters
				.getAllEntries()) {
			HashMap<Filter, Pair<String, String>> fs = FilterHelper
					.extractWorldstateFilter(
							filterEntry.getFilter()).worldstateFilter;

			filters.putAll(fs);
		}

		synchronized (worldstateFilter) {
			Iterator<Entry<Filter, Integer>> it = worldstateFilter
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<Filter, Integer> wsfEntry = it.next();

				Filter f = wsfEntry.getKey();
				if (filters.containsKey(f)) {
					continue;
				}

				result.add(wsfEntry.getValue());
				it.remove();
			}
		}

		// Pairs of producer id and getter name, kept even when no filter refers to them.
		LinkedList<Pair<String, String>> localKeys = new LinkedList<Pair<String, String>>();
		synchronized (observerMap) {
			for (Entry<Observable<?>, String> p : producerIDs.entrySet()) {
				for (MethodDescriptor m : ClassDescriptorCache.getClassDescriptor(
						p.getKey().getClass()).getGetterMethodDescriptors()) {
					localKeys.add(new Pair<String, String>(p.getValue(), m.getGetterName()));
				}
			}
		}

		synchronized (worldstate) {
			Collection<Pair<String, String>> values = filters.values();
			Iterator<Entry<String, Map<String, Tree>>> it = worldstate
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Map<String, Tree>> entry = it.next();

				String id = entry.getKey();
				Map<String, Tree> state = entry.getValue();
				Iterator<String> itState = state.keySet().iterator();
				while (itState.hasNext()) {
					String key = itState.next();

					Pair<String, String> pair = new Pair<String, String>(id,
							key);
					// A key survives only if some remaining sub-filter or some local getter names
					// the same device and key.
					if (values.contains(pair) || localKeys.contains(pair)) {
						continue;
					}

					LOGGER.trace("removing key " + key + " of device " + id
							+ " from the worldstate");
					itState.remove();
				}
				
				// Removing the key set's last entry removes the device as well.
				if (state.isEmpty()) {
					LOGGER.trace("remove device " + id
							+ " from the worldstate");
					it.remove();
				}
			}
		}

		return result;
	}

	/**
	 * A null or unknown ID returns without sending anything. The rebuild runs only when the
	 * removed filter used worldstate sub-filters, and the freed negative IDs go out in the same
	 * message. For example, removing 5, whose sub-filter -2 no other subscription uses, sends [5,
	 * -2].
	 */
	@Override
	public void unsubscribe(Integer id) {
		if (id == null) {
			return;
		}

		LOGGER.debug("Unsubscription of id " + id);

		FilterEntry<?, Class<? extends Event>> entry = inputFilters
				.removeFilter(id);
		if (entry == null) {
			LOGGER.warn("unsubscribe: id " + id + " not found");
			return;
		}
		
		LinkedList<Integer> ids = new LinkedList<Integer>();
		ids.add(id);

		ExtractResult result = FilterHelper
				.extractWorldstateFilter(entry.getFilter());
		if (!result.worldstateFilter.isEmpty()) {
			ids.addAll(rebuildWorldstateFilter());
		}

		Message m = Message.createUnsubscribe(ids);
		sendMessage(m);
	}

	/**
	 * The WorldstateMap is constructed while holding the worldstate lock, so no update runs during
	 * its construction.
	 */
	@Override
	public PublishSubscribe.WorldstateMap getWorldState() {
		PublishSubscribe.WorldstateMap map;

		synchronized (worldstate) {
			map = new WorldstateMap(worldstate);
		}

		return map;
	}
}
