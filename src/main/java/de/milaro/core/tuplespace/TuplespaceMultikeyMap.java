/*
 * Stores a map of multi-part keys to values as tuples in a shared Tuplespace, one element tuple
 * per key/value pair. The map tuple works as a lock. Each operation takes it, waiting up to a
 * timeout, does its reads or takes on element tuples, and writes it back in a finally block.
 * Mutating operations also take and rewrite a write-mutex tuple. The space reports that WRITE to
 * this instance, which passes it on to its own observers, so they hear of each completed change.
 */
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TuplespaceMultikeyMap extends TuplespaceContainer implements Observable<TuplespaceEvent> {

	private static final Logger LOGGER = LogManager.getLogger(TuplespaceMultikeyMap.class);

	private static final String MAP_ELEM_NAME_SUFFIX = "-map-elem";

	private static final String MAP_NAME_SUFFIX = "-map";
	private static final String MAP_NAME_PREFIX = ":";

	/**
	 * Shared space that holds the map, mutex and element tuples; every operation goes through it.
	 */
	private final Tuplespace space;

	private final String name;
	private final LeafNode mapName;
	private final LeafNode mapElemName;

	/**
	 * Id subtree placed in every tuple after the name, so maps with the same name but different
	 * ids never match each other's tuples.
	 */
	private final Tree id;

	/**
	 * Template and content of the lock tuple: map name plus id. An operation that takes it must
	 * write it back.
	 */
	private final InnerNode mapTuple;

	/**
	 * Extra tuple rewritten after each change; its WRITE notification is what observers of this
	 * map receive.
	 */
	private final InnerNode mapWriteMutexTuple;

	// largest number of keys used by any element written through this instance
	private long maxNumKeys = -1;

	/**
	 * Listener registered on the space by the constructor; it forwards only events that arrived
	 * under the mutex filter.
	 */
	private final Observer<TuplespaceEvent> obs;
	private final Filter mapWriteMutexFilter;

	/**
	 * Each observer is stored with the filter it was added under. Access is synchronized on this
	 * list.
	 */
	private List<Pair<Observer<TuplespaceEvent>, Filter>> observers = new ArrayList<>();

	public TuplespaceMultikeyMap(Tuplespace space, String name, Tree id) throws TuplespaceException {
		this(space, name, id, DEFAULT_TIMEOUT);
	}

	public TuplespaceMultikeyMap(Tuplespace space, String name, Tree id, long timeout) throws TuplespaceException {
		this(space, name, id, timeout, DEFAULT_LEASETIME);
	}

	public TuplespaceMultikeyMap(Tuplespace space, String name, Tree id, long timeout, long leaseTime)
			throws TuplespaceException {
		super(timeout, leaseTime);
		this.space = space;
		this.name = name;
		this.id = id;
		// For name "rooms" this gives ":rooms-map", and the next line gives ":rooms-map-elem".
		mapName = new LeafNode(MAP_NAME_PREFIX + name + MAP_NAME_SUFFIX);
		mapElemName = new LeafNode(MAP_NAME_PREFIX + name + MAP_ELEM_NAME_SUFFIX);

		// Element tuples have the shape (mapElemName, id, key..., value), so subtree 0 is the
		// element name, 1 is the id, and keys start at 2.
		mapTuple = new InnerNode(mapName, id);
		mapWriteMutexTuple = new InnerNode(mapName, id, new LeafNode(MAP_NAME_PREFIX + "write-mutex"));

		// The filter matches WRITE commands on the mutex tuple. The same object is compared in the
		// listener below, so only these notifications get through.
		mapWriteMutexFilter = TuplespaceUtil.generateNotificationFilter(mapWriteMutexTuple, Command.WRITE);
		obs = new Observer<TuplespaceEvent>() {
			@Override
			public void notify(Observable<? extends TuplespaceEvent> sender, TuplespaceEvent event, Filter filter) {
				if (mapWriteMutexFilter.equals(filter)) {
					fireEvent(event);
				}
			}
		};
		// The listener stays registered with the space until close() is called.
		space.addObserver(obs, mapWriteMutexFilter);
	}

	public void close() {
		space.removeObserver(obs);
	}

	/**
	 * Clears any earlier state without blocking, then creates the lock and mutex tuples;
	 * operations that take the map tuple wait for it until this has run somewhere.
	 */
	public void initMap() throws TuplespaceException {
		deinitMap(0);
		space.write(mapTuple, leaseTime);
		space.write(mapWriteMutexTuple, leaseTime);
	}

	public boolean isPresent() throws TuplespaceException {
		return isPresent(getTimeout());
	}

	/**
	 * A timeout of zero or less turns the check into a non-blocking read instead of a waiting one.
	 */
	public boolean isPresent(long timeout) throws TuplespaceException {
		if (timeout <= 0) {
			return space.readIfExists(mapTuple) != null;
		} else {
			if (space.read(mapTuple, timeout) == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	public void deinitMap() throws TuplespaceException {
		deinitMap(getTimeout());
	}

	/**
	 * Removes the lock and mutex tuples, then every element tuple with 0 to maxNumKeys keys.
	 * Elements written only by other instances with more keys than this one has seen are not
	 * found.
	 */
	public void deinitMap(long timeout) throws TuplespaceException {
		if (timeout <= 0) {
			space.takeIfExists(mapTuple);
		} else {
			space.take(mapTuple, timeout);
		}
		if (timeout <= 0) {
			space.takeIfExists(mapWriteMutexTuple);
		} else {
			space.take(mapWriteMutexTuple, timeout);
		}
		// With maxNumKeys = 2 the templates are (elem, id, ?), (elem, id, ?, ?) and (elem, id, ?,
		// ?, ?). With -1, when nothing was written here, the loop does not run.
		for (long numKeys = 0; numKeys <= maxNumKeys; numKeys++) {
			InnerNode temp = new InnerNode(mapElemName, id);
			for (int i = 0; i < numKeys; i++) {
				temp.add(new LeafNode("?"));
			}
			// This last "?" is the value slot; the inner loop's "?" stand for keys.
			temp.add(new LeafNode("?"));
			// Takes matches one at a time until none is left, so duplicates are removed too.
			while (space.takeIfExists(temp) != null) {
			}
		}
	}

	public Tree setValue(Tree value, Tree... keys) throws TuplespaceException, TimeoutException {
		return setValue(value, getTimeout(), leaseTime, keys);
	}

	public Tree setValue(Tree value, long timeout, Tree... keys)
			throws TuplespaceException, TimeoutException {
		return setValue(value, timeout, leaseTime, keys);
	}

	/**
	 * Replaces every value stored under exactly these keys with one new element and returns the
	 * last old value taken, or null. Example: keys (a, b) holding v1 and v2 leave a single (a, b,
	 * value) and return whichever was taken second.
	 */
	public Tree setValue(Tree value, long timeout, long leaseTime, Tree... keys)
			throws TuplespaceException, TimeoutException {
		// Taking the lock tuple blocks other operations on this map until the finally block writes
		// it back.
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}
		try {
		// The mutex is taken without waiting. If it is missing, a fresh copy from the field is
		// written later, so the map keeps working.
		InnerNode mapWriteMutexTuple = (InnerNode) space.takeIfExists(this.mapWriteMutexTuple);
		if (mapWriteMutexTuple == null) {
			LOGGER.warn("map write mutex tuple missing on locked map " + mapTuple + "; generating new one");
			mapWriteMutexTuple = this.mapWriteMutexTuple;
		}

		InnerNode temp = new InnerNode(mapElemName, id);
		for (Tree key : keys) {
			temp.add(key);
		}
		// Placeholder for the value, so the template matches any value under these keys.
		temp.add(new LeafNode("?"));
		Tree takeExp = null;
		Tree ret = null;
		// remove all existing elements for these keys, remembering the last one taken
		while (true) {
			// ret trails takeExp by one step, so when the take comes back null it holds the last
			// element taken.
			ret = takeExp;
			takeExp = space.takeIfExists(temp);
			if (takeExp == null) {
				break;
			}
		}
		if (ret != null) {
			ret = ((InnerNode) ret).getSubTree(temp.getNumberOfSubTrees() - 1);
		}

		// Reuses the template, putting the real value into the slot where the "?" was, to form the
		// new element.
		temp.setSubTree(temp.getNumberOfSubTrees() - 1, value);
		space.write(temp, leaseTime);
		// Recorded so deinitMap knows how many key lengths to clear.
		maxNumKeys = Math.max(maxNumKeys, keys.length);

		// This write is what produces the change event for observers. It uses the instance lease
		// time, while the element uses the lease time passed in.
		space.write(mapWriteMutexTuple, this.leaseTime);

		return ret;
		} finally {
			// Runs on success and on exception, so the lock is never kept. The mutex, however, is
			// only rewritten on the success path.
			space.write(mapTuple, this.leaseTime);
		}
	}

	/**
	 * These overloads use DEFAULT_TIMEOUT and DEFAULT_LEASETIME, not the timeout and lease time
	 * set on this instance.
	 */
	public void addValue(Tree value, Tree... keys) throws TuplespaceException, TimeoutException {
		addValue(value, DEFAULT_TIMEOUT, DEFAULT_LEASETIME, keys);
	}

	public void addValue(Tree value, long timeout, Tree... keys) throws TuplespaceException, TimeoutException {
		addValue(value, timeout, DEFAULT_LEASETIME, keys);
	}

	/**
	 * Adds a value next to any others under the same keys, unlike setValue. An identical (keys,
	 * value) element is taken first, so each pair is stored at most once.
	 */
	public void addValue(Tree value, long timeout, long leaseTime, Tree... keys)
			throws TuplespaceException, TimeoutException {
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}
		try {
		InnerNode mapWriteMutexTuple = (InnerNode) space.takeIfExists(this.mapWriteMutexTuple);
		if (mapWriteMutexTuple == null) {
			LOGGER.warn("map write mutex tuple missing on locked map " + mapTuple + "; generating new one");
			mapWriteMutexTuple = this.mapWriteMutexTuple;
		}

		InnerNode temp = new InnerNode(mapElemName, id);
		for (Tree key : keys) {
			temp.add(key);
		}
		temp.add(value);
		// The template is fully concrete here, so this removes only exact copies of the new
		// element.
		while (space.takeIfExists(temp) != null) {
		}
		space.write(temp, leaseTime);
		maxNumKeys = Math.max(maxNumKeys, keys.length);

		space.write(mapWriteMutexTuple, this.leaseTime);
		} finally {
			space.write(mapTuple, this.leaseTime);
		}
	}

	public Tree getValue(Tree... keys) throws TuplespaceException, TimeoutException {
		return getValue(getTimeout(), keys);
	}

	/**
	 * Reads one element under the lock without changing it, so the mutex is left alone. If several
	 * values share the keys, the space decides which one is returned.
	 */
	public Tree getValue(long timeout, Tree... keys) throws TuplespaceException, TimeoutException {
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		InnerNode temp = new InnerNode(mapElemName, id);
		for (Tree key : keys) {
			temp.add(key);
		}
		temp.add(new LeafNode("?"));
		Tree ret;
		try {
			// Only the read is inside the try; the lock is written back before the value is
			// extracted.
			ret = space.readIfExists(temp);
		} finally {
			space.write(mapTuple, leaseTime);
		}

		if (ret == null) {
			return ret;
		} else {
			return ((InnerNode) ret).getSubTree(temp.getNumberOfSubTrees() - 1);
		}
	}

	/**
	 * Uses DEFAULT_TIMEOUT, unlike getValue(Tree...), which uses the instance timeout.
	 */
	public Tree[] getAllValues(Tree... keys) throws TuplespaceException, TimeoutException {
		return getAllValues(DEFAULT_TIMEOUT, keys);
	}

	public Tree[] getAllValues(long timeout, Tree... keys) throws TuplespaceException, TimeoutException {
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		InnerNode temp = new InnerNode(mapElemName, id);
		for (Tree key : keys) {
			temp.add(key);
		}
		temp.add(new LeafNode("?"));
		ArrayList<Tree> scanRet = scanAndRelease(temp, mapTuple);

		Tree[] ret = new Tree[scanRet.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = ((InnerNode) scanRet.get(i)).getSubTree(temp.getNumberOfSubTrees() - 1);
		}

		return ret;
	}

	public Map<Tree, Tree> getKeyValueMap(Tree... keys) throws TuplespaceException, TimeoutException {
		return getKeyValueMap(getTimeout(), keys);
	}

	/**
	 * Returns entries whose key list is the given keys plus exactly one more key, mapped from that
	 * extra key to its value.
	 */
	public Map<Tree, Tree> getKeyValueMap(long timeout, Tree... keys) throws TuplespaceException, TimeoutException {
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		InnerNode temp = new InnerNode(mapElemName, id);
		for (Tree key : keys) {
			temp.add(key);
		}
		temp.add(new LeafNode("?"));
		// Two placeholders: one for the extra key and one for the value. With keys (a) this
		// matches (elem, id, a, ?, ?).
		temp.add(new LeafNode("?"));
		ArrayList<Tree> scanRet = scanAndRelease(temp, mapTuple);

		Map<Tree, Tree> ret = new HashMap<>();
		for (int i = 0; i < scanRet.size(); i++) {
			int size = ((InnerNode) scanRet.get(i)).getNumberOfSubTrees();
			// The last two subtrees are the extra key and the value. If two elements share the
			// extra key, the one put later in scan order replaces the earlier one.
			ret.put(((InnerNode) scanRet.get(i)).getSubTree(size - 2), ((InnerNode) scanRet.get(i))
					.getSubTree(size - 1));
		}

		return ret;
	}

	public Set<Tree> getSingleKeySet(int keyNum, int totalKeys) throws TuplespaceException, TimeoutException {
		return getSingleKeySet(getTimeout(), keyNum, totalKeys);
	}

	/**
	 * Collects the distinct keys at position keyNum (counted from 0) among the elements that have
	 * exactly totalKeys keys.
	 */
	public Set<Tree> getSingleKeySet(long timeout, int keyNum, int totalKeys) throws TuplespaceException,
			TimeoutException {
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		InnerNode temp = new InnerNode(mapElemName, id);
		// The template fixes only the number of keys; any keys and any value match.
		for (int i = 0; i < totalKeys; i++) {
			temp.add(new LeafNode("?"));
		}
		temp.add(new LeafNode("?"));
		ArrayList<Tree> scanRet = scanAndRelease(temp, mapTuple);

		Set<Tree> ret = new HashSet<>();
		for (int i = 0; i < scanRet.size(); i++) {
			InnerNode element = ((InnerNode) scanRet.get(i));
			// keys start after the element name and the map id
			ret.add(element.getSubTree((keyNum + 2)));
		}

		return ret;
	}

	public Tree removeKey(Tree... keys) throws TuplespaceException, TimeoutException {
		return removeKey(getTimeout(), keys);
	}

	/**
	 * Takes one element for these keys and returns its value, or null. Other values added under
	 * the same keys with addValue stay.
	 */
	public Tree removeKey(long timeout, Tree... keys) throws TuplespaceException, TimeoutException {
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}
		try {
		InnerNode mapWriteMutexTuple = (InnerNode) space.takeIfExists(this.mapWriteMutexTuple);
		if (mapWriteMutexTuple == null) {
			LOGGER.warn("map write mutex tuple missing on locked map " + mapTuple + "; generating new one");
			mapWriteMutexTuple = this.mapWriteMutexTuple;
		}

		InnerNode temp = new InnerNode(mapElemName, id);
		for (Tree key : keys) {
			temp.add(key);
		}
		temp.add(new LeafNode("?"));
		// A single take, not a loop, so at most one element goes per call.
		Tree ret = space.takeIfExists(temp);
		if (ret != null) {
			ret = ((InnerNode) ret).getSubTree(temp.getNumberOfSubTrees() - 1);
		}

		space.write(mapWriteMutexTuple, leaseTime);

		return ret;
		} finally {
			space.write(mapTuple, leaseTime);
		}
	}

	public void removeAll(long numKeys) throws TuplespaceException, TimeoutException {
		removeAll(numKeys, getTimeout());
	}

	/**
	 * Deletes every element that has exactly numKeys keys, whatever their values. Elements with
	 * other key counts stay.
	 */
	public void removeAll(long numKeys, long timeout) throws TuplespaceException, TimeoutException {
		InnerNode mapTuple = (InnerNode) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}
		try {
		InnerNode mapWriteMutexTuple = (InnerNode) space.takeIfExists(this.mapWriteMutexTuple);
		if (mapWriteMutexTuple == null) {
			LOGGER.warn("map write mutex tuple missing on locked map " + mapTuple + "; generating new one");
			mapWriteMutexTuple = this.mapWriteMutexTuple;
		}

		InnerNode temp = new InnerNode(mapElemName, id);
		// The loop bound is a long compared with an int counter; numKeys of zero or less gives the
		// template (elem, id, ?), which matches only elements with no keys.
		for (int i = 0; i < numKeys; i++) {
			temp.add(new LeafNode("?"));
		}
		temp.add(new LeafNode("?"));
		while (space.takeIfExists(temp) != null) {
		}

		space.write(mapWriteMutexTuple, leaseTime);
		} finally {
			space.write(mapTuple, leaseTime);
		}
	}

	/**
	 * Scans for the template, then writes the taken map tuple back, also when the scan fails.
	 */
	private ArrayList<Tree> scanAndRelease(Tree temp, Tree mapTuple) throws TuplespaceException {
		try {
			return space.scan(temp);
		} finally {
			space.write(mapTuple, leaseTime);
		}
	}

	/**
	 * Passes the event to every registered observer together with its stored filter, through the
	 * shared helper.
	 */
	protected void fireEvent(TuplespaceEvent event) {
		AbstractObservable.fireEvent(this, event, observers);
	}

	public void addObserver(Observer<TuplespaceEvent> observer) {
		addObserver(observer, Filter.EMPTY);
	}

	public void addObserver(Observer<TuplespaceEvent> observer, Filter filter) {
		synchronized (observers) {
			observers.add(new Pair<Observer<TuplespaceEvent>, Filter>(observer, filter));
		}
	}

	/**
	 * Removes only pairs registered under Filter.EMPTY, which is what addObserver(observer)
	 * stores. Pairs added with another filter need the two-argument form or removeAllObserver.
	 */
	public void removeObserver(Observer<TuplespaceEvent> observer) {
		removeObserver(observer, Filter.EMPTY);
	}

	public void removeObserver(Observer<TuplespaceEvent> observer, Filter filter) {
		synchronized (observers) {
			Iterator<Pair<Observer<TuplespaceEvent>, Filter>> it = observers.iterator();
			while (it.hasNext()) {
				Pair<Observer<TuplespaceEvent>, Filter> p = it.next();
				if (p.getFirst().equals(observer) && p.getSecond().equals(filter)) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Removes the observer under every filter it was added with.
	 */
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
