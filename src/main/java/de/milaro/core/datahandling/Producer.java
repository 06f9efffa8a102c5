package de.milaro.core.datahandling;

import de.milaro.core.datahandling.typetree.TypeTree;

/**
 * A producer is an {@link Operator} which provides data on its output ports,
 * described by a {@link TypeTree} per port.
 *
 */
public interface Producer extends Operator {

	/**
	 * @return The operation's output ports.
	 */
	public PortDescriptor<? extends Producer, ?>[] getOutputPorts();

	/**
	 * Returns the output port with a defined name or null if there is none with
	 * this name.
	 * 
	 * @param name
	 * @return The output port with a defined name or null.
	 */
	public PortDescriptor<? extends Producer, ?> getOutputPort(String name);

	/**
	 * Returns the name of the port or null if there is no output port with this
	 * port descriptor.
	 * 
	 * @param outputport
	 * @return The name of the {@code outputport} or null.
	 */
	public String getOutputPortName(PortDescriptor<? extends Producer, ?> outputport);

	/**
	 * Create or return TypeTree for given outputport.
	 * 
	 * @param outputport
	 * @return TypeTree describing the data this producer returns with the
	 *         given output port.
	 */
	public TypeTree getTypeTree(
			PortDescriptor<? extends Producer, ?> outputport);
}
