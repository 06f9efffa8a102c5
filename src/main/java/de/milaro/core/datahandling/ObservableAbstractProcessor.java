package de.milaro.core.datahandling;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Event;
import de.milaro.core.datahandling.pipelines.OperationExecutor;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The {@link ObservableAbstractProcessor} bases class should be used when
 * implementing {@link Processor}s.
 * 
 * It provides some standard functionality (for example on handling the
 * {@link de.milaro.core.datahandling.pipelines.OperationExecutor}) and
 * simplifies definition of {@link Processor}s.
 */
public abstract class ObservableAbstractProcessor extends
		AbstractObservable<Event> implements Processor {

	/**
	 * Keyed by port name; adding a second port under an existing name replaces the first.
	 */
	private Map<String, PortDescriptor<? extends Consumer, ?>> inputPorts = new HashMap<String, PortDescriptor<? extends Consumer, ?>>();

	private Map<String, PortDescriptor<? extends Producer, ?>> outputPorts = new HashMap<String, PortDescriptor<? extends Producer, ?>>();

	/**
	 * Lazily filled cache of output type trees per port, emptied by prepare.
	 */
	private Map<PortDescriptor<? extends Producer, ?>, TypeTree> typeTrees = new HashMap<PortDescriptor<? extends Producer, ?>, TypeTree>();

	private OperationExecutor operationExecutor;

	@Override
	public PortDescriptor<? extends Consumer, ?>[] getInputPorts() {
		// Builds a new array on each call. The order follows the HashMap, not the order in which
		// ports were added.
		return inputPorts.values().toArray(
				new PortDescriptor[inputPorts.size()]);
	}

	@Override
	public PortDescriptor<? extends Producer, ?>[] getOutputPorts() {
		return outputPorts.values().toArray(
				new PortDescriptor[outputPorts.size()]);
	}
	
	@Override
	public TypeTree getTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor) {
		// Only registered output ports are accepted. PortDescriptor itself does not override
		// equals, so this compares identity, not name or type.
		if (!Arrays.asList(getOutputPorts()).contains(portDescriptor)) {
			throw new IllegalArgumentException("There is no port "+portDescriptor+" on this operation");
		}
		// containsKey rather than a null check, so a null tree returned by produceTypeTree is
		// cached as well and is not recomputed.
		if (!typeTrees.containsKey(portDescriptor))
			typeTrees.put(portDescriptor, produceTypeTree(portDescriptor));
		return typeTrees.get(portDescriptor);
	}
	
	/**
	 * Implement this method which produces the output {@link TypeTree} matching
	 * {@code portDescriptor}.
	 * 
	 * Its return value is recorded - and the result of any further invocations
	 * of {@link #getTypeTree(PortDescriptor)} with the same argument is taken
	 * from this storage.
	 * 
	 * @param portDescriptor
	 *            which needs to be connected to any {@link Processor} or
	 *            {@link Consumer} in order to get a {@link TypeTree}
	 *            representing the output of the operation for this port.
	 * @return the {@link TypeTree} representing the operation's output
	 */
	protected abstract TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor);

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

	/**
	 * Adds an input port to the operation.
	 * 
	 * @param name
	 *            Name of the input port
	 * @param pd
	 *            Port descriptor
	 */
	protected void addInputPort(String name,
			PortDescriptor<? extends Consumer, ?> pd) {
		inputPorts.put(name, pd);
	}

	/**
	 * Adds an output port to the operation.
	 * 
	 * @param name
	 *            Name of the output port
	 * @param pd
	 *            Port descriptor
	 */
	protected void addOutputPort(String name,
			PortDescriptor<? extends Producer, ?> pd) {
		outputPorts.put(name, pd);
	}

	@Override
	public String getOutputPortName(PortDescriptor<? extends Producer, ?> port) {
		for (Map.Entry<String, PortDescriptor<? extends Producer, ?>> e : outputPorts
				.entrySet()) {
			// Linear scan. If one descriptor is registered under two names, whichever entry the
			// HashMap yields first wins.
			if (e.getValue().equals(port))
				return e.getKey();
		}
		return null;
	}

	@Override
	public String getInputPortName(PortDescriptor<? extends Consumer, ?> port) {
		for (Map.Entry<String, PortDescriptor<? extends Consumer, ?>> e : inputPorts
				.entrySet()) {
			if (e.getValue().equals(port))
				return e.getKey();
		}
		return null;
	}

	/**
	 * Triggers a reset of this {@link Processor}'s input and its predecessors
	 * via the {@link OperationExecutor}.
	 */
	protected void requestReset() {
		// Before the operator is in a pipeline there is nothing to reset; it is prepared when added.
		if (operationExecutor != null)
			operationExecutor.requestReset();
	}

	/**
	 * Triggers a rewind of this {@link Processor}'s input and its predecessors
	 * via the {@link OperationExecutor}.
	 */
	protected void requestRewind() {
		operationExecutor.requestRewind();
	}

	public void selectTags(Set<Long> tags) {
		operationExecutor.selectTags(tags);
	}

	@Override
	public Object getConfigurator() {
		return this;
	}

	protected abstract void rePrepare()  throws Exception;
	
	@Override
	public void prepare() throws Exception {
		// Cleared before rePrepare so trees are rebuilt lazily from the new state. Trees stored
		// through resetTypeTree during rePrepare survive.
		typeTrees.clear();
		rePrepare();
	}
	
	protected void resetTypeTree(PortDescriptor<? extends Producer, ?> portDescriptor, TypeTree typetree) {
		// Replaces the cached tree directly, so produceTypeTree is not called for this port until
		// the next prepare.
		typeTrees.put(portDescriptor, typetree);
	}
	
	@Override
	public boolean isInFinalState() {
		return true;
	}
	
	@Override
	public void updateSelectedTags(Set<Long> tags) {
	}

}
