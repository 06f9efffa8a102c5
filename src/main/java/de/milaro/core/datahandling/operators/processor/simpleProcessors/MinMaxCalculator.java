/*
 * Tracks the running minimum and maximum of selected input columns. For each column whose range
 * widened, it emits a pair of the column index and the column's current min/max. execute reads a
 * new item only when no column is waiting to be reported, then sends at most one pending column
 * per call, so one input item may take several calls to report. Once input has ended and nothing
 * is pending, null is sent.
 */
package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.AbstractProcessor;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

@Annotations.FixedInput
@Annotations.FixedOutput
public class MinMaxCalculator extends AbstractProcessor {

	private PortDescriptor<Consumer, DataItem> inputPort = new PortDescriptor<Consumer, DataItem>(
			this, DataItem.class);
	private PortDescriptor<Producer, Pair<Integer, Pair<Double, Double>>> outputPort;

	/**
	 * For each selected column, index 0 holds the minimum and index 1 the maximum, in the order of
	 * selector.
	 */
	private double[][] minMax;
	/**
	 * Flags columns whose range changed and has not yet been sent.
	 */
	private boolean[] changed;
	private int[] selector;
	private boolean ended;

	public MinMaxCalculator(int[] dataToBeSelected) {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		PortDescriptor<Producer, Pair<Integer, Pair<Double, Double>>> outputPortTemp =
				(PortDescriptor) new PortDescriptor<Producer, Pair>(
						this, Pair.class);
		this.outputPort = outputPortTemp;
		addInputPort("data for min/max", inputPort);
		addOutputPort("min/max", this.outputPort);
		minMax = new double[dataToBeSelected.length][2];
		changed = new boolean[dataToBeSelected.length];
		selector = dataToBeSelected;
	}

	@Override
	public void rePrepare() {
		for (int i = 0; i < minMax.length; i++) {
			// Starting at the extreme bounds makes the first value set both min and max. Example:
			// a first value of 5 gives [5, 5] and flags the column.
			minMax[i][0] = Double.MAX_VALUE;
			minMax[i][1] = -Double.MAX_VALUE;
			changed[i] = false;
		}
		ended = false;
	}

	@Override
	public long execute() {
		// A new item is read only once every flagged column has been emitted.
		boolean pending = false;
		for (boolean c : changed)
			pending |= c;
		if (!pending && inputPort.isAvailable()) {
			DataItem data = inputPort.getData();
			if (data == null)
				// End of input is forwarded below, after every flagged column. The collected
				// min/max values stay until the next rePrepare.
				ended = true;
			for (int i = 0; !ended && i < selector.length; i++) {
				boolean changed = false;
				// A value widens the range only if it lies outside it, so equal or inner values
				// flag nothing and emit nothing.
				double newValue = data.getAsDouble(selector[i]);
				if (minMax[i][0] > newValue) {
					minMax[i][0] = newValue;
					changed = true;
				}
				if (minMax[i][1] < newValue) {
					minMax[i][1] = newValue;
					changed = true;
				}
				if (changed)
					this.changed[i] = true;
			}
		}
		if (outputPort.isAvailable()) {
			// Columns are reported in selector order, one per call; the early return leaves the
			// rest flagged for later calls.
			for (int i = 0; i < changed.length; i++) {
				if (changed[i]) {
					changed[i] = false;
					outputPort.setData(new Pair<Integer, Pair<Double, Double>>(new Integer(
							selector[i]), new Pair<Double, Double>(new Double(minMax[i][0]),
							new Double(minMax[i][1]))));
					return 0;
				}
			}
			if (ended)
				outputPort.setData(null);
		}
		return 0;
	}

	@Override
	public void cleanup() {
	}

	@Override
	protected TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor) {
		return null;
	}

	@Override
	public void start() {
	}

}
