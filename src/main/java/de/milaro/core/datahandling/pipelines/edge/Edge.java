package de.milaro.core.datahandling.pipelines.edge;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Describes the abstract interface which each implemented edge between two operators must have
 * 
 * There are two currently supported edges: a pull edge and a push edge. Additional interface methods are:
 * isOverloaded() returns true if this edge currently overloaded (e.g. consumer too slow in case of a push edge) and false if not
 *
 * @param <T> the type which passes this edge
 *
 */
public abstract class Edge<T> {

	/**
	 * the inputport at which this edge is connected
	 */
	protected PortDescriptor<? extends Producer,T> inputPort;
	/**
	 * the outputport(s) at which this edge is connected (if we use more then two operators for cloning)
	 */
	protected List<PortDescriptor<? extends Consumer,T>> outputPorts;
	
	/**
	 * starts the writing of the data object over this edge
	 * 
	 * @param out the data to write
	 * @param tags the tags for the data to write
	 * @param portDescriptor the descriptor of the sending port
	 * @return true, if the writing was successful, else false
	 */
	public abstract boolean write(Object out, Set<Long> tags,PortDescriptor<? extends Producer,?> portDescriptor);
	
	/**
	 * this is called from the consuming operator to get the data for the given port / portDescriptor
	 * @param portDescriptor the port identification, from which this operator is responsible for
	 * @return the data object, if this edge has already something, else null
	 */
	public abstract Pair<T,Set<Long>> read(PortDescriptor<? extends Consumer,T> portDescriptor);

	
	/**
	 * method which returns true if there are data awaiting for the given output port
	 * 
	 * @param portDescriptor the portdescriptor
	 * @return true if the port is able to exchange data with the opposed 
	 */
	public abstract boolean isAvailable(PortDescriptor<? extends Consumer,T> portDescriptor);
	
	/**
	 * @return the inputport object
	 */
	public PortDescriptor<? extends Producer,T> getInputPort() {
		// Returns the field itself; a port added through this list skips the type check and
		// executor wiring done in addOutputPort.
		return inputPort;
	}

	/**
	 * @return the outputport(s)
	 */
	public List<PortDescriptor<? extends Consumer,T>> getOutputPorts() {
		// Returns the live list, not a copy. After delete() it returns null.
		return outputPorts;
	}

	/**
	 * adds a new output-port to this edge which is then also connected
	 * 
	 * @param outputport the output-port to add
	 */
	public synchronized void addOutputPort(PortDescriptor<? extends Consumer,T> outputport){
		// The type check comes before the executor registration, so a rejected port is left
		// untouched.
		if(!outputport.getType().equals(inputPort.getType()))
			throw new IllegalArgumentException("each output-port must have the same type as the inputport!");
		// so, the edge waits for events on the new opport and sets the inportexecutor
		outputport.getExecutor().setInputEdge(this, outputport);
		//TODO: check if the operator should or is running currently or what should happen
		outputPorts.add(outputport);
	}
	
	/**
	 * @param outputport removes the output port from this edge
	 */
	public synchronized void removeOutputPort(PortDescriptor<? extends Consumer,T> outputport){
		// so the port is not set as "fresh"
		outputport.setOpposedProducerInformation(null, null);
		// The producer information is cleared before removal, so the port is not considered
		// "fresh" afterwards.
		outputPorts.remove(outputport);
	}

	/**
	 * Creates a new Edge object between in and out
	 * @param in the inputport
	 * @param out the outputport (there can be more then one outputports using the addOutputPort method)
	 */
	public Edge(PortDescriptor<? extends Producer,T> in,PortDescriptor<? extends Consumer,T> out){
		inputPort = in;
		outputPorts = new LinkedList<PortDescriptor<? extends Consumer,T>>();
		outputPorts.add(out);
		in.getExecutor().setOutputEdge(this, in);
		// Both ends must report equal types (compared with equals on getType()).
		if(!out.getType().equals(inputPort.getType()))
			throw new IllegalArgumentException("each output-port must have the same type as the inputport!");
		// From here on, the consumer's executor reads its data from this edge.
		out.getExecutor().setInputEdge(this, out);
	}
	
	/**
	 * resets the buffer, so the operation can be reused for multithreaded operations
	 */
	public abstract void reset();
	
	/**
	 * kills this edge, and therefor 'delete' this edge (e.g. create a reference from in/out-portexecutors to null)
	 */
	public void delete(){
		for (PortDescriptor<? extends Consumer,T> outputPort : outputPorts) {
			outputPort.setOpposedProducerInformation(null, null); // so this portdescriptor is not "fresh", if it is not already set that way
			outputPort.getExecutor().removeInputEdge(outputPort); // so its threads ends its access
		}
		// A deleted edge has no output list, so it must not be given or asked for output ports
		// again.
		outputPorts = null;
	}

	/**
	 * this should only be used for push edges, if it is not implemented,
	 * return false always!
	 * 
	 * @return true if this push edge is currently overloaded, false if not
	 */
	public abstract boolean isOverloaded();


}
