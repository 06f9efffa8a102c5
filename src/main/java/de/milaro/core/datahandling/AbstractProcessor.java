package de.milaro.core.datahandling;

import de.milaro.core.datahandling.pipelines.OperationExecutor;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Partial implementation of the Processor interface. It contains helper methods to deal with Ports and TypeTrees,
 * so you should use this class if you want to write Processors
 *
 */
public abstract class AbstractProcessor implements Processor {
	/**
	 * Ports are keyed by name. Adding a name again replaces the earlier port.
	 */
	private Map<String, PortDescriptor<? extends Consumer, ?>> inputPorts = new HashMap<>();
	private Map<String, PortDescriptor<? extends Producer, ?>> outputPorts = new HashMap<>();
	/**
	 * Caches produced TypeTrees per output port. prepare empties the cache.
	 */
	private Map<PortDescriptor<? extends Producer, ?>, TypeTree> typeTrees = new HashMap<>();
	private OperationExecutor operationExecutor;	
	
	/**
	 * Request all input Ports. Note that from these ports we have data to get
	 * 
	 * @return the input ports
	 */
	@Override
	public PortDescriptor<? extends Consumer, ?>[] getInputPorts() {
		// The order comes from HashMap iteration, so it is unspecified.
		return inputPorts.values().toArray(new PortDescriptor[inputPorts.size()]);
	}
	
	/**
	 * Used to add a Port to the inputPorts. Note that we can get data from the input
	 * 
	 * @param pd
	 *            the port to add
	 */
	protected void addInputPort(String name, PortDescriptor<? extends Consumer, ?> pd) {
		inputPorts.put(name, pd);
	}
	
	/**
	 * Request all output Ports. Note that to this ports we can offer data
	 * 
	 * @return the output ports
	 */
	@Override
	public PortDescriptor<? extends Producer, ?>[] getOutputPorts() {
		return outputPorts.values().toArray(new PortDescriptor[outputPorts.size()]);
	}

	/**
	 * Used to add a Port to the outputPorts. Note that we can offer data to the
	 * output
	 * 
	 * @param pd
	 *            the port to add
	 */
	protected void addOutputPort(String name, PortDescriptor<? extends Producer, ?> pd) {
		outputPorts.put(name, pd);
	}

	/**
	 * Returns the TypeTree of the offered dataItems on the given output port.
	 * The TypeTree is produced once and cached until the next preparation.
	 * 
	 * @return the TypeTree object of the offered dataItems on the output
	 */	
	public TypeTree getTypeTree(PortDescriptor<? extends Producer, ?> portDescriptor) {
		// Only registered output ports, compared with equals, are accepted. This check runs before
		// the cache, so an unknown port is never cached.
		if (!Arrays.asList(getOutputPorts()).contains(portDescriptor))
			throw new IllegalArgumentException("There is no port "+portDescriptor+" on this operation");
		// The test is containsKey, so a null tree returned by produceTypeTree is cached as well
		// and not produced again.
		if (!typeTrees.containsKey(portDescriptor)) {
			typeTrees.put(portDescriptor, produceTypeTree(portDescriptor));
		}
		return typeTrees.get(portDescriptor);
	}
	
	/**
	 * Returns the TypeTree which should be returned by {@link #getTypeTree(PortDescriptor)}. This del-
	 * egation makes it possible to generate TypeTrees for the multiple output ports.
	 * 
	 * @param portDescriptor The output port to which the typetree refers.
	 * @return the TypeTree object of the offered dataItems on the output
	 */
	protected abstract TypeTree produceTypeTree(PortDescriptor<? extends Producer, ?> portDescriptor);

	@Override
	public PortDescriptor<? extends Consumer, ?> getInputPort(String name) {
		return inputPorts.get(name);
	}

	@Override
	public PortDescriptor<? extends Producer, ?> getOutputPort(String name) {
		return outputPorts.get(name);
	}

	@Override
	public OperationExecutor getOperationExecutor() {
		return operationExecutor;
	}

	@Override
	public void setOperationExecutor(OperationExecutor operationExecutor) {
		this.operationExecutor = operationExecutor;
	}
	
	@Override
	public String getOutputPortName(PortDescriptor<? extends Producer, ?> port) {
		// A linear scan that returns null for an unregistered port. If one descriptor is stored
		// under two names, the name returned depends on map order.
		for (Map.Entry<String, PortDescriptor<? extends Producer, ?>> e : outputPorts.entrySet()) {
			if (e.getValue().equals(port))
				return e.getKey();
		}
		return null;
	}
	
	@Override
	public String getInputPortName(PortDescriptor<? extends Consumer, ?> port) {
		for (Map.Entry<String, PortDescriptor<? extends Consumer, ?>> e : inputPorts.entrySet()) {
			if (e.getValue().equals(port))
				return e.getKey();
		}
		return null;
	}

	/**
	 * Gives the operation executor the information to reset this Processors inner state. In most cases that will mean
	 * to restart itself.
	 */
	protected void requestReset() {
		// Before the operator is in a pipeline there is nothing to reset; it is prepared when added.
		// requestRewind and selectTags need setOperationExecutor to have been called first.
		if (operationExecutor != null)
			operationExecutor.requestReset();
	}
	
	/**
	 * Mostly used by stateful operations, this gives the AbstractOperation the possibility to indicate the producer,
	 * that it needs data that are older than yet produced. For example, if a classifier gets an EndOfBlock Tag and
	 * now wants to classify the newest Data of this Block, but all Data until, this Tag has already passed it, this
	 * Method will yield to that the Producer sends old Data for current consumption. To use this, the Producer MUST
	 * save them.
	 */
	protected void requestRewind() {
		operationExecutor.requestRewind();
	}
	
	/**
	 * Passes the given set of tags to the OperationExecutor.
	 * @param tags the selected tags
	 */
	public void selectTags(Set<Long> tags) {
		operationExecutor.selectTags(tags);
	}


	@Override
	public Object getConfigurator() {
		return this;
	}
	
	protected abstract void rePrepare() throws Exception;

	/**
	 * The cache is cleared before rePrepare. Trees set with resetTypeTree during rePrepare are
	 * therefore kept, while older ones are dropped.
	 */
	public void prepare() throws Exception {
		typeTrees.clear();
		rePrepare();
	}
	
	protected void resetTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor, TypeTree typetree) {
		// Overwrites any cached tree. Unlike getTypeTree, this does not check the port against the
		// output ports.
		typeTrees.put(portDescriptor, typetree);
	}

	@Override
	public boolean isInFinalState() {
		return true;
	}
	
	public void updateSelectedTags(Set<Long> tags) {}
}
