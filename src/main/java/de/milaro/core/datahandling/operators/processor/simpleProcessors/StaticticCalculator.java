/*
 * Keeps running sums and sums of squares for selected input columns, and sends out each column's
 * current mean and variance as a pair keyed by the column index. Each input item flags every
 * column as changed. Later execute calls send out one flagged column per call, and no new item is
 * read until all flags are cleared. rePrepare must run before use to zero the sums, the item count
 * and the end flag.
 */
package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.AbstractProcessor;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.typetree.TypeTree;

public class StaticticCalculator extends AbstractProcessor {

	private PortDescriptor<Consumer, DataItem> inputPort;
	private PortDescriptor<Producer, Pair<Integer, Pair<Double, Double>>> outputPort;
	/**
	 * One row per selected column: index 0 holds the sum of the values and index 1 the sum of
	 * their squares.
	 */
	private double[][] statistic;
	private int count = 0;
	private boolean[] changed;

	private int[] selector;
	private boolean ended;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public StaticticCalculator(int[] columns) {
		inputPort = new PortDescriptor<Consumer, DataItem>(this, DataItem.class);
		outputPort = (PortDescriptor<Producer, Pair<Integer, Pair<Double, Double>>>) (PortDescriptor<?, ?>) new PortDescriptor<Producer, Pair>(
				this, Pair.class);
		addInputPort("data for min/max", inputPort);
		addOutputPort("min/max", outputPort);
		statistic = new double[columns.length][2];
		changed = new boolean[columns.length];
		selector = columns;
	}

	public void rePrepare() {
		for (int i = 0; i < statistic.length; i++) {
			statistic[i][0] = 0;
			statistic[i][1] = 0;
			changed[i] = false;
		}
		count = 0;
		ended = false;
	}

	public void cleanup() {
	}

	private boolean hasPending() {
		for (int i = 0; i < changed.length; i++)
			if (changed[i])
				return true;
		return false;
	}

	public long execute() {
		if (!hasPending() && inputPort.isAvailable()) {
			DataItem dataItem = inputPort.getData();
			// The end of input is forwarded below, after every flagged column.
			if (dataItem == null)
				ended = true;
			else
				count++;
			for (int i = 0; !ended && i < selector.length; i++) {
				double newValue = dataItem.getAsDouble(selector[i]);
				statistic[i][0] += newValue;
				statistic[i][1] += newValue * newValue;
				changed[i] = true;
			}
		}
		if (!outputPort.isAvailable())
			return 0;
		// Example: values 2 and 4 give sums 6 and 20 with count 2, so the mean is 3 and the
		// variance is 20/2 - 36/4 = 1.
		for (int i = 0; i < changed.length; i++)
			if (changed[i]) {
				changed[i] = false;
				// emits (column, (mean, variance))
				outputPort.setData(new Pair<Integer, Pair<Double, Double>>(
						new Integer(selector[i]), new Pair<Double, Double>(
								new Double(statistic[i][0] / count), new Double(
										statistic[i][1] / count
												- statistic[i][0]
                                                * statistic[i][0]
                                                / ((double) count * count)))));
				return 0;
			}
		// The end marker goes out only once no column is still flagged, so every pending statistic
		// is sent before it.
		if (ended)
			outputPort.setData(null);
		return 0;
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
