package de.milaro.devices.eib.devices;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.devices.eib.EIB;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract class for EIB-devices. This class offers some useful features to
 * implement EIB devices. E.g. there is a method to wait for the inititalization
 * of the object (at the first time) that can be omitted.
 *
 * @param <E>
 *            Type of event class broadcasted by this class
 */
public abstract class EIBDevice<E extends Event> extends AbstractObservable<E> implements Observer<EIB.EIBEvent> {
	private static final Logger LOGGER = LogManager.getLogger(EIBDevice.class);

	private EIB eibClient;

	private String eibClientID;
	protected boolean initialized = false;
	protected Object initializedWaitObject = new Object();

	/**
	 * One request per response address, shared by all threads waiting on it.
	 */
	private Map<String, BlockingReadRequest> blockingReadRequestMap = Collections
			.synchronizedMap(new HashMap<String, BlockingReadRequest>());

	private List<EIBAction> pendingActions = Collections.synchronizedList(new LinkedList<EIBAction>());;

	/**
	 * questioncount is the number of threads still waiting on this request. The last one to leave,
	 * or the sender if the read could not be sent, removes the map entry.
	 */
	private class BlockingReadRequest {
		EIB.EIBEvent data = null;
		int questioncount = 1;
		boolean failed = false;
	}

	protected static class EIBAction {
		private String address;
		private boolean write;
		private String stringData;
		private long longData;

		private EIBAction(String address, boolean write, String stringData, long longData) {
			this.address = address;
			this.write = write;
			this.stringData = stringData;
			this.longData = longData;
		}

		public EIBAction(String address) {
			this(address, false, null, 0);
		}

		public EIBAction(String address, String data) {
			this(address, true, data, 0);
		}

		public EIBAction(String address, long data) {
			this(address, true, null, data);
		}

		/**
		 * Fails when no gateway is set. A read carries no data; a write sends stringData if
		 * present, else longData.
		 */
		public void execute(EIB eibClient) throws EIB.EIBException {
			if (eibClient == null)
				throw new EIB.EIBException("no EIB Gateway present");
			try {
				if (write) {
					if (stringData == null)
						eibClient.sendWriteMessage(address, longData);
					else
						eibClient.sendWriteMessage(address, stringData);
				} else
					eibClient.sendReadMessage(address);
			} catch (NullPointerException npe) {
				throw new EIB.EIBException("caught NullPointerException, may be caused by a race condition", npe);
			}
		}
	}

	/**
	 * An action is removed only after it was sent. If one throws, it and all later ones stay
	 * queued for the next setEIBGateway.
	 */
	private void executePendingActions() throws EIB.EIBException {
		synchronized (pendingActions) {
			while (pendingActions.size() > 0) {
				EIBAction action = pendingActions.get(0);
				action.execute(eibClient);
				pendingActions.remove(0);
			}
		}
	}

	public EIBDevice() {
		this(null);
	}

	public EIBDevice(EIB eibClient) {
		eibClientID = null;
		if (eibClient != null)
			setEIBGateway(eibClient, null);
	}

	/**
	 * The observer is added before the queue is flushed. A gateway passed to the constructor gets
	 * a null ID.
	 */
	public void setEIBGateway(EIB eibClient, String ID) {
		this.eibClient = eibClient;
		eibClientID = ID;
		this.eibClient.addObserver(this);
		try {
			executePendingActions();
		} catch (EIB.EIBException e) {
			LOGGER.warn("error while sending pending EIB messages", e);
		}
	}

	/**
	 * Only clears the reference when the IDs match; the observer registration stays. A null ID
	 * throws here.
	 */
	public void removeEIBGateway(String ID) {
		if (ID.equals(eibClientID)) {
			this.eibClient = null;
		}
	}

	protected void sendEIBMessage(EIBAction action, boolean immediately) throws EIB.EIBException {
		// With immediately set and no gateway, the action throws instead of being queued.
		if (immediately || eibClient != null) {
			action.execute(eibClient);
		} else {
			pendingActions.add(action);
		}
	}

	/**
	 * Requests the status and provides the ability to wait until the object
	 * is initialized.
	 * 
	 * @param waitForInitialization
	 *            true->method waits until the object is initialized
	 *            false->method returns without waiting
	 * @throws InterruptedException
	 *             if waiting raises an InterruptedException
	 */
	protected void initialize(boolean waitForInitialization) throws InterruptedException {
		// The read request goes out before waiting, so the answer that sets initialized can
		// arrive.
		refreshStatus();
		if (waitForInitialization)
			waitForInitialization();
	}

	/**
	 * Method to check if object is already initalized
	 * 
	 * @return if object is initialzed
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Waits for the object until it is initialized
	 * 
	 * @throws InterruptedException
	 *             if waiting raises an InterruptedException
	 */
	public void waitForInitialization() throws InterruptedException {
		waitForInitialization(-1);
	}

	/**
	 * Waits for the object until it is initialized
	 * 
	 * @param maxWaitTimeMillis
	 *            Waiting time in milliseconds before waiting is given up.
	 * @throws InterruptedException
	 *             if waiting raises an InterruptedException
	 */
	public void waitForInitialization(long maxWaitTimeMillis) throws InterruptedException {
		// Waits only once. After a timeout it returns even if still uninitialized, so callers must
		// check isInitialized. A value of zero or less waits without limit.
		synchronized (initializedWaitObject) {
			if (!initialized) {
				if (maxWaitTimeMillis > 0)
					initializedWaitObject.wait(maxWaitTimeMillis);
				else
					initializedWaitObject.wait();
			}
			// pass the notification on to other threads waiting for initialization
			initializedWaitObject.notify();
		}
	}

	public EIB.EIBEvent blockingReadFromEIB(String readAddress) throws InterruptedException, EIB.EIBException {
		return blockingReadFromEIB(readAddress, readAddress, -1);
	}

	public EIB.EIBEvent blockingReadFromEIB(String readAddress, long maxWaitTimeMillis) throws InterruptedException,
			EIB.EIBException {
		return blockingReadFromEIB(readAddress, readAddress, maxWaitTimeMillis);
	}

	public EIB.EIBEvent blockingReadFromEIB(String readAddress, String responseAddress) throws InterruptedException,
			EIB.EIBException {
		return blockingReadFromEIB(readAddress, responseAddress, -1);
	}

	/**
	 * The first caller for a response address registers the request and sends the read; later
	 * callers join it. The answer may come on a different address than the one read. The result is
	 * null if the wait timed out before a Write arrived.
	 */
	public EIB.EIBEvent blockingReadFromEIB(String readAddress, String responseAddress, long maxWaitTimeMillis)
			throws InterruptedException, EIB.EIBException {
		EIB.EIBEvent ret = null;
		BlockingReadRequest brr;
		boolean send = false;
		synchronized (blockingReadRequestMap) {
			if (!blockingReadRequestMap.containsKey(responseAddress)) {
				brr = new BlockingReadRequest();
				blockingReadRequestMap.put(responseAddress, brr);
				send = true;
			} else {
				brr = blockingReadRequestMap.get(responseAddress);
				brr.questioncount++;
			}
		}
		// Sent outside the map lock: notify() takes that lock on the gateway's read thread, which
		// must go on reading to pass the gateway the "OK" this send waits for.
		if (send) {
			boolean sent = false;
			try {
				sendEIBMessage(new EIBAction(readAddress), false);
				sent = true;
			} finally {
				if (!sent) {
					synchronized (blockingReadRequestMap) {
						blockingReadRequestMap.remove(responseAddress);
					}
					synchronized (brr) {
						brr.failed = true;
						brr.notifyAll();
					}
				}
			}
		}
		synchronized (brr) {
			// The answer may already have come while the read was being sent.
			long deadline = System.currentTimeMillis() + maxWaitTimeMillis;
			while (brr.data == null && !brr.failed) {
				if (maxWaitTimeMillis > 0) {
					long rest = deadline - System.currentTimeMillis();
					if (rest <= 0)
						break;
					brr.wait(rest);
				} else
					brr.wait();
			}

			synchronized (blockingReadRequestMap) {
				ret = brr.data;

				// wake the next thread waiting for the same response address
				brr.questioncount--;
				// Each woken thread wakes the next, since notify releases only one waiter.
				if (brr.questioncount <= 0)
					blockingReadRequestMap.remove(responseAddress);
				else
					brr.notify();
			}
		}
		return ret;
	}

	/**
	 * This algorithm have to get the eib-status information of time. If the
	 * object is initialized (the value can be read and final initialization is
	 * performed then this value should be communicated (e.g. by notifying an
	 * initializedWaitObject)
	 * 
	 * @return if several requests could be made
	 */
	public abstract boolean refreshStatus();

	/**
	 * performs clean up if implemented, e.g., free resources, stop threads
	 */
	public void cleanup() {
		// not implemented
	}

	@Override
	public void notify(Observable<? extends EIB.EIBEvent> sender, EIB.EIBEvent e, Filter filter) {
		// answer pending blocking read requests
		if (e.getEventType() == EIB.EIBEvent.EIBEventType.Write) {
			BlockingReadRequest brr = null;
			synchronized (blockingReadRequestMap) {
				if (blockingReadRequestMap.containsKey(e.getGroupAddress())) {
					brr = blockingReadRequestMap.get(e.getGroupAddress());
				}
			}
			if (brr != null) {
				synchronized (brr) {
					brr.data = e;
					brr.notify();
				}
			}
		}

		if (e.getEventType() == EIB.EIBEvent.EIBEventType.Info && "reconnect".equals(e.getData())) {
			refreshStatus();
		}
	}
}
