/*
 * Keeps tuples in an in-memory list guarded by the list's own monitor. Writes append and wake
 * every waiting reader; read and take search with matchPattern and wait until a match appears or
 * the deadline passes, and take then removes the found tuple. Leased writes register with a
 * LeasetimeManager thread started in the constructor, which later calls takeLeased to drop expired
 * tuples. Each insertion or removal fires a notification to the registered observers whose filter
 * matches. UIDs are kept in a separate list with its own lock, and the transaction methods only
 * log a warning.
 */
package de.milaro.services.simpletuplespace;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.timeout.MethodTimeout;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.FilterException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.sources.MapPropertySource;
import de.milaro.core.base.type.Pair;
import de.milaro.core.tuplespace.Command;
import de.milaro.core.tuplespace.Tuplespace;
import de.milaro.core.tuplespace.TuplespaceEvent;
import de.milaro.core.tuplespace.TuplespaceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleTuplespace implements Tuplespace {

	private static final Logger LOGGER = LogManager.getLogger(SimpleTuplespace.class);
	private LinkedList<Tree> space;
	private LeasetimeManager leasetimeManager;
	/**
	 * Holds the allocated UIDs. getUID, addUID and releaseUID lock on this list, never on space.
	 */
	private final List<Long> UIDs;
	/**
	 * Each entry pairs an observer with the filter it was registered with, so the same observer
	 * may appear with several filters.
	 */
	private final List<Pair<Observer<TuplespaceEvent>, Filter>> observers = new ArrayList<Pair<Observer<TuplespaceEvent>, Filter>>();

	public SimpleTuplespace() {
		LOGGER.info("Starting SimpleTuplespace");
		space = new LinkedList<Tree>();
		leasetimeManager = new LeasetimeManager(this);
		// The manager is a daemon thread that loops forever over the leases of this space.
		leasetimeManager.start();
		UIDs = new LinkedList<Long>();
	}

	private Tree findExpression(Tree expression) {
		LOGGER.trace("Searching for expression " + expression);
		synchronized (space) {
			for (Iterator<Tree> it = space.iterator(); it.hasNext();) {
				Tree e = it.next();
				// Returns the oldest matching tuple, since write appends at the end; returns null
				// when none matches.
				if (e.matchPattern(expression))
					return e;
			}
			return null;
		}
	}

	private void fireEvent(Tree exp, Command command) {
		// we must create the propertySource
		Map<String, Tree> data = new HashMap<String, Tree>();
		data.put("EventType", Tree.fromObject(TuplespaceEvent.TYPE.NOTIFICATION, false));
		data.put("Command", Tree.fromObject(command, false));
		data.put("Tree", exp);

		MapPropertySource propertySource = new MapPropertySource(data);
		TuplespaceEvent event = TuplespaceEvent.newNotification(command);
		synchronized (observers) {
			for (Pair<Observer<TuplespaceEvent>, Filter> p : observers) {
				Filter f = p.getSecond();
				// Observers registered with Filter.EMPTY, which the one-argument addObserver uses,
				// are skipped here and get no notifications.
				if (Filter.EMPTY.equals(f))
					continue;
				try {
					if (f.matches(propertySource, null))
						p.getFirst().notify(this, event, f);
				} catch (FilterException e) {
					LOGGER.warn("Can't check if filter matches, filter=" + f, e);
				}
			}
		}
	}

	@Override
	public void write(Tree expression) throws TuplespaceException {
		LOGGER.trace("WRITE " + expression);
		synchronized (space) {
			space.add(expression);
			// Wakes every thread blocked in read or take, so each one re-runs its search against
			// the new tuple.
			space.notifyAll();
		}
		fireEvent(expression, Command.WRITE);
	}

	@Override
	public void write(Tree expression, long leasetime) throws TuplespaceException {
		LOGGER.trace("WRITE (" + leasetime + ") " + expression);
		synchronized (space) {
			space.add(expression);
			space.notifyAll();
		}
		// The tuple is added before its lease is registered, so even a lease that is already due
		// finds the tuple in the space.
		leasetimeManager.addLease(expression, leasetime);
		fireEvent(expression, Command.WRITE);
	}

	@Override
	@MethodTimeout(value = Long.MAX_VALUE)
	public Tree read(Tree expression) throws TuplespaceException {
		return read(expression, 0);
	}

	@Override
	@MethodTimeout(value = Long.MAX_VALUE)
	public Tree read(Tree expression, long timeout) throws TuplespaceException {
		// A zero or negative timeout means waiting without limit.
		if (timeout <= 0)
			timeout = Long.MAX_VALUE;

		LOGGER.trace("READ (" + timeout + ") " + expression);
		// prevent overflow
		long now = System.currentTimeMillis();
		long t;
		// Clamps the deadline. With a timeout of Long.MAX_VALUE, now + timeout would overflow to a
		// negative value, so t becomes Long.MAX_VALUE instead.
		if (now > Long.MAX_VALUE - timeout) {
			t = Long.MAX_VALUE;
		} else {
			t = now + timeout;
		}
		Tree result;
		synchronized (space) {
			LOGGER.trace("entering synchronized in read");
			// The search repeats after each wakeup, because notifyAll wakes readers for any write,
			// not only a matching one.
			while ((result = findExpression(expression)) == null) {
				long remaining = t - System.currentTimeMillis();
				if (remaining <= 0)
					break;
				try {
					LOGGER.trace("READ (" + t + ") starting wait");
					space.wait(remaining);
					LOGGER.trace("READ (" + t + ") finished wait");
				} catch (InterruptedException e) {
					// An interruption ends the wait and reports no result instead of throwing.
					return null;
				}
			}
		}
		return result;
	}

	@Override
	public Tree readIfExists(Tree expression) throws TuplespaceException {
		LOGGER.trace("READifEXISTS " + expression);
		return findExpression(expression);
	}

	@Override
	@MethodTimeout(value = Long.MAX_VALUE)
	public Tree take(Tree expression) throws TuplespaceException {
		return take(expression, 0);
	}

	@Override
	@MethodTimeout(value = Long.MAX_VALUE)
	public Tree take(Tree expression, long timeout) throws TuplespaceException {
		if (timeout <= 0)
			timeout = Long.MAX_VALUE;

		LOGGER.trace("TAKE (" + timeout + ") " + expression);
		Tree result;
		synchronized (space) {
			// Holding the space lock across read and remove stops another taker from removing the
			// same tuple in between. The wait inside read still releases the lock while blocked.
			result = read(expression, timeout);
			if (result != null) {
				space.remove(result);
				fireEvent(result, Command.TAKE);
			}
		}
		return result;
	}

	@Override
	public Tree takeIfExists(Tree expression) throws TuplespaceException {
		LOGGER.trace("TAKEifEXISTS " + expression);
		Tree result;
		synchronized (space) {
			result = readIfExists(expression);
			if (result != null) {
				space.remove(result);
				fireEvent(result, Command.TAKE);
			}
		}
		return result;
	}

	/**
	 * Takes the very tuple that was written with a lease, not another one that matches it, and
	 * nothing once it was taken.
	 */
	Tree takeLeased(Tree expression) throws TuplespaceException {
		synchronized (space) {
			for (Iterator<Tree> it = space.iterator(); it.hasNext();) {
				if (it.next() == expression) {
					it.remove();
					fireEvent(expression, Command.TAKE);
					return expression;
				}
			}
		}
		return null;
	}

	@Override
	public ArrayList<Tree> scan() throws TuplespaceException {
		LOGGER.trace("SCAN");
		ArrayList<Tree> list;
		synchronized (space) {
			list = new ArrayList<Tree>(space);
		}
		return list;
	}

	@Override
	public ArrayList<Tree> scan(int maxElems) throws TuplespaceException {
		LOGGER.trace("SCAN (" + maxElems + ") ");
		ArrayList<Tree> result = new ArrayList<Tree>();
		synchronized (space) {
			// Copies the first maxElems tuples in insertion order. A maxElems of zero or less
			// yields an empty list.
			for (int i = 0; i < space.size() && i < maxElems; i++)
				result.add(space.get(i));
		}

		return result;
	}

	@Override
	public ArrayList<Tree> scan(Tree expression) throws TuplespaceException {
		return scan(expression, Integer.MAX_VALUE);
	}

	@Override
	public ArrayList<Tree> scan(Tree expression, int maxElems) throws TuplespaceException {
		LOGGER.trace("SCAN (" + maxElems + ") " + expression);
		ArrayList<Tree> result = new ArrayList<Tree>();
		synchronized (space) {
			// Here maxElems limits the number of matches returned, not the number of tuples
			// examined.
			for (int i = 0; i < space.size() && result.size() < maxElems; i++) {
				Tree e = space.get(i);
				if (e.matchPattern(expression))
					result.add(e);
			}
		}
		return result;
	}

	@Override
	@NoProperty
	public long getUID() throws TuplespaceException {
		synchronized (UIDs) {
			// Picks one more than the largest UID in use, starting from 1. With UIDs 3 and 7
			// registered it returns 8; with none it returns 2.
			long id = 1;
			for (Long uid : UIDs) {
				if (uid > id)
					id = uid;
			}

			return addUID(id + 1);
		}
	}

	@Override
	public long addUID(long UID) throws TuplespaceException {
		Long uid = new Long(UID);
		synchronized (UIDs) {
			// Duplicate UIDs are rejected with a TuplespaceException, while an unknown UID passed
			// to releaseUID is simply ignored.
			if (UIDs.contains(uid)) {
				TuplespaceException e = new TuplespaceException("UID already used");
				LOGGER.debug("addUID was called with an used ID", e);
				throw e;
			}
			UIDs.add(uid);
		}

		return UID;
	}

	@Override
	public long releaseUID(long UID) throws TuplespaceException {
		synchronized (UIDs) {
			UIDs.remove(new Long(UID));
		}

		return UID;
	}

	@Override
	public void newTransaction() throws TuplespaceException {
		LOGGER.warn("transactions are not implemented");
	}

	@Override
	public void commitTransaction() throws TuplespaceException {
		LOGGER.warn("transactions are not implemented");
	}

	@Override
	public void abortTransaction() throws TuplespaceException {
		LOGGER.warn("transactions are not implemented");
	}

	@Override
	public void resetSpace() throws TuplespaceException {
		LOGGER.info("Space is being cleared");
		synchronized (space) {
			for (Iterator<Tree> it = space.iterator(); it.hasNext();) {
				Tree e = it.next();
				it.remove();
				// Each cleared tuple is reported to observers as a TAKE, as if it had been taken
				// on its own.
				fireEvent(e, Command.TAKE);
			}
		}
	}

	@Override
	public void addObserver(Observer<TuplespaceEvent> observer) {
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
		// Removes only the registration made with Filter.EMPTY; removeAllObserver drops the
		// observer under every filter.
		removeObserver(observer, Filter.EMPTY);
	}

	@Override
	public void removeObserver(Observer<TuplespaceEvent> observer, Filter filter) {
		synchronized (observers) {
			for (Iterator<Pair<Observer<TuplespaceEvent>, Filter>> it = observers.iterator(); it.hasNext();) {
				Pair<Observer<TuplespaceEvent>, Filter> p = it.next();
				if (p.getFirst().equals(observer) && p.getSecond().equals(filter))
					it.remove();
			}
		}
	}

	@Override
	public void removeAllObserver(Observer<TuplespaceEvent> observer) {
		synchronized (observers) {
			for (Iterator<Pair<Observer<TuplespaceEvent>, Filter>> it = observers.iterator(); it.hasNext();) {
				Pair<Observer<TuplespaceEvent>, Filter> p = it.next();
				if (p.getFirst().equals(observer))
					it.remove();
			}
		}
	}

	public boolean hasObservers() {
		synchronized (observers) {
			return !observers.isEmpty();
		}
	}
}
