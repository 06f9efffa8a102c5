/*
 * Re-emits each input item after the same delay, measured on the wall clock, that separates its
 * time value from the first item's time value. The time value comes from a column or, when the
 * column is -1, from the item's timestamp. rePrepare clears the held item and the reference time.
 * execute then holds one item until its offset has elapsed and forwards its content with the
 * current time as the new timestamp. A null input is forwarded as end of data.
 */
package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.OneToOneProcessor;
import de.milaro.core.datahandling.typetree.TypeTree;

/**
 * This Processor delays a data stream for a specifed column. The insertion of the Data in this
 * stream must be expected linear in time. This means every next datum should be expected with a
 * higher timestamp.
 *
 */
public class Delayer extends OneToOneProcessor<DataItem> {

	public Delayer(int column, boolean realTime) {
		this();
		this.column = column;
		this.realTime = realTime;
	}

	public Delayer() {
		super("Not delayed Data", "Delayed Data", DataItem.class);
	}
	
	/**
	 * Index of the flat column holding the time value; -1 selects the item's timestamp instead.
	 */
	private int column;
	
	public int getColumn() {
		return column;
	}
	
	public void setColumn(int column) {
		this.column = column;
		requestReset();
	}
	
	private boolean realTime;
	
	public boolean isRealTime() {
		return realTime;
	}
	
	public void setRealTime(boolean realTime) {
		this.realTime = realTime;
		requestReset();
	}

	@Override
	public void rePrepare() {
		this.currentDataitem = null;
		// Long.MAX_VALUE marks that no reference time has been taken yet, so the next item read
		// becomes the reference.
		this.firstDataItemTime = Long.MAX_VALUE;
		try {
			// Looking the column up makes an out-of-range index fail during preparation rather
			// than inside execute.
			if (column != -1) inputPort.getOpposedTypeTree().getFlat().get(column);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalStateException("the input has only length "
					+ inputPort.getOpposedTypeTree().getFlat().size()
					+ " and an access to column " + column + " has been specified");
		}
	}

	private long firstDataItemTime = Long.MAX_VALUE;
	private long firstTime;
	private DataItem currentDataitem;

	@Override
	public long execute() {

		// An item that is not yet due stays in currentDataitem across calls, so new input is read
		// only after it has been sent.
		if (currentDataitem == null) {
			if (!inputPort.isAvailable()) return 0;
			currentDataitem = inputPort.getData();
		}
		
		if (currentDataitem == null) {
			outputPort.setData(null); //end of data.
			return 0;
		}
		
		if (firstDataItemTime == Long.MAX_VALUE) {
			firstDataItemTime = (this.column == -1) ? currentDataitem
					.getTimestamp()
					: currentDataitem.getAsLong(column);

			if (realTime) {
				long currentTime = System.currentTimeMillis();
				if (currentTime > firstDataItemTime) {
					//this means the first data is already "to late"
					currentTime = Long.MAX_VALUE;
				} else {
					firstTime = currentTime;
				}
			} else {
				firstTime = System.currentTimeMillis();
			}

		}

		long currentDataItemDiff = ((column == -1) ? currentDataitem
				.getTimestamp() : currentDataitem.getAsLong(column))
				- firstDataItemTime;
		long currentDiff = System.currentTimeMillis() - firstTime;

		// Example: the first time value is 1000 and the current item's is 1500, so it is sent once
		// more than 500 ms have passed since firstTime, and only if the output can take it.
		if ((currentDataItemDiff < currentDiff)&&(outputPort.isAvailable())) {
			outputPort.setData(new DataItem(System.currentTimeMillis(),
					this.currentDataitem.get()));
			currentDataitem = null;
			return 0;
		} else {
			// If the item is not yet due or the output is busy, this returns the item's own time
			// value (1500 in the example) and keeps the item for the next call.
			return (currentDataItemDiff + firstDataItemTime);
		}
	}

	@Override
	public void cleanup() {		
	}

	@Override
	protected TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor) {
		return inputPort.getOpposedTypeTree().clone();
	}

	@Override
	public void start() {
	}

}
