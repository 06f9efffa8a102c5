package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.OneToOneProcessor;
import de.milaro.core.datahandling.typetree.SIUnit;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Operator generates periodic data from non periodic data inputPort. The operator can be used
 * online and offline. Each generated data item can contain a 'seen since count' value and / or the
 * 'time' of its generation. Before the first input data item, and for values whose validity has
 * expired, an initial value (given in the constructor or made of unset elements) is used.
 */
public class Resampler extends OneToOneProcessor<DataItem> {
	
	/**
	 * This handler manages "synchronous" Resampler operators, i.e. resampler ruled by this
	 * handler will wait until all ruled Resampler instances arrived at the same time and will
	 * continue (using the same resampling time for new data item production) at this time.
	 */
	public static class SynchroniousResamplingHandler {
		/**
		 * Every Resampler registers here through its constructor; a round is complete once all of
		 * them have proposed.
		 */
		private LinkedList<Resampler> resampler = new LinkedList<Resampler>();
		/**
		 * Resamplers that proposed in the current offline round. It is null for a handler built
		 * with online true until a Resampler using it is set offline; proposeTime and hasProposed
		 * need it.
		 */
		private Set<Resampler> beginProposals;
		private long extremaTime;
		/**
		 * Offline rounds alternate: true collects start times and keeps the minimum, false
		 * collects end times and keeps the maximum.
		 */
		private boolean mode;
		
		/**
		 * Creates a new instance of this handler. The handler will be either used online/real time
		 * or offline/finite.
		 * 
		 * @param online
		 */
		public SynchroniousResamplingHandler(boolean online) {
			if (!online) {
				beginProposals = new HashSet<Resampler>();
				extremaTime = Long.MAX_VALUE;
				mode = true;
			}
		}
		
		private void addResampler(Resampler r) {
			resampler.add(r);
		}
		
		private synchronized void removeResampler(Resampler r) {
			resampler.remove(r);
			if (beginProposals != null) {
				beginProposals.remove(r);
				if (!beginProposals.isEmpty()) {
					// Re-proposing the current extremum keeps it, and completes the round once all
					// remaining Resamplers have proposed.
					Resampler p = beginProposals.iterator().next();
					beginProposals.remove(p);
					proposeTime(p, extremaTime);
				}
			}
		}
		
		private synchronized void postTimeToAll(long time) {
			for (Resampler r : resampler) {
				// Only Resamplers that have not started yet (currentTime 0) take the shared start,
				// so running ones keep their own clock.
				if (r.currentTime == 0) {
					r.currentTime = time;
				}
			}
		}
		
		private synchronized void proposeTime(Resampler r, long time) {
			
			beginProposals.add(r);
			
			if (mode) {
				extremaTime = Math.min(extremaTime, time);
			} else {
				extremaTime = Math.max(extremaTime, time);
			}
			
			// When the last registered Resampler has proposed, the round result goes to all of
			// them and their executors resume. E.g. start proposals 1000, 1200 and 900 set every
			// currentTime to 900; end proposals 5000 and 5200 set every lastTime to 5200.
			if (beginProposals.size() == resampler.size()) {
				for (Resampler sampler : resampler) {
					if (mode) {
						sampler.currentTime = extremaTime;
					} else {
						sampler.lastTime = extremaTime;
					}
					
					sampler.getOperationExecutor().goOn();
				}
				
				// A fresh set, plus the neutral start value for the next round: MAX_VALUE before a
				// minimum, MIN_VALUE before a maximum.
				beginProposals = new HashSet<Resampler>();
				mode = !mode;
				if (mode) {
					extremaTime = Long.MAX_VALUE;
				} else {
					extremaTime = Long.MIN_VALUE;
				}
			}
			
		}
		
		private synchronized boolean hasProposed(Resampler r) {
			return beginProposals.contains(r);
		}
		
	}
	
	private long period;
	
	/**
	 * Next resampling time in ms; 0 means not started yet.
	 */
	private long currentTime;
	/**
	 * Per input leaf, how long in ms a value stays usable after its timestamp; a negative value
	 * never expires.
	 */
	private long[] inputValidity;
	
	private DataItem currentDataItem;
	private DataItem initialValue;
	private DataItem nextDataItem;
	
	/**
	 * Offline: per column, whether currentDataItem's value is still used. Once false, it stays
	 * false until a newer item takes over.
	 */
	private boolean[] isCurrentDataItemValid;
	
	/**
	 * Offline end time agreed through the handler; it is 0 while input is still arriving.
	 */
	private long lastTime;
	
	/**
	 * Online: produced items wait here while the output port is busy, and leave one per call.
	 */
	private Queue<DataItem> internalBuffer;
	
	/**
	 * Online: the input has ended; items still in internalBuffer go out before the end marker.
	 */
	private boolean inputEnded;
	
	/**
	 * Items produced since the last input item; the first one after an input sees 0.
	 */
	private int seenSince;
	
	private boolean withSeen;
	private boolean seenNotSeenMode;
	private boolean withTime;
	private boolean online;
	
	private SynchroniousResamplingHandler synchroniousHandler;
	
	/**
	 * Creates a new (offline-, sequential-)instance of this operator.
	 */
	public Resampler() {
		super("non-periodic data", "periodic data", DataItem.class);
	}
	
	/**
	 * Creates a new instance of this operator.
	 * 
	 * @param period
	 *            resampling period, the operator will generate data items after the period has
	 *            expired
	 * @param seenSince
	 *            add the number of data items generated since the last input item (0 for the first
	 *            one)
	 * @param seenNotSeen
	 *            instead of the seenSince count, add true for the first generated data item after
	 *            an input item and false for later ones (use only if seenSince is true)
	 * @param time
	 *            add the time of the generated data item to its content
	 * @param initialValue
	 *            the initial value used before the first input item and for values whose validity
	 *            has expired; if null, unset elements are used
	 * 
	 */
	public Resampler(long period, boolean seenSince, boolean seenNotSeen, boolean time,
			DataItem initialValue) {
		this(period, seenSince, seenNotSeen, time, initialValue, true, null);
	}
	
	/**
	 * Creates a new instance of this operator. Unset elements are used as initial values.
	 * 
	 * @param period
	 *            resampling period, the operator will generate data items after the period has
	 *            expired
	 * @param seenSince
	 *            add the number of data items generated since the last input item (0 for the first
	 *            one)
	 * @param seenNotSeen
	 *            instead of the seenSince count, add true for the first generated data item after
	 *            an input item and false for later ones (use only if seenSince is true)
	 * @param time
	 *            add the time of the generated data item to its content
	 */
	public Resampler(long period, boolean seenSince, boolean seenNotSeen, boolean time) {
		this(period, seenSince, seenNotSeen, time, (DataItem) null, null);
	}
	
	/**
	 * Creates a new instance of this operator. Unset elements are used as initial values.
	 * 
	 * @param period
	 *            resampling period, the operator will generate data items after the period has
	 *            expired
	 * @param seenSince
	 *            add the number of data items generated since the last input item (0 for the first
	 *            one)
	 * @param seenNotSeen
	 *            instead of the seenSince count, add true for the first generated data item after
	 *            an input item and false for later ones (use only if seenSince is true)
	 * @param time
	 *            add the time of the generated data item to its content
	 * @param online
	 *            the generated data item should be used online (live) or offline (at the end of
	 *            sequential processing)
	 * @param finite
	 *            not used
	 */
	public Resampler(long period, boolean seenSince, boolean seenNotSeen, boolean time,
			boolean online, boolean finite) {
		this(period, seenSince, seenNotSeen, time, null, online, null);
	}
	
	/**
	 * Creates a new instance of this operator.
	 * 
	 * @param period
	 *            resampling period, the operator will generate data items after the period has
	 *            expired
	 * @param seenSince
	 *            add the number of data items generated since the last input item (0 for the first
	 *            one)
	 * @param seenNotSeen
	 *            instead of the seenSince count, add true for the first generated data item after
	 *            an input item and false for later ones (use only if seenSince is true)
	 * @param time
	 *            add the time of the generated data item to its content
	 * @param initialValue
	 *            the initial value used before the first input item and for values whose validity
	 *            has expired; if null, unset elements are used
	 * @param synchronousHandler
	 *            useful if output data items of many different Resampler instances should be 'time
	 *            consistent' (this means output data from an earlier 'timestamp' -and respect
	 *            latency- can be used for data items with later 'timestamp').
	 */
	public Resampler(long period, boolean seenSince, boolean seenNotSeen, boolean time,
			DataItem initialValue, SynchroniousResamplingHandler synchronousHandler) {
		this(period, seenSince, seenNotSeen, time, initialValue, true, synchronousHandler);
	}
	
	/**
	 * Creates a new instance of this operator. Unset elements are used as initial values.
	 * 
	 * @param period
	 *            resampling period, the operator will generate data items after the period has
	 *            expired
	 * @param seenSince
	 *            add the number of data items generated since the last input item (0 for the first
	 *            one)
	 * @param seenNotSeen
	 *            instead of the seenSince count, add true for the first generated data item after
	 *            an input item and false for later ones (use only if seenSince is true)
	 * @param time
	 *            add the time of the generated data item to its content
	 * @param synchronousHandler
	 *            useful if output data items of many different Resampler instances should be 'time
	 *            consistent' (this means output data from an earlier 'timestamp' -and respect
	 *            latency- can be used for data items with later 'timestamp').
	 */
	public Resampler(long period, boolean seenSince, boolean seenNotSeen, boolean time,
			SynchroniousResamplingHandler synchronousHandler) {
		this(period, seenSince, seenNotSeen, time, null, synchronousHandler);
	}
	
	/**
	 * Creates a new instance of this operator. Unset elements are used as initial values.
	 * 
	 * @param period
	 *            resampling period, the operator will generate data items after the period has
	 *            expired
	 * @param seenSince
	 *            add the number of data items generated since the last input item (0 for the first
	 *            one)
	 * @param seenNotSeen
	 *            instead of the seenSince count, add true for the first generated data item after
	 *            an input item and false for later ones (use only if seenSince is true)
	 * @param time
	 *            add the time of the generated data item to its content
	 * @param online
	 *            the generated data item should be used online (live) or offline (at the end of
	 *            sequential processing)
	 * @param synchronousHandler
	 *            useful if output data items of many different Resampler instances should be 'time
	 *            consistent' (this means output data from an earlier 'timestamp' -and respect
	 *            latency- can be used for data items with later 'timestamp').
	 */
	public Resampler(long period, boolean seenSince, boolean seenNotSeen, boolean time,
			boolean online, SynchroniousResamplingHandler synchronousHandler) {
		this(period, seenSince, seenNotSeen, time, null, online, synchronousHandler);
	}
	
	/**
	 * Creates a new instance of this operator.
	 * 
	 * @param period
	 *            resampling period, the operator will generate data items after the period has
	 *            expired
	 * @param seenSince
	 *            add the number of data items generated since the last input item (0 for the first
	 *            one)
	 * @param seenNotSeen
	 *            instead of the seenSince count, add true for the first generated data item after
	 *            an input item and false for later ones (use only if seenSince is true)
	 * @param time
	 *            add the time of the generated data item to its content
	 * @param online
	 *            the generated data item should be used online (live) or offline (at the end of
	 *            sequential processing)
	 * @param initialValue
	 *            the initial value used before the first input item and for values whose validity
	 *            has expired; if null, unset elements are used
	 */
	public Resampler(long period, boolean seenSince, boolean seenNotSeen, boolean time,
			DataItem initialValue, boolean online) {
		this(period, seenSince, seenNotSeen, time, initialValue, online, null);
	}
	
	/**
	 * Creates a new instance of this operator.
	 * 
	 * @param period
	 *            resampling period, the operator will generate data items after the period has
	 *            expired
	 * @param seenSince
	 *            add the number of data items generated since the last input item (0 for the first
	 *            one)
	 * @param seenNotSeen
	 *            instead of the seenSince count, add true for the first generated data item after
	 *            an input item and false for later ones (use only if seenSince is true)
	 * @param time
	 *            add the time of the generated data item to its content
	 * @param initialValue
	 *            the initial value used before the first input item and for values whose validity
	 *            has expired; if null, unset elements are used
	 * @param online
	 *            the generated data item should be used online (live) or offline (at the end of
	 *            sequential processing)
	 * @param synchronousHandler
	 *            useful if output data items of many different Resampler instances should be 'time
	 *            consistent' (this means output data from an earlier 'timestamp' -and respect
	 *            latency- can be used for data items with later 'timestamp').
	 */
	public Resampler(long period, boolean seenSince, boolean seenNotSeen, boolean time,
			DataItem initialValue, boolean online, SynchroniousResamplingHandler synchronousHandler) {
		this();
		this.period = period;
		withSeen = seenSince;
		seenNotSeenMode = seenNotSeen;
		withTime = time;
		this.online = online;
		this.initialValue = initialValue;
		currentDataItem = null;
		internalBuffer = new LinkedList<DataItem>();
		
		synchroniousHandler = synchronousHandler;
		
		if (synchroniousHandler == null) {
			// Every instance gets a handler, a private one if none is shared, so executeOffline
			// can call it without a null check.
			synchroniousHandler = new SynchroniousResamplingHandler(online);
		}
		
		synchroniousHandler.addResampler(this);
	}
	
	/**
	 * @return the resampling period
	 */
	public long getPeriod() {
		return period;
	}
	
	/**
	 * Sets the resampling period (cause a reset).
	 * 
	 * @param value
	 *            the resampling period to set
	 */
	public void setPeriod(long value) {
		period = value;
		requestReset();
	}
	
	/**
	 * @return the initial value
	 */
	public DataItem getInitialValue() {
		return initialValue;
	}
	
	/**
	 * Sets the initial value (cause a reset).
	 * 
	 * @param initialValue
	 *            the initial value to set
	 */
	public void setInitialValue(DataItem initialValue) {
		this.initialValue = initialValue;
		requestReset();
	}
	
	/**
	 * @return the current counter for the 'seenSince' attribute.
	 */
	public int getSeenSince() {
		return seenSince;
	}
	
	/**
	 * Sets the current counter for the 'seenSince' attribute (cause a reset!).
	 * 
	 * @param seenSince
	 *            the current counter one wants to set
	 */
	public void setSeenSince(int seenSince) {
		this.seenSince = seenSince;
		requestReset();
	}
	
	/**
	 * @return the current setting for 'withSeen'.
	 */
	public boolean isWithSeen() {
		return withSeen;
	}
	
	/**
	 * Sets the value for 'seenSince' activation (cause a reset!).
	 * 
	 * @param withSeen
	 *            should 'seenSince' being generated
	 */
	public void setWithSeen(boolean withSeen) {
		this.withSeen = withSeen;
		requestReset();
	}
	
	/**
	 * @return the current setting for 'seenNotSeen'.
	 */
	public boolean isSeenNotSeenMode() {
		return seenNotSeenMode;
	}
	
	/**
	 * Sets the value for 'seenNotSeen' activation (cause a reset!).
	 * 
	 * @param seenNotSeenMode
	 *            should 'seenNotSeen' being generated
	 */
	public void setSeenNotSeenMode(boolean seenNotSeenMode) {
		this.seenNotSeenMode = seenNotSeenMode;
		requestReset();
	}
	
	/**
	 * @return value for 'time' activation
	 */
	public boolean isWithTime() {
		return withTime;
	}
	
	/**
	 * Sets value for 'time' activation (cause a reset!).
	 * 
	 * @param withTime
	 *            should 'time' being generated
	 */
	public void setWithTime(boolean withTime) {
		this.withTime = withTime;
		requestReset();
	}
	
	/**
	 * @return value for 'online' use
	 */
	public boolean isOnline() {
		return online;
	}
	
	/**
	 * Sets value for 'online' use (cause a reset!).
	 * 
	 * @param online
	 *            should 'online' being generated
	 */
	public void setOnline(boolean online) {
		this.online = online;
		if (!online && synchroniousHandler != null && synchroniousHandler.beginProposals == null) {
			synchroniousHandler.beginProposals = new HashSet<Resampler>();
			synchroniousHandler.extremaTime = Long.MAX_VALUE;
			synchroniousHandler.mode = true;
		}
		requestReset();
	}
	
	/**
	 * @return the current synchronizing handler for this Resampler instance
	 */
	public SynchroniousResamplingHandler getSynchroniousHandler() {
		return synchroniousHandler;
	}
	
	/**
	 * Sets the current synchronizing handler for this Resampler instance (cause a reset!).
	 * 
	 * @param handler
	 *            the currently set handler
	 */
	public void setSynchroniousHandler(SynchroniousResamplingHandler handler) {
		if (this.synchroniousHandler != null) {
			this.synchroniousHandler.removeResampler(this);
		}
		this.synchroniousHandler = handler;
		if (handler != null) {
			handler.addResampler(this);
		}
		requestReset();
	}
	
	@Override
	public void rePrepare() {
		// Zero times mark a fresh start for both the online and offline paths.
		seenSince = 0;
		currentTime = 0L;
		lastTime = 0L;
		inputEnded = false;
		nextDataItem = null;
		if (!online) {
			currentDataItem = null;
		}
		if (synchroniousHandler != null && !synchroniousHandler.resampler.contains(this)) {
			synchroniousHandler.addResampler(this);
		}
		
		List<TypeLeaf> leafs = inputPort.getOpposedTypeTree().getFlat();
		inputValidity = new long[leafs.size()];
		isCurrentDataItemValid = new boolean[inputValidity.length];
		
		for (int i = 0; i < inputValidity.length; i++) {
			inputValidity[i] = leafs.get(i).getValidity();
			
			isCurrentDataItemValid[i] = false;
		}
		
		// A generated initial value is stored in the field, so later resets keep it instead of
		// rebuilding it.
		if (initialValue == null) {
			Object[] values = new Object[inputPort.getOpposedTypeTree().getNumberOfLeafs()];
			for (int i = 0; i < values.length; i++) {
				values[i] = new DataItem.UnSetElement();
			}
			
			initialValue = new DataItem(0, values);
		}
	}
	
	private long executeOnline() {
		long time = System.currentTimeMillis();
		
		if (inputPort.isAvailable()) {
			currentDataItem = inputPort.getData();
			
			if (currentDataItem == null) {
				// The end marker follows the items still buffered, see below.
				inputEnded = true;
			}
			
			seenSince = 0;
		}
		
		if (currentDataItem == null) {
			if (inputEnded && outputPort.isAvailable()) {
				DataItem item = internalBuffer.poll();
				outputPort.setData(item);
				inputEnded = item != null;
			}
			return 0;
		}
		
		long nextWakeUp = 0;
		
		// The first call produces at once because currentTime is 0; later calls produce only when
		// the scheduled time is reached.
		if (time >= currentTime) {
			
			Object[] newEntries = new Object[currentDataItem.get().length];
			
			for (int i = 0; i < newEntries.length; i++) {
				// Values older than their validity fall back to the initial value; e.g. validity
				// 500, an item at 1000 and now 1600 give the initial value.
				if (inputValidity[i] >= 0 && currentDataItem != null
						&& time - currentDataItem.getTimestamp() > inputValidity[i]) {
					newEntries[i] = initialValue.get(i);
				} else {
					newEntries[i] = currentDataItem.get(i);
				}
			}
			
			internalBuffer.add(produceNextDataItem(newEntries, time));
			
			// The first start time is shared through the handler, which also sets this instance,
			// so linked online Resamplers tick on the same grid.
			if (currentTime == 0) {
				if (synchroniousHandler != null) {
					synchroniousHandler.postTimeToAll(time);
				} else {
					currentTime = time;
				}
			}
			
			currentTime += period;
			nextWakeUp = currentTime;
		}
		
		if (outputPort.isAvailable() && internalBuffer.size() != 0) {
			outputPort.setData(internalBuffer.poll());
		}
		
		// Tells the executor when to wake next; it is 0 when no item was due.
		return nextWakeUp;
	}
	
	private long executeOffline() {
		if (!outputPort.isAvailable()) {
			return 0;
		}
		
		// Once the clock has passed the agreed end time, a null marks the end of output.
		if (lastTime != 0 && currentTime > lastTime) {
			outputPort.setData(null);
			return 0;
		}
		
		// Waiting for the other Resamplers to finish the round; the handler's goOn resumes this
		// one.
		if (synchroniousHandler.hasProposed(this)) {
			return 0;
		}
		
		// First input: its timestamp is proposed as the start and the item is parked in
		// nextDataItem until the clock reaches it. A null first item ends output at once and
		// withdraws this instance from the handler's rounds.
		if (currentDataItem == null && nextDataItem == null) {
			
			if (inputPort.isAvailable()) {
				currentDataItem = inputPort.getData();
				seenSince = 0;
				
				for (int i = 0; i < isCurrentDataItemValid.length; i++) {
					isCurrentDataItemValid[i] = true;
				}
				
				if (currentDataItem == null) {
					synchroniousHandler.removeResampler(this);
					outputPort.setData(null);
					return 0;
				}
				
				synchroniousHandler.proposeTime(this, currentDataItem.getTimestamp());
				
				nextDataItem = currentDataItem;
				currentDataItem = null;
			}
			
			return 0;
		}
		
		// The pending item becomes current once the resampling clock reaches its timestamp, and
		// all its columns are used again.
		if (nextDataItem != null && nextDataItem.getTimestamp() <= currentTime) {
			currentDataItem = nextDataItem;
			
			for (int i = 0; i < isCurrentDataItemValid.length; i++) {
				isCurrentDataItemValid[i] = true;
			}
			
			nextDataItem = null;
		}
		
		// Reads one item ahead while no end is agreed; a null input proposes the current time as
		// the end.
		if (nextDataItem == null && lastTime == 0) {
			
			if (!inputPort.isAvailable()) {
				return 0;
			}
			
			nextDataItem = inputPort.getData();
			seenSince = 0;
			
			if (nextDataItem == null) {
				synchroniousHandler.proposeTime(this, currentTime);
			}
		}
		
		// This is only true in the call that just proposed the end, so the item emitted then
		// carries the initial values.
		if (synchroniousHandler.hasProposed(this)) {
			for (int i = 0; i < inputValidity.length; i++) {
				isCurrentDataItemValid[i] = false;
			}
		}
		
		// check validity
		if (currentDataItem != null) {
			for (int i = 0; i < inputValidity.length; i++) {
				// Offline expiry is measured on the resampling clock, not on wall time.
				if (inputValidity[i] >= 0 && currentTime - currentDataItem.getTimestamp() > inputValidity[i]) {
					isCurrentDataItemValid[i] = false;
				}
			}
		}
		
		// set output
		
		if (currentDataItem == null && nextDataItem == null) {
			outputPort.setData(null);
		} else {
			
			// The width follows initialValue, which rePrepare builds from the input leaf count
			// when none is given.
			Object[] newEntries = new Object[initialValue.get().length];
			
			for (int i = 0; i < newEntries.length; i++) {
				if (currentDataItem != null && isCurrentDataItemValid[i]) {
					newEntries[i] = currentDataItem.get()[i];
				} else {
					newEntries[i] = initialValue.get()[i];
				}
			}
			
			outputPort.setData(produceNextDataItem(newEntries, currentTime));
		}
		
		currentTime += period;
		
		return 0;
	}
	
	@Override
	public long execute() {
		if (online) {
			return executeOnline();
		} else {
			return executeOffline();
		}
		
	}
	
	private DataItem produceNextDataItem(Object[] oldContents, long newTime) {
		// Layout: the optional time, then the optional seen value, then the input values. E.g.
		// both flags with 3 values give 5 entries, with the values at 2 to 4.
		Object[] newContents = new Object[oldContents.length + (withSeen ? 1 : 0)
				+ (withTime ? 1 : 0)];
		
		int pos = 0;
		
		if (withTime) {
			newContents[pos] = new Long(newTime);
			pos++;
		}
		
		if (withSeen) {
			newContents[pos] = seenNotSeenMode ? (seenSince == 0 ? new Boolean(true)
					: new Boolean(false)) : new Integer(seenSince);
			pos++;
		}
		
		int start = pos;
		
		for (; pos < newContents.length; pos++) {
			newContents[pos] = oldContents[pos - start];
		}
		
		// Counted after use, so the first item after an input carries 0, or true in seen/not seen
		// mode.
		seenSince++;
		
		return new DataItem(newTime, newContents);
	}
	
	@Override
	public void cleanup() {
	}
	
	@Override
	protected TypeTree produceTypeTree(PortDescriptor<? extends Producer, ?> opposedInputPort) {
		TypeTree[] firstOrderSubtree = new TypeTree[1 + (withSeen ? 1 : 0) + (withTime ? 1 : 0)];
		
		int pos = 0;
		
		if (withTime) {
			firstOrderSubtree[pos] = new TypeLeaf("Timestamp of second",
					TypeLeaf.DataType.DISCRETE, Long.class, SIUnit.MILLISECOND,
					period, 1.0 / ((double) period / 1000.0), new Object[] { "$Number_Min",
							Integer.valueOf(0), "$Number_Max", Long.valueOf(Long.MAX_VALUE),
							"$Number_Delta", Integer.valueOf(1) });
			
			pos++;
		}
		
		if (withSeen) {
			if (seenNotSeenMode) {
				firstOrderSubtree[pos] = new TypeLeaf("seen/not seen", Boolean.class,
						TypeLeaf.DataType.BOOLEAN, null, null, period, 1.0 / ((double) period / 1000.0));
			} else {
				firstOrderSubtree[pos] = new TypeLeaf("seen since", TypeLeaf.DataType.DISCRETE,
						Integer.class, SIUnit.NUMERAL, period, 1.0 / ((double) period / 1000.0),
						new Object[] { "$Number_Min", Integer.valueOf(0), "$Number_Max",
								Long.valueOf(Long.MAX_VALUE), "$Number_Delta", Integer.valueOf(1) });
			}
			
			pos++;
		}
		
		firstOrderSubtree[pos] = inputPort.getOpposedTypeTree().clone();
		
		for (TypeLeaf leaf : firstOrderSubtree[pos].getFlat()) {
			// Frequency in Hz from the period in ms: a period of 250 gives 4.0. Every leaf now
			// repeats once per period, so its validity is one period.
			leaf.setFrequency(1.0 / ((double) period / 1000.0));
			leaf.setValidity(period);
		}
		
		return new TypeNode("Periodic Data", firstOrderSubtree);
	}
	
	@Override
	public void start() {
	}
	
}
