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
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * Bietet eine synchronisiert arbeitende Queue im Tuplespace. Die Queue selber
 * wird aufgeteilt in das Queue-Element (u.a. mit Startindex und Endindex) und
 * in die eigentlichen Elemente mit Index.
 *
 */
public class TuplespaceQueue extends TuplespaceContainer implements Queue<Tree>, Observable<TuplespaceEvent> {

	// [Object<QUEUE_NAME_PREFIX><name><QUEUE_ELEM_NAME_SUFFIX>]
	private static final String QUEUE_ELEM_NAME_SUFFIX = "-queue-elem";
	// [Object<QUEUE_NAME_PREFIX><name><QUEUE_NAME_SUFFIX>]
	private static final String QUEUE_NAME_SUFFIX = "-queue";
	protected static final String QUEUE_NAME_PREFIX = ":";
	protected final Tuplespace space;
	protected final String name;
	protected final Tree id;
	protected final LeafNode queueName;
	protected final LeafNode queueElemName;
	protected final InnerNode queueQueryTuple;
	protected final InnerNode queueElemQueryTuple;
	private long lastReadElem;
	// observer handling
	private final Observer<TuplespaceEvent> obs;
	private final Filter queueQueryFilter;
	private final List<Pair<Observer<TuplespaceEvent>, Filter>> observers = new ArrayList<>();

	/**
	 * Initialisiert das Objekt mit gegebenen TupleSpace und name und setzt einen bestimmten Standard-Timeout
	 *
	 * @param space
	 * @param name
	 * @param id
	 * @throws TuplespaceException
	 */
	public TuplespaceQueue(Tuplespace space, String name, Tree id) throws TuplespaceException {
		// Defaults to a timeout of 10000 and a lease of Long.MAX_VALUE.
		this(space, name, id, DEFAULT_TIMEOUT, DEFAULT_LEASETIME);
	}

	/**
	 * Initialisiert das Objekt mit gegebenen TupleSpace und name sowie mit gesetzten Timeout
	 *
	 * @param space
	 * @param name
	 * @param timeout
	 * @throws TuplespaceException
	 */
	public TuplespaceQueue(Tuplespace space, String name, Tree id, long timeout) throws TuplespaceException {
		this(space, name, id, timeout, DEFAULT_LEASETIME);
	}

	/**
	 * Super-Konstruktor in dem alle Attribute gesetzt werden können
	 *
	 * @param space
	 * @param name
	 * @param id
	 * @param timeout
	 * @param leaseTime
	 */
	public TuplespaceQueue(Tuplespace space, String name, Tree id, long timeout, long leaseTime) throws TuplespaceException {
		super(timeout, leaseTime);
		this.space = space;
		this.name = name;
		this.id = id;
		// [Object<QUEUE_NAME_PREFIX><name><QUEUE_NAME_SUFFIX>]
		this.queueName = new LeafNode(QUEUE_NAME_PREFIX + name + QUEUE_NAME_SUFFIX);
		// [Object<QUEUE_NAME_PREFIX><name><QUEUE_ELEM_NAME_SUFFIX>]
		this.queueElemName = new LeafNode(QUEUE_NAME_PREFIX + name + QUEUE_ELEM_NAME_SUFFIX);
		// ["<queue-name>", id, ?, ?]
		this.queueQueryTuple = new InnerNode(queueName, id, new LeafNode("?"), new LeafNode("?"));
		// ["<queue-elem-name>", id, ?, ?]
		this.queueElemQueryTuple = new InnerNode(queueElemName, id, new LeafNode("?"), new LeafNode("?"));

		// Only header writes matching queueQueryFilter are forwarded. Push, pop and initQueue each
		// write the header, so observers hear about each of them.
		this.obs = new Observer<TuplespaceEvent>() {

			@Override
			public void notify(Observable<? extends TuplespaceEvent> sender, TuplespaceEvent event, Filter filter) {
				if (queueQueryFilter.equals(filter)) {
					AbstractObservable.fireEvent(TuplespaceQueue.this, event, observers);
				}
			}
		};
		// The filter must be assigned before registering on the space, because notify compares
		// against this field.
		this.queueQueryFilter = TuplespaceUtil.generateNotificationFilter(queueQueryTuple, Command.WRITE);
		this.space.addObserver(this.obs, this.queueQueryFilter);
	}

	/**
	 * unregister listener
	 */
	@Override
	public void close() {
		this.space.removeObserver(this.obs);
	}

	/**
	 * Initialisiert die Queue, löscht evtl. frühere Elemente. Nur zu verwenden,
	 * wenn beim Start eine komplett leere Queue gewünscht ist, i.A. ist dies
	 * nicht notwendig
	 *
	 * @throws TuplespaceException
	 */
	public void initQueue() throws TuplespaceException {
		// A timeout of 0 makes the take non-blocking, so initializing a queue that has no header
		// yet does not wait.
		deinitQueue(0);
		// [Object<queueName>, id, 1, 0]
		InnerNode queueTuple = new InnerNode(queueName, id, new LeafNode("1"), new LeafNode("0"));
		this.space.write(queueTuple, this.leaseTime);
	}

	/**
	 * Liefert true, wenn die Queue schon ein Mal mit <code>initQueue</code>
	 * initialisiert wurde, ansonsten false
	 *
	 * @return
	 * @throws TuplespaceException
	 */
	public boolean isPresent() throws TuplespaceException {
		return isPresent(getTimeout());
	}

	/**
	 * Liefert true, wenn die Queue schon ein Mal mit <code>initQueue</code>
	 * initialisiert wurde, ansonsten false
	 *
	 * @param timeout
	 * @return
	 * @throws TuplespaceException
	 */
	public boolean isPresent(long timeout) throws TuplespaceException {
		// A timeout of 0 or less checks once without blocking.
		if (timeout <= 0) {
			return (this.space.readIfExists(this.queueQueryTuple) != null);
		} else {
			if (this.space.read(this.queueQueryTuple, timeout) == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Löscht die Queue
	 *
	 * @throws TuplespaceException
	 */
	public void deinitQueue() throws TuplespaceException {
		deinitQueue(getTimeout());
	}

	/**
	 * Löscht die Queue
	 *
	 * @param timeout
	 *              Timeout für den Take auf der Queue
	 * @throws TuplespaceException
	 */
	public void deinitQueue(long timeout) throws TuplespaceException {
		if (timeout <= 0) {
			this.space.takeIfExists(this.queueQueryTuple);
		} else {
			this.space.take(this.queueQueryTuple, timeout);
		}
		// Elements of this id are removed one by one until none is left.
		while (this.space.takeIfExists(this.queueElemQueryTuple) != null) {
		}
	}

	/**
	 * Pusht ein Element auf die "Spitze" der Queue und liefert den Index zurück
	 *
	 * @param tuple
	 * @return
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public long push(Tree... tuple) throws TuplespaceException, TimeoutException {
		return push(getTimeout(), this.leaseTime, tuple);
	}

	/**
	 * Pusht ein Element auf die "Spitze" der Queue und liefert den Index zurück
	 *
	 * @param timeout
	 * @param tuple
	 * @return
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public long push(long timeout, Tree... tuple) throws TuplespaceException, TimeoutException {
		return push(timeout, this.leaseTime, tuple);
	}

	/**
	 * Pusht ein Element auf die "Spitze" der Queue und liefert den Index zurück
	 *
	 * @param timeout
	 * @param leaseTime
	 * @param tuple
	 * @return
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public long push(long timeout, long leaseTime, Tree... tuple) throws TuplespaceException, TimeoutException {
		// Taking the header tuple serves as the queue's lock: other push and pop calls on this
		// queue block until it is written back.
		InnerNode queue = (InnerNode) this.space.take(this.queueQueryTuple, timeout);
		if (queue == null) {
			throw new TimeoutException("queue take timed out");
		}
		// Header layout is [name, id, start, end]; position 3 holds the index of the last element
		// pushed.
		long end = Long.parseLong(((LeafNode) queue.getSubTree(3)).getUTF8Data());
		// Elements get consecutive indices from end + 1. With start 1 and end 4, pushing two trees
		// writes indices 5 and 6 and the header then reads end 6.
		try {
			for (Tree exp : tuple) {
				++end;
				// [Object<queueElemName>, id, end, exp]
				InnerNode temp = new InnerNode(this.queueElemName, this.id, new LeafNode(Long.toString(end)), exp);
				// Elements use the leaseTime argument, while the header below always uses
				// this.leaseTime.
				this.space.write(temp, leaseTime);
			}
		} finally {
			// The header is written back after the element writes, also when one of them failed, so
			// the queue does not stay locked. Indices that were not written are skipped by pop.
			((LeafNode) queue.getSubTree(3)).setUTF8Data(Long.toString(end));
			this.space.write(queue, this.leaseTime);
		}
		// Returns the index of the last element written. With no trees passed, end is unchanged
		// and the header is rewritten as it was.
		return end;
	}

	/**
	 * Entnimmt ein Element von der "Spitze" der Queue und liefert es zurück
	 *
	 * @return
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public Tree pop() throws TuplespaceException, TimeoutException {
		return pop(getTimeout());
	}

	/**
	 * Entnimmt ein Element von der "Spitze" der Queue und liefert es zurück
	 *
	 * @param timeout
	 * @return
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public Tree pop(long timeout) throws TuplespaceException, TimeoutException {
		InnerNode queue = (InnerNode) this.space.take(this.queueQueryTuple, timeout);
		if (queue == null) {
			throw new TimeoutException("queue take timed out");
		}
		long start = Long.parseLong(((LeafNode) queue.getSubTree(2)).getUTF8Data());
		long end = Long.parseLong(((LeafNode) queue.getSubTree(3)).getUTF8Data());
		// [Object<queueElemName>, id, start, ?]
		InnerNode temp = new InnerNode(this.queueElemName, this.id, new LeafNode(Long.toString(start)), new LeafNode("?"));
		InnerNode elem = null;
		// Indices whose element is gone are skipped. If none is found, start ends at end + 1 and
		// the queue counts as empty.
		try {
			while (start <= end) {
				((LeafNode) temp.getSubTree(2)).setUTF8Data(Long.toString(start));
				elem = (InnerNode) this.space.takeIfExists(temp);
				++start;
				if (elem != null) {
					break;
				}
			}
		} finally {
			// Start now points past the taken element, so the header has to be written back even when
			// nothing was found, or the queue stays locked.
			((LeafNode) queue.getSubTree(2)).setUTF8Data(Long.toString(start));
			this.space.write(queue, this.leaseTime);
		}
		if (elem == null) {
			return null;
		}
		// Start was already incremented past the taken element, so start - 1 is its index.
		this.lastReadElem = start - 1;
		return elem.getSubTree(3);
	}

	/**
	 * Liesst ein Element von der "Spitze" der Queue und liefert es zurück
	 *
	 * @return
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public Tree top() throws TuplespaceException, TimeoutException {
		return top(getTimeout());
	}

	/**
	 * Liesst ein Element von der "Spitze" der Queue und liefert es zurück
	 *
	 * @param timeout
	 * @return
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public Tree top(long timeout) throws TuplespaceException, TimeoutException {
		// Only reads the header, so top does not lock out push or pop and can race with them.
		InnerNode queue = (InnerNode) this.space.read(this.queueQueryTuple, timeout);
		if (queue == null) {
			throw new TimeoutException("queue read timed out");
		}
		long start = Long.parseLong(((LeafNode) queue.getSubTree(2)).getUTF8Data());
		long end = Long.parseLong(((LeafNode) queue.getSubTree(3)).getUTF8Data());
		// [Object<queueElemName>, id, start, ?]
		InnerNode temp = new InnerNode(this.queueElemName, this.id, new LeafNode(Long.toString(start)), new LeafNode("?"));
		InnerNode elem = null;
		// Same skipping as pop, but elements are only read, and start is not advanced once an
		// element is found.
		while (true) {
			if (start > end) {
				return null;
			}
			((LeafNode) temp.getSubTree(2)).setUTF8Data(Long.toString(start));
			elem = (InnerNode) this.space.readIfExists(temp);
			if (elem == null) {
				++start;
			}
			if (elem != null) {
				break;
			}
		}
		// Unlike pop, start still equals the found element's index here.
		this.lastReadElem = start;
		return elem.getSubTree(3);
	}

	public long getSize() throws TuplespaceException, TimeoutException {
		return getSize(getTimeout());
	}

	public long getSize(long timeout) throws TuplespaceException, TimeoutException {
		InnerNode queue = (InnerNode) this.space.read(this.queueQueryTuple, timeout);
		if (queue == null) {
			throw new TimeoutException("queue read timed out");
		}
		long start = Long.parseLong(((LeafNode) queue.getSubTree(2)).getUTF8Data());
		long end = Long.parseLong(((LeafNode) queue.getSubTree(3)).getUTF8Data());
		// An empty queue has start = end + 1, for example 1 and 0 after initQueue. With start 3
		// and end 5 the size is 3.
		return start > end ? 0 : end - start + 1;
	}

	/**
	 * Interface-Methode über push realisiert
	 * 
	 * @param tree
	 * @return
	 */
	@Override
	public boolean add(Tree tree) {
		try {
			// Timeouts and space errors become IllegalStateException, so true is the only value
			// ever returned.
			this.push(getTimeout(), tree);
			return true;
		} catch (TuplespaceException ex) {
			throw new IllegalStateException(ex);
		} catch (TimeoutException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Interface-Methode über peek() und mit NoSuchElementExeption bei Nicht-Existenz
	 * 
	 * @return
	 */
	@Override
	public Tree element() {
		Tree ret = this.peek();
		if (ret == null) {
			throw new NoSuchElementException();
		}
		return ret;
	}

	/**
	 * Interface-Methode, die add(Tree) aufruft
	 * 
	 * @param tree
	 * @return
	 */
	@Override
	public boolean offer(Tree tree) {
		// Unlike a bounded queue, offer throws on timeout instead of returning false.
		return add(tree);
	}

	/**
	 * Interface-Methode über top() realisiert
	 * 
	 * @return
	 */
	@Override
	public Tree peek() {
		try {
			// Returns null on an empty queue, because top does.
			return this.top();
		} catch (TuplespaceException ex) {
			throw new IllegalStateException(ex);
		} catch (TimeoutException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Interface-Methode über pop() realisiert
	 * 
	 * @return
	 */
	@Override
	public Tree poll() {
		try {
			// Returns null on an empty queue, because pop does.
			return this.pop();
		} catch (TuplespaceException ex) {
			throw new IllegalStateException(ex);
		} catch (TimeoutException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Interface-Methode über poll() realisiert
	 * 
	 * @return
	 */
	@Override
	public Tree remove() {
		Tree ret = this.poll();
		if (ret == null) {
			throw new NoSuchElementException();
		}
		return ret;
	}

	/**
	 * Interface-Methode über add(Tree) realisiert (true, wenn die Collection nicht leer ist)
	 * 
	 * @param trees
	 * @return
	 */
	@Override
	public boolean addAll(Collection<? extends Tree> trees) {
		// Returns false only for an empty collection. Each tree is pushed separately, so other
		// pushers can interleave.
		if (trees.isEmpty()) {
			return false;
		}
		for (Tree exp : trees) {
			add(exp);
		}
		return true;
	}

	/**
	 * Interface-Methode über initQueue() realisiert
	 */
	@Override
	public void clear() {
		try {
			initQueue();
		} catch (TuplespaceException ex) {
			// Any failure while re-initializing is reported as UnsupportedOperationException.
			throw new UnsupportedOperationException(ex);
		}
	}

	/**
	 * Interface-Methode (nicht in TuplespaceQueue unterstützt)
	 * 
	 * @param o
	 * @return
	 */
	@Override
	public boolean contains(Object o) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	/**
	 * Interface-Methode (nicht in TuplespaceQueue unterstützt)
	 * 
	 * @param c
	 * @return
	 */
	@Override
	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	/**
	 * Interface-Methode, die getSize() == 0 überprüft (Exceptions als IllegalStateExceptions)
	 * 
	 * @return
	 */
	@Override
	public boolean isEmpty() {
		try {
			return getSize() == 0;
		} catch (TuplespaceException ex) {
			throw new IllegalStateException(ex);
		} catch (TimeoutException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Interface-Methode (nicht unterstützt in TuplespaceQueue)
	 * 
	 * @return
	 */
	@Override
	public Iterator<Tree> iterator() {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	/**
	 * Interface-Methode (nicht unterstützt in TuplespaceQueue)
	 * 
	 * @param c
	 * @return
	 */
	@Override
	public boolean remove(Object c) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	/**
	 * Interface-Methode (nicht unterstützt in TuplespaceQueue)
	 * 
	 * @param c
	 * @return
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	/**
	 * Interface-Methode (nicht unterstützt in TuplespaceQueue)
	 * 
	 * @param c
	 * @return
	 */
	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	/**
	 * Interface-Methode über getSize() realisiert (Exceptions als IllegalStateExceptions)
	 * 
	 * @return
	 */
	@Override
	public int size() {
		try {
			// The long size is narrowed to int by a plain cast.
			return (int) this.getSize();
		} catch (TuplespaceException ex) {
			throw new IllegalStateException(ex);
		} catch (TimeoutException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Interface-Methode (nicht unterstützt in TuplespaceQueue)
	 * 
	 * @return
	 */
	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	/**
	 * Interface-Methode (nicht unterstützt in TuplespaceQueue)
	 * 
	 * @param a
	 * @return
	 */
	@Override
	public <T> T[] toArray(T[] a) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the id
	 */
	public Tree getId() {
		return this.id;
	}

	/**
	 * @return the lastReadElem
	 */
	public long getLastReadElem() {
		return this.lastReadElem;
	}

	/* *****************************
	 * OBSERVERHANDHABUNG
	 * ***************************** */
	@Override
	public void addObserver(Observer<TuplespaceEvent> observer) {
		// Registers with Filter.EMPTY. removeObserver(observer) removes exactly this pairing.
		addObserver(observer, Filter.EMPTY);
	}

	@Override
	public void addObserver(Observer<TuplespaceEvent> observer, Filter filter) {
		synchronized (this.observers) {
			this.observers.add(new Pair<Observer<TuplespaceEvent>, Filter>(observer, filter));
		}
	}

	@Override
	public void removeObserver(Observer<TuplespaceEvent> observer) {
		removeObserver(observer, Filter.EMPTY);
	}

	@Override
	public void removeObserver(Observer<TuplespaceEvent> observer, Filter filter) {
		synchronized (this.observers) {
			Iterator<Pair<Observer<TuplespaceEvent>, Filter>> it = this.observers.iterator();
			while (it.hasNext()) {
				Pair<Observer<TuplespaceEvent>, Filter> p = it.next();
				// A null filter removes every pairing of this observer, and any other filter
				// removes only pairings with an equal filter.
				if (p.getFirst().equals(observer) && (filter == null || p.getSecond().equals(filter))) {
					it.remove();
				}
			}
		}
	}

	@Override
	public void removeAllObserver(Observer<TuplespaceEvent> observer) {
		synchronized (this.observers) {
			Iterator<Pair<Observer<TuplespaceEvent>, Filter>> it = this.observers.iterator();
			while (it.hasNext()) {
				Pair<Observer<TuplespaceEvent>, Filter> p = it.next();
				if (p.getFirst().equals(observer)) {
					it.remove();
				}
			}
		}
	}

	public boolean hasObservers() {
		synchronized (this.observers) {
			return !this.observers.isEmpty();
		}
	}
}
