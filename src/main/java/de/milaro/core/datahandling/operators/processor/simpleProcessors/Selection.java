/*
 * Passes or drops each incoming data item by comparing chosen columns against lists of accepted
 * values, and keeps the input's type tree unchanged. rePrepare checks the filter against the input
 * column count before execute runs. Each execute call moves at most one item from input to output.
 */
package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.OneToOneProcessor;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.List;

public class Selection extends
		OneToOneProcessor<DataItem> {

	/**
	 * Each pair holds a column index and the values accepted in that column. An item passes if any
	 * one pair matches; an item that matches none is dropped and nothing is sent for it.
	 */
	private Pair<Integer, Object[]>[] filter;

	public Selection() {
		super("Selection input", "Selected Data", DataItem.class);
	}

	public Selection(Pair<Integer, Object[]>[] filter) {
		this();
		this.filter = filter;
	}

	public Pair<Integer, Object[]>[] getFilter() {
		return filter;
	}

	public void setFilter(Pair<Integer, Object[]>[] filter) {
		this.filter = filter;
		this.requestReset();
	}

	@Override
	public void rePrepare() {
		List<TypeLeaf> flat = inputPort.getOpposedTypeTree().getFlat();
		if (filter == null)
			throw new IllegalStateException("No filter spcified");
		// Column indices are checked here so execute can read them without bounds errors. An index
		// equal to the column count already fails.
		for (Pair<Integer, Object[]> pair : filter)
			if (flat.size() <= pair.getFirst())
				throw new IllegalStateException("The given Input has only "
						+ flat.size() + " columns, but access to column "
						+ pair.getFirst() + " was specified");
	}

	public void cleanup() {
	}

	public long execute() {
		if (inputPort.isAvailable() && outputPort.isAvailable()) {
			DataItem dataitem = inputPort.getData();
			// A null item marks the end of input and is forwarded as it is.
			if (dataitem == null) {
				outputPort.setData(null);
				return 0;
			}
			Object aim;
			for (Pair<Integer, Object[]> property : filter) {
				aim = dataitem.get(property.getFirst());
				for (Object compObj : property.getSecond()) {
					// The identity test lets a null entry match a null column value.
					if (compObj == aim || (compObj != null && compObj.equals(aim))) {
						outputPort.setData(dataitem);
						return 0;
					}
				}
			}
		}
		return 0;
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
