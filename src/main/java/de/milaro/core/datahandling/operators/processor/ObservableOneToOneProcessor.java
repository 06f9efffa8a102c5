/*
 * Observable base class for processors with exactly one input port and one output port. Both ports
 * are typed by the class passed in, and subclasses use them through the two protected fields.
 */
package de.milaro.core.datahandling.operators.processor;

import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.ObservableAbstractProcessor;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.util.Annotations;

@Annotations.FixedInput
@Annotations.FixedOutput
public abstract class ObservableOneToOneProcessor<T extends Object> extends ObservableAbstractProcessor {

	// There are special Operators with fixed ports for input and output.
	protected PortDescriptor<Producer, T> outputPort;
	protected PortDescriptor<Consumer, T> inputPort;

	/**
	 * Both descriptors are built before either is registered, and the input port is added before
	 * the output port.
	 */
	public ObservableOneToOneProcessor(String in, String out, Class<T> clazz) {
		outputPort = new PortDescriptor<Producer, T>(this, clazz);
		inputPort = new PortDescriptor<Consumer, T>(this, clazz);
		addInputPort(in, inputPort);
		addOutputPort(out, outputPort);
	}
}
