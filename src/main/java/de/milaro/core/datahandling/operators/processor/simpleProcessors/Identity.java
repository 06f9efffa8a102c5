/*
 * Forwards each input item unchanged, together with the input's tags, whenever both ports are
 * ready, and declares a copy of the input's type tree as the output type.
 */
package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.OneToOneProcessor;
import de.milaro.core.datahandling.typetree.TypeTree;

/**
 * This processor puts every datastream from its inputpot to its outputport.
 * 
 *
 */
public class Identity extends OneToOneProcessor<DataItem> {

	public Identity() {
		super("Identity", "Identity", DataItem.class);
	}

	@Override
	public void rePrepare() {
	}

	@Override
	public long execute() {
		// If either side is not ready nothing is read, so no item is taken from the input while
		// the output is busy.
		if ((inputPort.isAvailable()) && (outputPort.isAvailable())) {
			outputPort.setData(inputPort.getData());
			outputPort.setTags(inputPort.getTags());
			return 0;
		} else return 0;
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
