package de.milaro.services.simpletuplespace;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.type.Pair;
import de.milaro.core.tuplespace.TuplespaceException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class LeasetimeManager extends Thread {

	private static final Logger LOGGER = LogManager.getLogger(LeasetimeManager.class);

	private SimpleTuplespace space;
	private AtomicLong next;
	ArrayList<Pair<Tree, Long>> leases;

	LeasetimeManager(SimpleTuplespace space) {
		super("LeasetimeManager");

		setDaemon(true);
		this.space = space;
		this.leases = new ArrayList<Pair<Tree, Long>>();
		next = new AtomicLong(Long.MAX_VALUE);
	};

	@Override
	public void run() {
		while (true) {
			// test for active leases
			if (System.currentTimeMillis() < next.get()) {
				// synchronize leases and wait till a lease expires
				synchronized (leases) {
					try {
						long delay = next.get() - System.currentTimeMillis();
						if (delay > 0) {
							leases.wait(delay);
						}
					} catch (InterruptedException e) {
					}
				}
				// when we return here we have either new leases or some are
				// expired
				continue;
			}

			long next_ = Long.MAX_VALUE;
			LinkedList<Tree> remove = new LinkedList<Tree>();
			synchronized (leases) {
				long now = System.currentTimeMillis();
				Iterator<Pair<Tree, Long>> it = leases.iterator();
				// collect expired leases
				while (it.hasNext()) {
					Pair<Tree, Long> p = it.next();
					long t = p.getSecond();
					if (t <= now) {
						remove.add(p.getFirst());
						it.remove();
					} else {
						// check for next upcoming expire date of leases
						if (t < next_) {
							next_ = t;
						}
					}
				}
				// update the next date for an expiring lease
				next.set(next_);
			}

			// remove expired expressions from space
			synchronized (space) {
				for (Tree t : remove) {
					try {
						space.takeLeased(t);
					} catch (TuplespaceException e) {
						// should not happen
						LOGGER.error("Could not remove expired Tuple " + t, e);
					}
				}
			}
		}
	}

	void addLease(Tree e, long time) {
		// calculate the end of the lease in an overflow-proof way
		long now = System.currentTimeMillis();
		long t;
		if (now > Long.MAX_VALUE - time) {
			t = Long.MAX_VALUE;
		} else {
			t = now + time;
		}

		// leases ending more than about 100 years from now are not tracked
		if (t - 3155673600000L > now) {
			return;
		}

		synchronized (leases) {
			leases.add(new Pair<Tree, Long>(e, new Long(t)));
			if (t < next.get()) {
				next.set(t);
				leases.notifyAll();
			}
		}
	}
}
