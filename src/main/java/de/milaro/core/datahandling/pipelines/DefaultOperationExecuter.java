/*
 * Runs one operator inside a pipeline, one step at a time. Each step loads pending items from the
 * input edges into the consumer ports, calls the operator's execute, writes modified outputs with
 * tags to the output edges, and then waits, schedules a timed step or stops. The edge maps, the
 * ended-port sets and the flags running and shallStop are the state that steps share;
 * overloadedOutputs has its own lock and pauses the pipeline while any output is overloaded. Edges
 * are set first, prepare runs before stepping, and cleanup, restore and rewind reset the state
 * between runs.
 */
package de.milaro.core.datahandling.pipelines;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.Operator;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.Rewindable;
import de.milaro.core.datahandling.pipelines.edge.Edge;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DefaultOperationExecuter extends AbstractObservable<Operator.PipelineRequestEvent> implements
		OperationExecutor {

	private static final Logger LOGGER = LogManager
			.getLogger(DefaultOperationExecuter.class);

	/**
	 * Maps each producer port to the edge it writes to. A missing entry means the port is
	 * dangling, which startPossible and getDanglingOutputs report.
	 */
	protected Map<PortDescriptor<? extends Producer, ?>, Edge<?>> outputEdges = new HashMap<>();
	/**
	 * Output ports that have written a null item, which marks their end. Once this set holds every
	 * output port, the step sets running to false.
	 */
	protected Set<PortDescriptor<? extends Producer, ?>> endedOutputs = new HashSet<>();
	/**
	 * Input ports whose edge delivered a null item. For an operator that only consumes, running
	 * ends once this set covers every input port.
	 */
	protected Set<PortDescriptor<? extends Consumer, ?>> endedInputs = new HashSet<>();

	protected Map<PortDescriptor<? extends Consumer, ?>, Edge<?>> inputEdges = new HashMap<>();

	/**
	 * Serves as its own lock in the overload methods, stop and restore, so changes to it and the
	 * pause or resume calls happen together.
	 */
	protected Set<PortDescriptor<? extends Producer, ?>> overloadedOutputs = new HashSet<>();

	protected Operator operator;
	protected boolean running;
	protected boolean isPrepared;
	protected Pipeline pipeline;
	/**
	 * Set by stop and checked at both ends of a step. While it is true, a newly overloaded output
	 * does not pause the pipeline.
	 */
	protected boolean shallStop = false;

	public DefaultOperationExecuter(Operator o, Pipeline pipeline) {
		operator = o;
		running = true;
		this.pipeline = pipeline;
		// Hands the operator a reference to this executor.
		o.setOperationExecutor(this);
	}

	@Override
	public Operator getOperator() {
		return operator;
	}

	@Override
	public void goOn(PortDescriptor<? extends Producer, ?> outputPort) {
		// Marks the port as free again before the wake-up, so the next step may write to it.
		outputPort.setAvailable(true);
		goOn();

	}

	@Override
	public void setOutputEdge(Edge<?> edge,
			PortDescriptor<? extends Producer, ?> outputPort) {
		outputEdges.put(outputPort, edge);
	}

	@Override
	public void setInputEdge(Edge<?> edge,
			PortDescriptor<? extends Consumer, ?> inputPort) {
		inputEdges.put(inputPort, edge);
	}

	@Override
	public void removeInputEdge(PortDescriptor<? extends Consumer, ?> inputPort) {
		inputEdges.remove(inputPort);
	}

	@Override
	public Edge<?> getInputEdge(PortDescriptor<? extends Consumer, ?> inputPort) {
		return inputEdges.get(inputPort);
	}

	@Override
	public Edge<?> getOutputEdge(
			PortDescriptor<? extends Producer, ?> outputPort) {
		return outputEdges.get(outputPort);
	}

	@Override
	public void addOverloadedOutput(PortDescriptor<? extends Producer, ?> outputPort){
		synchronized (overloadedOutputs) {
			// Only the change from no overloaded port to some pauses the pipeline. For example,
			// adding ports A and then B calls pauseOverload once, and adding A twice calls it once
			// as well.
			boolean overload = overloadedOutputs.size() == 0;
			overloadedOutputs.add(outputPort);
			if (overload && !shallStop)
				pipeline.pauseOverload(this);
		}
	}
	
	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#removeOverloadedOutput(de.milaro.core.datahandling.PortDescriptor)
	 */
	@Override
	public void removeOverloadedOutput(PortDescriptor<? extends Producer, ?> outputPort){
		synchronized (overloadedOutputs) {
			// Returning early keeps resumeOverload from being called when nothing is overloaded,
			// for example after stop or restore cleared the set.
			if (overloadedOutputs.size() == 0)
				return;
			overloadedOutputs.remove(outputPort);
			// The pipeline resumes only when the last overloaded port is removed.
			if (overloadedOutputs.size() == 0)
				pipeline.resumeOverload(this);
		}
	}
	

	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#clearOverloadedOutputs()
	 */
	@Override
	public void clearOverloadedOutputs(){
		synchronized (overloadedOutputs) {
			overloadedOutputs.clear();
		}
	}
	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#startPossible()
	 */
	@Override
	public boolean startPossible() {
		// A start is possible only when every output port and every input port of the operator has
		// an edge.
		if (operator instanceof Producer)
			for (PortDescriptor<? extends Producer, ?> pd : ((Producer) operator)
					.getOutputPorts())
				if (outputEdges.get(pd) == null)
					return false;

		if (operator instanceof Consumer)
			for (PortDescriptor<? extends Consumer, ?> pd : ((Consumer) operator)
					.getInputPorts())
				if (inputEdges.get(pd) == null)
					return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#getDanglingOutputs()
	 */
	@Override
	public List<PortDescriptor<? extends Producer, ?>> getDanglingOutputs() {
		List<PortDescriptor<? extends Producer, ?>> dangling = new LinkedList<>();
		if (operator instanceof Producer)
			for (PortDescriptor<? extends Producer, ?> pd : ((Producer) operator)
					.getOutputPorts())
				if (outputEdges.get(pd) == null)
					dangling.add(pd);
		return dangling;
	}

	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#getDanglingInputs()
	 */
	@Override
	public List<PortDescriptor<? extends Consumer, ?>> getDanglingInputs() {
		List<PortDescriptor<? extends Consumer, ?>> dangling = new LinkedList<>();
		if (operator instanceof Consumer)
			for (PortDescriptor<? extends Consumer, ?> pd : ((Consumer) operator)
					.getInputPorts())
				if (inputEdges.get(pd) == null)
					dangling.add(pd);
		return dangling;
	}

	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#prepare()
	 */
	@Override
	public void prepare() throws Exception {
		if (operator instanceof Producer)
			for (PortDescriptor<? extends Producer, ?> pd : ((Producer) operator)
					.getOutputPorts())
				pd.setAvailable(true);

		// Unconnected inputs are rejected before operator.prepare runs, so the operator is never
		// prepared with an input that has no edge.
		if (operator instanceof Consumer)
			for (PortDescriptor<? extends Consumer, ?> pd : ((Consumer) operator)
					.getInputPorts())
				if (inputEdges.get(pd) == null)
					throw new IllegalStateException(
							"For the input-port "
									+ pd
									+ " is no edge defined.");

		operator.prepare();
		if (operator instanceof Producer)
			for (PortDescriptor<? extends Producer, ?> pd : ((Producer) operator)
					.getOutputPorts())
				((Producer) operator).getTypeTree(pd);
		// An exception from any earlier step leaves isPrepared false.
		isPrepared = true;

	}

	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#isPrepared()
	 */
	@Override
	public boolean isPrepared() {
		return isPrepared;
	}

	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#unprepare()
	 */
	@Override
	public void unprepare(){
		isPrepared = false;
	}

	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#cleanup()
	 */
	@Override
	public void cleanup() {
		operator.cleanup();
		endedInputs.clear();
		endedOutputs.clear();
		// clearEdges runs while shallStop is still set, and unprepare comes last, so a later start
		// has to prepare again.
		clearEdges();
		shallStop = false;
		unprepare();
	}

	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#stop()
	 */
	@Override
	public void stop() {
		// The flag is set before the lock is taken, so a concurrent addOverloadedOutput that runs
		// next sees it and does not pause again.
		shallStop = true;
		synchronized (overloadedOutputs) {
			// An executor stopped while it held an overload releases it here; otherwise the
			// pipeline would stay paused.
			if (overloadedOutputs.size() != 0)
				pipeline.resumeOverload(this);// hack if stopped in an overload
												// situation
			overloadedOutputs.clear();
		}
	}

	private <T> void loadEdge(
			PortDescriptor<? extends Consumer, T> inputPort, Edge<T> edge) {
		// Reads only when the port is free and the edge has an item. A null item still reaches the
		// operator as data, and it also records that the input has ended.
		if (!inputPort.isAvailable() && edge.isAvailable(inputPort)) {
			Pair<T, Set<Long>> data = edge.read(inputPort);
			if (data.getFirst() == null)
				endedInputs.add(inputPort);
			inputPort.setAvailable(true);
			inputPort.setData(data.getFirst());
			inputPort.setTags(data.getSecond());
			// Clearing the flag lets the step detect later whether the operator consumed the item,
			// because the operator then sets the port as modified.
			inputPort.setModified(false);
		}
	}

	protected void nextStepSynchronizedPart() {
		// trying to enter synchronized part of this operator.
		synchronized (this) {

			// Checking before reading means a stopped executor takes no items off its edges.
			if (shallStop){
				running = false;
				return;
			}

			// reading inputs from in-edges
			for (PortDescriptor<? extends Consumer, ?> inputPort : inputEdges
					.keySet()) {
				// A raw Edge lets the wildcard-typed edge be passed to the generic loadEdge.
				Edge edge = inputEdges.get(inputPort);
				loadEdge(inputPort, edge);
			}

			// resetting modified flag
			if (operator instanceof Producer)
				for (PortDescriptor<? extends Producer, ?> outDescr : ((Producer) operator)
						.getOutputPorts())
					outDescr.setModified(false);

			// making an operation
			long nextTime;
			try{
				// The result decides what follows: a value above 0 is an absolute time in
				// milliseconds for the next step, 0 waits to be woken, and a value below 0 stops
				// the executor.
				nextTime = operator.execute();
			}catch (Exception e){
				LOGGER.error("An exception occured during an operation of an datahandling-operator", e);
				// After a failure no timer is set; the executor stops and the outputs of the failed
				// operation are discarded.
				nextTime = 0l;
				stop();
				if (operator instanceof Producer)
					for (PortDescriptor<? extends Producer, ?> outDescr : ((Producer) operator)
							.getOutputPorts())
						outDescr.setModified(false);
			}
			
			// writing outputs to edges
			if (operator instanceof Producer)
				for (PortDescriptor<? extends Producer, ?> outDescr : ((Producer) operator)
						.getOutputPorts()) {
					// Tags: a null item marks the port ended and carries null tags. A pure
					// producer starts a fresh set with the pipeline's next tag number. An operator
					// that also consumes forwards the port's tags, or an empty set if they are
					// null.
					if (outDescr.isModified()) {
						Set<Long> tags = null;
						if (outDescr.getData() == null) {
							endedOutputs.add(outDescr);
						} else if (!(operator instanceof Consumer)) {
							tags = new HashSet<>();
							tags.add(new Long(pipeline.getNextTagNumber()));
						} else if (outDescr.getTags() != null) {
							tags = outDescr.getTags();
						} else
							tags = new HashSet<>();

						pipeline.countDataItem();
						outputEdges.get(outDescr).write(outDescr.getData(),
								tags, outDescr);
						outDescr.setModified(false);
					}
				}

			// On stop, every output gets a null item, so the downstream ports also see the end.
			if (shallStop && operator instanceof Producer)
				for (PortDescriptor<? extends Producer, ?> outDescr : ((Producer) operator)
						.getOutputPorts())
					outputEdges.get(outDescr).write(null, null, outDescr);

			if (operator instanceof Producer)
				if (endedOutputs.size() == ((Producer) operator)
						.getOutputPorts().length) {
					LOGGER.debug(operator.getClass() + " all outs ended on "
							+ Thread.currentThread().getName());
					running = false;
				}

			// resetting available flag for modified input-ports
			if (operator instanceof Consumer)
				for (PortDescriptor<? extends Consumer, ?> pd : ((Consumer) operator)
						.getInputPorts())
					if (pd.isModified()) {
						pd.setModified(false);
						pd.setAvailable(false);
						// An item that arrived while this port was busy woke this executor already;
						// another step is needed to load it.
						Edge edge = inputEdges.get(pd);
						if (edge != null && edge.isAvailable(pd))
							goOn();
					}
			// Operators that also produce end by the output rule above, not by their inputs.
			if (operator instanceof Consumer && !(operator instanceof Producer))
				if (endedInputs.size() == ((Consumer) operator)
						.getInputPorts().length) {				
					LOGGER.debug(operator.getClass() + " all inputs of read only ended on "
							+ Thread.currentThread().getName());
					running = false;
				}

			// Catches a stop made during this step, such as the one in the exception path, before
			// any timer can be set.
			if (shallStop){
				running = false;
				return;
			}
			
			// A finished executor calls stop so that it releases any overload it still holds.
			if (!running)
				stop();
			else if (nextTime > 0) {
				// new proper end time is set
				Date date = new Date(nextTime);
				// Each timed step gets its own Timer, which cancels itself after goOn so that its
				// thread ends.
				final Timer timer = new Timer();
				timer.schedule((new TimerTask() {
					@Override
					public void run() {
						// when the end time comes we have to do the
						// next loop
						goOn();
						timer.cancel();
					}
				}), date);
			} else if (nextTime < 0)
				stop();
		}
	}

	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#isRunning()
	 */
	@Override
	public boolean isRunning(){
		return running;
	}
	
	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#restore()
	 */
	@Override
	public void restore(){	
		running = true;
		shallStop = false;
		// New sets replace the old ones rather than being cleared, and the overload is released
		// the same way stop does it.
		endedOutputs = new HashSet<>();
		endedInputs = new HashSet<>();
		synchronized (overloadedOutputs) {
			if (overloadedOutputs.size() != 0)
				pipeline.resumeOverload(this);// hack if stopped in an overload
												// situation
			overloadedOutputs.clear();
		}
	}

	/**
	 * Outputs become writable again and their edges are reset. Inputs are emptied. A MetaOperator's
	 * ports are run by the executors of its inner pipeline, which hold their edges; an edge leaving
	 * the inner pipeline (an external port of it) is left to the outer one, whose consumers may not
	 * have read it yet.
	 */
	private synchronized void clearEdges() {
		if (operator instanceof Producer)
			for (PortDescriptor<? extends Producer, ?> outDescr : ((Producer) operator)
					.getOutputPorts()) {
				outDescr.setAvailable(true);
				outDescr.setModified(false);
				if (outputEdges.get(outDescr) != null && !pipeline.isExternalPort(outDescr))
					outputEdges.get(outDescr).reset();
			}
		if (operator instanceof Consumer)
			for (PortDescriptor<? extends Consumer, ?> inDescr : ((Consumer) operator)
					.getInputPorts()) {
				inDescr.setAvailable(false);
				inDescr.setModified(false);
			}
	}

	/* (non-Javadoc)
	 * @see de.milaro.core.datahandling.pipelines.OperationExecutor#rewind()
	 */
	@Override
	public synchronized void rewind() throws Exception {
		// Ports and edges are reset even for an operator that cannot rewind; only a Rewindable
		// operator is rewound itself.
		restore();
		clearEdges();
		if (!(operator instanceof Rewindable))
			return;
		((Rewindable) operator).rewind();
	}


	@Override
	public String toString(){
		return this.getClass().getName() + " with " + operator.toString();
	}
	

	@Override
	public void requestRewind() {
		// The operator's requests reach this executor's observers only as events; this executor
		// acts on none of them itself.
		fireEvent(Operator.REWINDNEEDED);
	}
	
	@Override
	public void requestReset() {
		fireEvent(Operator.PREPARENEEDEDEVENT);
		
	}

	@Override
	public void selectTags(Set<Long> tags) {
		fireEvent(new Operator.PipelineRequestEvent(tags));
		
	}
	
}
