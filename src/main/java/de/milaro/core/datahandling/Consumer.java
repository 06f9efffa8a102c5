package de.milaro.core.datahandling;

/**
 * A specialized Operator object that consumes data and can be seen as receiver of data.
 * 
 */
public interface Consumer extends Operator {
	
	/**
	 * Returns the input ports
	 * 
	 * @return the input ports
	 */
	PortDescriptor<? extends Consumer, ?>[] getInputPorts();
	
	/**
	 * Returns the input port which is associated with the given name
	 * 
	 * @param name The name of the port that should be returned
	 * @return The named port
	 */
	PortDescriptor<? extends Consumer, ?> getInputPort(String name);
	
	/**
	 * Search for the given port in its inputlist and returns its name
	 * 
	 * @param port The port which we want the name to
	 * @return The name of the port
	 */
	String getInputPortName(PortDescriptor<? extends Consumer, ?> port);

}
