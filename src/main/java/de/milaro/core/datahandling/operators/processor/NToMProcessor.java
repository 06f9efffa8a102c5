/*
 * Base class for processors with any number of input and output ports. All of these ports carry
 * DataItem, and subclasses read and write them through the two protected arrays.
 */
package de.milaro.core.datahandling.operators.processor;

import de.milaro.core.datahandling.AbstractProcessor;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;

/**
 * Processor with n inputs and m outputs
 * 
 */
public abstract class NToMProcessor extends AbstractProcessor {
	protected PortDescriptor<Producer, DataItem>[] outputPorts;
	protected PortDescriptor<Consumer, DataItem>[] inputPorts;

	/**
	 * Registers one port per name in array order, so inputPorts[k] belongs to in[k] and
	 * outputPorts[k] to out[k]. Inputs are registered before outputs, and an empty name array
	 * gives no ports of that kind.
	 */
	public NToMProcessor(String[] in, String[] out) {
		outputPorts = new PortDescriptor[out.length];
		inputPorts = new PortDescriptor[in.length];

		for (int i = 0; i < in.length; i++) {
			inputPorts[i] = new PortDescriptor<Consumer, DataItem>(this, DataItem.class);
			addInputPort(in[i], inputPorts[i]);
		}
		for (int i = 0; i < out.length; i++) {
			outputPorts[i] = new PortDescriptor<Producer, DataItem>(this, DataItem.class);
			addOutputPort(out[i], outputPorts[i]);
		}
	}

}
