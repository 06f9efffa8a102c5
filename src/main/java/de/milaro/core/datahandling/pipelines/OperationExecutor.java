package de.milaro.core.datahandling.pipelines;

import de.milaro.core.base.event.Observable;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.Operator;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.pipelines.edge.Edge;

import java.util.List;
import java.util.Set;

/**
 * Drives a single operator inside a pipeline. It connects the operator's ports to edges, runs its
 * steps, and reports overload and the end of data.
 */
public interface OperationExecutor extends
		Observable<Operator.PipelineRequestEvent> {
	public Operator getOperator();

	/**
	 * Marks the given output port available again, then triggers the next step.
	 */
	public void goOn(PortDescriptor<? extends Producer, ?> outputPort);

	public void goOn();

	public void setOutputEdge(Edge<?> edge,
			PortDescriptor<? extends Producer, ?> outputPort);

	public void setInputEdge(Edge<?> edge,
			PortDescriptor<? extends Consumer, ?> inputPort);

	public void removeInputEdge(PortDescriptor<? extends Consumer, ?> inputPort);

	public Edge<?> getInputEdge(PortDescriptor<? extends Consumer, ?> inputPort);

	public Edge<?> getOutputEdge(
			PortDescriptor<? extends Producer, ?> outputPort);

	/**
	 * The first overloaded port of an executor pauses the pipeline through Pipeline.pauseOverload.
	 */
	public void addOverloadedOutput(
			PortDescriptor<? extends Producer, ?> outputPort);

	/**
	 * Removes the port from the overloaded ones. If no more ports are
	 * overloaded, then the executor is waked up.
	 * 
	 * @param outputPort
	 */
	public void removeOverloadedOutput(
			PortDescriptor<? extends Producer, ?> outputPort);

	/**
	 * Clears the list of overloaded ports of this executor.
	 */
	public void clearOverloadedOutputs();

	/**
	 * True if every port of the operator has an edge.
	 */
	public boolean startPossible();

	public void prepare() throws Exception;

	public boolean isPrepared();

	public void unprepare();

	public void cleanup();

	/**
	 * Only requests a stop; a step already in progress finishes first.
	 */
	public void stop();

	public List<PortDescriptor<? extends Producer, ?>> getDanglingOutputs();

	public List<PortDescriptor<? extends Consumer, ?>> getDanglingInputs();

	/**
	 * Executes the next step of the operator.
	 * 
	 * @return <i>true</i> if the routine terminates correct.
	 */
	public boolean nextStep();

	public boolean isRunning();

	public void rewind() throws Exception;

	public void restore();

	public void requestReset();

	public void requestRewind();

	public void selectTags(Set<Long> tags);

	public void internalPausing();



}
