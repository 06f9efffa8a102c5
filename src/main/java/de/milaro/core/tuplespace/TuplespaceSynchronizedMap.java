package de.milaro.core.tuplespace;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of a {@link Map} backed by a Tuplespace.
 */
public class TuplespaceSynchronizedMap extends TuplespaceContainer implements Map<Tree, Tree>,
		Observable<TuplespaceEvent> {

	/** Default logger */
	private static final Logger LOGGER = LogManager.getLogger(TuplespaceSynchronizedMap.class);

	/** suffix of tree maps' element label */
	private static final String MAP_ELEM_NAME_SUFFIX = "-map-elem";

	/** suffix of tree maps' name label */
	private static final String MAP_NAME_SUFFIX = "-map";

	/** prefix for internal labels used by the tuplespace trees */
	private static final String MAP_NAME_PREFIX = ":";

	/** space backing the synchronized map */
	private final Tuplespace space;

	/** name of the map */
	private final String name;

	/** label of the map */
	private final LeafNode mapName;

	/** label of the map's element tuple */
	private final LeafNode mapElemName;

	/** id tree identifying this map */
	private final Tree id;

	/**
	 * tuple defining map type and id; used to identify map and recognize ownership
	 */
	private final InnerNode mapTuple;

	/** tuple used as write mutex */
	private final InnerNode mapWriteMutexTuple;

	/** template tuple for the map's element tuples */
	private final InnerNode mapElemTuple;

	/** observer used to delegate space events in which this map subscribed to */
	private final Observer<TuplespaceEvent> obs;

	/** filter used to listen to requests notifying write access */
	private final Filter mapWriteMutexFilter;

	/**
	 * registered observers for space events
	 */
	private final List<Pair<Observer<TuplespaceEvent>, Filter>> observers = new ArrayList<>();

	/**
	 * Create a new TupleSpaceSynchronized map with default timeout and lease-time.
	 * 
	 * @param space
	 *            fully initialized Tuplespace where the map will be stored
	 * 
	 * @param name
	 *            name of the map
	 * 
	 * @param id
	 *            tree of an ID object
	 * 
	 * @throws TuplespaceException
	 *             if something went wrong while trying to initialize the given Tuplespace
	 */
	public TuplespaceSynchronizedMap(Tuplespace space, String name, Tree id) throws TuplespaceException {
		// Default timeout 10000L for tuplespace operations; Long.MAX_VALUE as lease time, so
		// created tuples get the longest lease that can be requested.
		this(space, name, id, DEFAULT_TIMEOUT, DEFAULT_LEASETIME);
	}

	/**
	 * Create a new TupleSpaceSynchronized map with default lease-time.
	 * 
	 * @param space
	 *            fully initialized Tuplespace where the map will be stored
	 * 
	 * @param name
	 *            name of the map
	 * 
	 * @param id
	 *            tree of an ID object
	 * @param timeout
	 *            the timeout for operation on the tuplespace
	 * 
	 * @throws TuplespaceException
	 *             if something went wrong while trying to initialize the given Tuplespace
	 */
	public TuplespaceSynchronizedMap(Tuplespace space, String name, Tree id, long timeout) throws TuplespaceException {
		this(space, name, id, timeout, DEFAULT_LEASETIME);
	}

	/**
	 * Create a new TupleSpaceSynchronized map with the given timeout and lease-time.
	 * 
	 * @param space
	 *            fully initialized Tuplespace where the map will be stored
	 * 
	 * @param name
	 *            name of the map
	 * 
	 * @param id
	 *            tree of an ID object
	 * 
	 * @param timeout
	 *            the timeout for operation on the tuplespace
	 * 
	 * @param leaseTime
	 *            desired lease-time of newly created tuplespace tuples
	 * 
	 * @throws TuplespaceException
	 *             if something went wrong while trying to initialize the given Tuplespace
	 */
	public TuplespaceSynchronizedMap(Tuplespace space, String name, Tree id, long timeout, long leaseTime)
			throws TuplespaceException {
		// Timeout and lease time are kept by TuplespaceContainer; the setValue and removeKey
		// overloads without them use getTimeout() and leaseTime from there.
		super(timeout, leaseTime);

		this.space = space;
		this.name = name;
		this.id = id;

		// The labels come from the name, e.g. name "lights" gives ":lights-map" and ":lights-elem"
		// with the elem suffix, i.e. ":lights-map-elem". Two maps with the same name and an equal
		// id share the same tuples.
		this.mapName = new LeafNode(MAP_NAME_PREFIX + this.name + MAP_NAME_SUFFIX);
		this.mapElemName = new LeafNode(MAP_NAME_PREFIX + this.name + MAP_ELEM_NAME_SUFFIX);
		this.mapTuple = new InnerNode(mapName, this.id);
		// Writing this tuple back after a change is what produces the WRITE notification that
		// observers of this map receive; read-only operations never take it, so they fire no
		// events.
		this.mapWriteMutexTuple = new InnerNode(mapName, this.id, new LeafNode(":write-mutex"));
		// Element tuples have the shape (label, id, key, value), so subtree 2 is the key and 3 the
		// value. The "?" leaves let this template match every element of the map.
		this.mapElemTuple = new InnerNode(mapElemName, this.id, new LeafNode("?"), new LeafNode("?"));
		// Only WRITE notifications matching the mutex tuple pass, so element writes alone do not
		// reach observers.
		this.mapWriteMutexFilter = TuplespaceUtil.generateNotificationFilter(mapWriteMutexTuple, Command.WRITE);

		// The space may call this observer for any filter it was registered with; only events for
		// the mutex filter are forwarded.
		obs = new Observer<TuplespaceEvent>() {
			@Override
			public void notify(Observable<? extends TuplespaceEvent> sender, TuplespaceEvent event, Filter filter) {
				if (mapWriteMutexFilter.equals(filter)) {
					fireEvent(event);
				}
			}
		};

		// Registered before the map is initialized, so events start as soon as the tuples are
		// written.
		space.addObserver(obs, mapWriteMutexFilter);
	}

	@Override
	public void close() {
		// Only the subscription on the space is dropped; observers registered on this map stay in
		// the list but get no more events.
		space.removeObserver(obs);
	}

	/*
	 * Helper methods
	 */

	/**
	 * this method creates the map
	 * 
	 * @throws TuplespaceException
	 */
	public void initMap() throws TuplespaceException {
		// Timeout 0 removes any earlier map or mutex tuple without blocking. Leftover tuples would
		// otherwise remain alongside the new ones, and a second map tuple would let two clients
		// hold the lock at once.
		deinitMap(0); // make sure that the map is empty

		// The map tuple is the lock: every operation takes it and writes it back, so it must exist
		// before any access.
		space.write(mapTuple, leaseTime);
		space.write(mapWriteMutexTuple, leaseTime);
	}

	/**
	 * this method returns if the map is initialized
	 * 
	 * @throws TuplespaceException
	 */
	public boolean isPresent() throws TuplespaceException {
		return isPresent(getTimeout());
	}

	/**
	 * this method returns if the map is initialized
	 * 
	 * @throws TuplespaceException
	 */
	public boolean isPresent(long timeout) throws TuplespaceException {
		// A timeout of zero or less means a non-blocking check.
		if (timeout <= 0)
			return space.readIfExists(mapTuple) != null;
		if (space.read(mapTuple, timeout) == null)
			return false;
		else
			return true;
	}

	/**
	 * this method removes the map
	 * 
	 * @throws TuplespaceException
	 */
	public void deinitMap() throws TuplespaceException {
		deinitMap(getTimeout());
	}

	/**
	 * this method removes the map
	 * 
	 * @param timeout
	 * @throws TuplespaceException
	 */
	public void deinitMap(long timeout) throws TuplespaceException {
		// take mapTuple and mapWriteMutexTuple (lock them)
		if (timeout <= 0)
			space.takeIfExists(mapTuple);
		else
			space.take(mapTuple, timeout);

		// A null result from either take is ignored; elements are removed even if the lock tuples
		// were not obtained. The lock tuples are not written back, so further access times out
		// until initMap is called.
		if (timeout <= 0)
			space.takeIfExists(mapWriteMutexTuple);
		else
			space.take(mapWriteMutexTuple, timeout);

		// take all other tuples
		while (space.takeIfExists(mapElemTuple) != null)
			;
	}

	/*
	 * modifying access
	 */

	/**
	 * this methods sets a key-value pair in the map; if the key present, the old value will be replaced
	 * 
	 * @param key
	 * @param value
	 * @return null or the value replaced
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out
	 */
	public Tree setValue(Tree key, Tree value) throws TuplespaceException, TimeoutException {
		return setValue(key, value, getTimeout(), leaseTime);
	}

	/**
	 * this methods sets a key-value pair in the map if a key present, the old value will be replaced and returned
	 * 
	 * @param key
	 * @param value
	 * @return null or the value replaced
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out
	 */
	public Tree setValue(Tree key, Tree value, long timeout) throws TuplespaceException, TimeoutException {
		return setValue(key, value, timeout, leaseTime);
	}

	/**
	 * this methods sets a key-value pair in the map if a key present, the old value will be replaced and returned
	 * 
	 * @param key
	 * @param value
	 * @return null or the value replaced
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out
	 */
	public Tree setValue(Tree key, Tree value, long timeout, long leaseTime) throws TuplespaceException,
			TimeoutException {

		// Lock order: take the map tuple first, then the mutex. Writers and readers both need the
		// map tuple, so holding it blocks everyone.
		InnerNode mapTuple, mapWriteTuple = null;
		mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		Tree ret;
		try {
			// The mutex is taken without waiting because holding the map tuple already grants
			// exclusive access.
			mapWriteTuple = (InnerNode) space.takeIfExists(this.mapWriteMutexTuple);
			if (mapWriteTuple == null) {
				// A lost mutex is replaced from the template, so writing it back restores the
				// tuple and still fires the write notification.
				LOGGER.warn("map write mutex tuple missing on locked map " + mapTuple + "; generating new one");
				mapWriteTuple = this.mapWriteMutexTuple;
			}

			// Only an element with exactly this key matches; its value is a wildcard.
			InnerNode temp = new InnerNode(mapElemName, id, key, new LeafNode("?"));
			ret = space.takeIfExists(temp);

			if (ret != null) {
				// Keep only the old value for the return; null means the key was absent.
				ret = ((InnerNode) ret).getSubTree(3);
			}

			// The template is reused as the new element by putting the value into the wildcard slot.
			temp.setSubTree(3, value);
			// The element gets the lease passed in, while the lock tuples below always use the map's
			// own lease time.
			space.write(temp, leaseTime);
		} finally {
			if (mapWriteTuple != null)
				space.write(mapWriteTuple, this.leaseTime);
			// The map tuple goes back last so no other client can act before the new element and the
			// mutex are in place.
			space.write(mapTuple, this.leaseTime);
		}

		return ret;
	}

	/*
	 * read-only methods
	 */

	/**
	 * returns the value for a given key
	 * 
	 * @param key
	 * @return first value for this key or null
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out.
	 */
	public Tree getValue(Tree key) throws TuplespaceException, TimeoutException {
		return getValue(key, getTimeout());
	}

	/**
	 * returns the value for a given key
	 * 
	 * @param key
	 * @return first value for this key or null
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out.
	 */
	public Tree getValue(Tree key, long timeout) throws TuplespaceException, TimeoutException {
		// Reads take the map tuple to exclude writers, but not the mutex, so no event is fired.
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		InnerNode temp = new InnerNode(mapElemName, id, key, new LeafNode("?"));
		Tree ret = space.readIfExists(temp);
		// The lock is released before the result is unpacked.
		space.write(mapTuple, leaseTime);

		if (ret == null)
			return ret;
		else
			return ((InnerNode) ret).getSubTree(3);
	}

	/**
	 * returns all keys with the given value in the map
	 * 
	 * @param value
	 * @return all keys with the given value
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out.
	 */
	public List<Tree> getKeys(Tree value) throws TuplespaceException, TimeoutException {
		return getKeys(value, getTimeout());
	}

	/**
	 * returns all keys with the given value in the map
	 * 
	 * @param value
	 * @return all keys with the given value
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out.
	 */
	public List<Tree> getKeys(Tree value, long timeout) throws TuplespaceException, TimeoutException {
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		InnerNode temp = new InnerNode(mapElemName, id, new LeafNode("?"), value);
		// The scan matches elements with this value and any key; the key of each scanned element
		// is collected.
		List<Tree> ret = new ArrayList<>();
		for (Tree t : space.scan(temp))
			ret.add(((InnerNode) t).getSubTree(2));
		space.write(mapTuple, leaseTime);

		return ret;
	}

	/*
	 * modifying access
	 */

	/**
	 * removes the one key-value pair with the given key, others (with same value) remain
	 * 
	 * @param key
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out.
	 */
	public Tree removeKey(Tree key) throws TuplespaceException, TimeoutException {
		return removeKey(key, getTimeout());
	}

	/**
	 * removes the one key-value pair with the given key, others (with same value) remain
	 * 
	 * @param key
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out.
	 */
	public Tree removeKey(Tree key, long timeout) throws TuplespaceException, TimeoutException {
		// take mapTuple and mapWriteMutexTuple (lock them)
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		// Same locking as setValue: map tuple, then mutex, with the mutex recreated if missing.
		InnerNode mapWriteTuple;
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		} else {
			mapWriteTuple = (InnerNode) space.takeIfExists(mapWriteMutexTuple);
			if (mapWriteTuple == null) {
				LOGGER.warn("map write mutex tuple missing on locked map " + mapTuple + "; generating new one");
				mapWriteTuple = mapWriteMutexTuple;
			}
		}

		// take key tuple
		InnerNode temp = new InnerNode(mapElemName, id, key, new LeafNode("?"));
		Tree ret = space.takeIfExists(temp);

		if (ret != null) {
			ret = ((InnerNode) ret).getSubTree(3);
		}

		// write back mapTuple and mapWriteMutexTuple (unlock them)
		space.write(mapWriteTuple, leaseTime);
		// Writing the mutex back notifies observers even when no key was removed.
		space.write(mapTuple, leaseTime);

		return ret;
	}

	/**
	 * removes all key-value pair from the map
	 * 
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out.
	 */
	public void removeAll() throws TuplespaceException, TimeoutException {
		removeAll(getTimeout());
	}

	/**
	 * removes all key-value pair from the map
	 * 
	 * @param timeout
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out.
	 */
	public void removeAll(long timeout) throws TuplespaceException, TimeoutException {
		// take mapTuple and mapWriteMutexTuple (lock them)
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		// Locks like setValue, so the clear fires one write notification on the mutex.
		InnerNode mapWriteTuple;
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		} else {
			mapWriteTuple = (InnerNode) space.takeIfExists(mapWriteMutexTuple);
			if (mapWriteTuple == null) {
				LOGGER.warn("map write mutex tuple missing on locked map " + mapTuple + "; generating new one");
				mapWriteTuple = mapWriteMutexTuple;
			}
		}

		// take all other tuples
		while (space.takeIfExists(mapElemTuple) != null)
			;

		// write back mapTuple and mapWriteMutexTuple (unlock them)
		space.write(mapWriteTuple, leaseTime);
		space.write(mapTuple, leaseTime);
	}

	/**
	 * copies the current map and return it copy for observing the map (not sync'd anymore).
	 * 
	 * @param timeout
	 *            the timeout for operation on the tuplespace
	 * @return the copy
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 *             is thrown if the operation times out.
	 * 
	 */
	public Map<Tree, Tree> copy(long timeout) throws TuplespaceException, TimeoutException {
		// Entries are gathered in a HashMap, so several elements with an equal key end up as one
		// entry, and only that one is written back.
		Map<Tree, Tree> ret = new HashMap<Tree, Tree>();
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		InnerNode curElementTuple;

		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		// take all other tuples and store key-value pairs in memory
		while ((curElementTuple = (InnerNode) space.takeIfExists(mapElemTuple)) != null) {
			// Elements are taken rather than read so the loop ends when none are left; reading
			// could return the same tuple again.
			ret.put(curElementTuple.getSubTree(2), curElementTuple.getSubTree(3));
		}

		// write all removed key-value pairs back in the space
		for (Entry<Tree, Tree> e : ret.entrySet()) {
			// Restored elements get this map's lease time, not the lease they were written with.
			space.write(new InnerNode(mapElemName, id, e.getKey(), e.getValue()), leaseTime);
		}

		// write back mapTuple (unlock it)
		// we do not need to lock write access here because we do not modify the map content.
		space.write(mapTuple, leaseTime);

		return ret;
	}

	@Override
	public void clear() {
		// The Map interface allows no checked exceptions, so tuplespace errors and timeouts are
		// wrapped in IllegalStateException.
		try {
			removeAll();
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean containsKey(Object key) {
		try {
			// Keys that are not Trees can never be stored, so they are reported as absent without
			// touching the space.
			if (!(key instanceof Tree))
				return false;
			// TODO check if null keys or translation to "null"?
			if (getValue((Tree) key) != null)
				return true;
			return false;
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean containsValue(Object value) {
		try {
			// Only the count of matches is used, not their content.
			if (!(value instanceof Tree))
				return false;

			// TODO check if null keys or translation to "null"?
			if (getKeys((Tree) value).size() != 0)
				return true;
			return false;
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Set<java.util.Map.Entry<Tree, Tree>> entrySet() {
		// Live views are not offered; the map is reached only through locked operations, so the
		// caller works on a copy.
		throw new UnsupportedOperationException("not allowed in TuplespaceMap, please use copy method first");
	}

	@Override
	public Tree get(Object key) {
		if (!(key instanceof Tree))
			return null;

		try {
			return getValue((Tree) key);
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Uses a wildcard key lookup: any element matches, so a null result means there are none.
	 */
	@Override
	public boolean isEmpty() {
		// TODO check if null keys or translation to "null"?
		// the wildcard key matches any element
		if (get(new LeafNode("?")) == null)
			return true;
		return false;
	}

	@Override
	public Set<Tree> keySet() {
		throw new UnsupportedOperationException("not allowed in TuplespaceMap, please use copy method first");
	}

	@Override
	public Tree put(Tree key, Tree value) {
		try {
			return setValue(key, value);
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void putAll(Map<? extends Tree, ? extends Tree> m) {
		throw new UnsupportedOperationException("not allowed in TuplespaceMap, please use copy method first");
	}

	@Override
	public Tree remove(Object key) {
		if (!(key instanceof Tree))
			return null;
		try {
			return removeKey((Tree) key);
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int size() {
		throw new UnsupportedOperationException("not allowed in TuplespaceMap, please use copy method first");
	}

	@Override
	public Collection<Tree> values() {
		throw new UnsupportedOperationException("not allowed in TuplespaceMap, please use copy method first");
	}

	/**
	 * Fires the given event to all observers (listeners).
	 * 
	 * @param event
	 *            event to fire
	 */
	protected void fireEvent(TuplespaceEvent event) {
		// Delivery is left to AbstractObservable with this map as sender.
		AbstractObservable.fireEvent(this, event, observers);
	}

	@Override
	public void addObserver(Observer<TuplespaceEvent> observer) {
		// Registered with Filter.EMPTY; removeObserver(observer) removes only this form of
		// registration.
		addObserver(observer, Filter.EMPTY);
	}

	@Override
	public void addObserver(Observer<TuplespaceEvent> observer, Filter filter) {
		synchronized (observers) {
			observers.add(new Pair<Observer<TuplespaceEvent>, Filter>(observer, filter));
		}
	}

	@Override
	public void removeObserver(Observer<TuplespaceEvent> observer) {
		removeObserver(observer, Filter.EMPTY);
	}

	@Override
	public void removeObserver(Observer<TuplespaceEvent> observer, Filter filter) {
		synchronized (observers) {
			Iterator<Pair<Observer<TuplespaceEvent>, Filter>> it = observers.iterator();
			while (it.hasNext()) {
				Pair<Observer<TuplespaceEvent>, Filter> p = it.next();
				// A null filter removes every registration of the observer; otherwise only pairs
				// with an equal filter are removed.
				if (p.getFirst().equals(observer) && (filter == null || p.getSecond().equals(filter))) {
					it.remove();
				}
			}
		}
	}

	@Override
	public void removeAllObserver(Observer<TuplespaceEvent> observer) {
		synchronized (observers) {
			Iterator<Pair<Observer<TuplespaceEvent>, Filter>> it = observers.iterator();
			while (it.hasNext()) {
				if (it.next().getFirst().equals(observer)) {
					it.remove();
				}
			}
		}
	}

	public boolean hasObservers() {
		synchronized (observers) {
			return !observers.isEmpty();
		}
	}

}
