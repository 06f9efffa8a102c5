/*
 * Keeps a graph of named operators, the edges between their ports, and the pipeline's run state,
 * with subclasses supplying the hooks addInternal, connect, removeInternal, internalStart,
 * internalStop and internalRewind. Each add, connect, disconnect and remove edits the graph and
 * then reruns preparePartially, a topological pass that prepares operators once all their
 * non-external inputs come from prepared producers and reports what failed or is still missing.
 * start proceeds only when that report is empty, while stop completes later, once
 * reportStoppedOperator has been called for as many distinct executors as the pipeline holds.
 * Pausing, overload throttling and rewinds work through per-executor semaphores and several lock
 * objects, and a timer reports throughput computed from countDataItem calls.
 */
package de.milaro.core.datahandling.pipelines;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.Operator;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.pipelines.edge.Edge;
import de.milaro.core.datahandling.pipelines.edge.PullEdge;
import de.milaro.core.datahandling.pipelines.edge.PushEdge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for a Pipeline.
 */
public abstract class DefaultPipeline
		extends AbstractObservable<Pipeline.PipelineStateChangedEvent> implements
		Pipeline, Observer<Operator.PipelineRequestEvent> {

	private static final Logger LOGGER = LogManager
			.getLogger(DefaultPipeline.class);

	/**
	 * Maps each identifier to its executor; every executor list in this class is built from this
	 * map, so an executor absent from it is neither prepared, started nor stopped.
	 */
	protected Map<String, OperationExecutor> operatorNames;

	/**
	 * Maps an executor to the executors whose input ports it feeds; each neighbour appears once,
	 * however many ports connect the two.
	 */
	protected Map<OperationExecutor, Set<OperationExecutor>> dependencyGraph;

	/**
	 * Set of all Operations that have been started.
	 */
	protected Set<OperationExecutor> startedOperators;

	/**
	 * Input ports fed from outside the pipeline; they are matched by identity and do not count
	 * toward an operator's in-degree in preparePartially.
	 */
	protected PortDescriptor<?, ?>[] externalPorts;

	/**
	 * Set of all Operations that have been stopped during the stopping phase.
	 */
	protected Set<OperationExecutor> stoppedOperators;

	/**
	 * One semaphore per executor; start leaves exactly one permit in each, and pause takes that
	 * permit until resume gives it back.
	 */
	protected Map<OperationExecutor, Semaphore> pauseSemaphore;

	/**
	 * pause waits until each of these holds a permit but puts the permit back, so the count stays
	 * unchanged; add creates each with zero permits.
	 */
	protected Map<OperationExecutor, Semaphore> pauseDetectionSemaphore;

	/**
	 * Per-executor permit used by pauseOverload and resumeOverload; start resets each to exactly
	 * one permit.
	 */
	protected Map<OperationExecutor, Semaphore> overloadSemaphore;

	/**
	 * Has this <code>Pipeline</code> been started?
	 */
	protected boolean started;

	/**
	 * Is this <code>Pipeline</code> beeing stopped?
	 */
	protected boolean stopping;

	/**
	 * Is this <code>Pipeline</code> paused?
	 */
	protected boolean paused;

	/**
	 * Should we force a stop at the first possible moment?
	 */
	protected boolean forceStop;

	/**
	 * Carries the readable list of preparation failures and is attached by start as the cause of
	 * its IllegalStateException.
	 */
	public static class UnpreparedPipelineException extends Exception {
		public UnpreparedPipelineException(String reason) {
			super(reason);
		}
	}

	/**
	 * Mutable boolean holder; as a non-static inner class, each instance needs an enclosing
	 * pipeline.
	 */
	public class BooleanContainer {
		private boolean value;

		public BooleanContainer(boolean value) {
			this.value = value;
		}

		public boolean isValue() {
			return value;
		}

		public void setValue(boolean value) {
			this.value = value;
		}

	}

	/**
	 * Monitor that reportStoppedOperator notifies once every operator has stopped.
	 */
	protected Object waitForStopping = new Object();

	/**
	 * Held while fullRewind resets operators and while a RewindNeeded request sets forceStop, so
	 * the two never interleave.
	 */
	protected Object rewindLock = new Object();

	/**
	 * Next tag handed out by getNextTagNumber; reset to zero by start and by each completed rewind
	 * step.
	 */
	protected long currentDataItemTag;

	protected Object currentDataItemTagLock = new Object();

	/**
	 * Measurement period in seconds; the timer runs every 250 ms and divides the count by this
	 * value to get items per second.
	 */
	public static final double MEASUREMENTINTERVALL = 0.250d;

	protected Timer performanceTimer;

	protected TimerTask performanceTimerTask;

	protected Object numberOfDataItemsLock = new Object();

	/**
	 * Items counted since the last timer tick; guarded by numberOfDataItemsLock.
	 */
	protected long numberOfDataItems;

	/**
	 * Creates a new <code>Pipeline</code>.
	 */
	public DefaultPipeline() {
		super();
		dependencyGraph = new HashMap<OperationExecutor, Set<OperationExecutor>>();
		operatorNames = new HashMap<String, OperationExecutor>();
		startedOperators = new HashSet<OperationExecutor>();
		stoppedOperators = new HashSet<OperationExecutor>();
		externalPorts = new PortDescriptor<?, ?>[0];
		pauseSemaphore = new HashMap<OperationExecutor, Semaphore>();
		pauseDetectionSemaphore = new HashMap<OperationExecutor, Semaphore>();
		overloadSemaphore = new HashMap<OperationExecutor, Semaphore>();
		started = false;
		stopping = false;
		paused = false;
	}

	/**
	 * Stores the given array as is; later identity checks see any change made to its elements.
	 */
	@Override
	public void setExternalPorts(PortDescriptor<?, ?>[] externalPorts) {
		this.externalPorts = externalPorts;
	}

	/**
	 * Compares by identity, so an equal but distinct descriptor is not treated as external.
	 */
	@Override
	public boolean isExternalPort(PortDescriptor<?, ?> port) {
		for (PortDescriptor<?, ?> externalPort : externalPorts) {
			if (externalPort == port)
				return true;
		}
		return false;
	}

	/**
	 * Add a new <code>OperationExecutor</code> to a <code>Pipeline</code>.
	 * 
	 * @param operator
	 *            The <code>Operator</code> to add.
	 * @param identifier
	 *            A name for the current <code>Operator</code>.
	 * @param parameters
	 *            Additional parameters for the <code>Operator</code>.
	 * @return The <code>OperationExecutor</code> running the
	 *         <code>Operator</code>.
	 */
	protected abstract OperationExecutor addInternal(Operator operator,
			String identifier, String[] parameters);

	public void add(Operator operator, String identifier) {
		add(operator, identifier, new String[0]);
	}

	/**
	 * The three semaphores start with zero permits here; start sets them to one permit before the
	 * pipeline runs.
	 */
	public void add(Operator operator, String identifier, String... parameter) {
		if (started)
			throw new IllegalStateException(
					"You are not allowed to change the pipeline, while it is running");
		// Names must be unique, because operatorNames is the only registry of executors and a
		// second put would drop the first.
		if (operatorNames.containsKey(identifier))
			throw new IllegalArgumentException("An operator with the name \""
					+ identifier + "\" is already in the pipeline, and it is "
					+ operatorNames.get(identifier).getOperator());
		OperationExecutor executor = addInternal(operator, identifier,
				parameter);
		pauseSemaphore.put(executor, new Semaphore(0));
		pauseDetectionSemaphore.put(executor, new Semaphore(0));
		overloadSemaphore.put(executor, new Semaphore(0));
		Set<OperationExecutor> neighbors = new HashSet<OperationExecutor>();
		dependencyGraph.put(executor, neighbors);

		// all PortDescriptors of an Operator have to know their OperationExecutor
		if (operator instanceof Producer) {
			// Ports learn their executor here, which connect and disconnect later rely on to find
			// existing edges.
			for (PortDescriptor<? extends Producer, ?> outdescr : ((Producer) operator)
					.getOutputPorts()) {
				outdescr.setExecutor(executor);
			}
		}
		if (operator instanceof Consumer) {
			for (PortDescriptor<? extends Consumer, ?> indescr : ((Consumer) operator)
					.getInputPorts())
				indescr.setExecutor(executor);
		}
		operatorNames.put(identifier, executor);
		// Lets the executor's PipelineRequestEvents reach notify below.
		executor.addObserver(this);

		// The new operator has no connections yet, so a Consumer with inputs lands in a nonzero
		// bucket and is reported as missing inputs.
		preparePartially();
	}

	/**
	 * Connect two <code>PortDescriptor</code>s.
	 * 
	 * @param <T>
	 *            Typetag of the <code>PortDescriptor</code>s.
	 * @param outputPort
	 *            Ouputport delivering data.
	 * @param inputPort
	 *            Inputport taking data.
	 * @param edgeType
	 *            The type of the edge between <code>outputPort</code> and
	 *            <code>inputPort</code>.
	 * @param edge
	 *            The edge to use between the ports.
	 */
	protected abstract <T> void connect(
			PortDescriptor<? extends Producer, T> outputPort,
			PortDescriptor<? extends Consumer, T> inputPort,
			EdgeType edgeType, Edge<T> edge);

	/**
	 * Finds the executor whose operator owns the descriptor by scanning every output and input
	 * port by identity; returns null when no added operator owns it.
	 */
	private OperationExecutor getRealOperator(PortDescriptor<?, ?> portDescriptor) {
		for (OperationExecutor operationexecutor : getOperationExecutors()) {
			if (operationexecutor.getOperator() instanceof Producer) {
				for (PortDescriptor<?, ?> descriptor : ((Producer) operationexecutor
						.getOperator()).getOutputPorts()) {
					if (descriptor == portDescriptor) {
						return operationexecutor;
					}
				}
			}
			if (operationexecutor.getOperator() instanceof Consumer) {
				for (PortDescriptor<?, ?> descriptor : ((Consumer) operationexecutor
						.getOperator()).getInputPorts()) {
					if (descriptor == portDescriptor) {
						return operationexecutor;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Counts how many input ports of the consumer are fed by an edge that is also one of the
	 * producer's output edges, with a floor of one. Example: a consumer with three inputs, two of
	 * them on edges of this producer, gives 2; a producer cast is made, so the producer must be a
	 * Producer.
	 */
	@SuppressWarnings("rawtypes")
	private int countConnections(OperationExecutor producer, OperationExecutor consumer) {
		if (!(consumer.getOperator() instanceof Consumer))
			return 1;
		int count = 0;
		for (PortDescriptor<? extends Consumer, ?> inPort : ((Consumer) consumer
				.getOperator()).getInputPorts()) {
			Edge inEdge = consumer.getInputEdge(inPort);
			if (inEdge == null)
				continue;
			for (PortDescriptor<? extends Producer, ?> outPort : ((Producer) producer
					.getOperator()).getOutputPorts()) {
				if (producer.getOutputEdge(outPort) == inEdge) {
					count++;
					break;
				}
			}
		}
		return Math.max(count, 1);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void connect(PortDescriptor<? extends Producer, ?> outputPort,
			PortDescriptor<? extends Consumer, ?> inputPort, EdgeType edgeType) {

		// Port types must be equal, so the assignability check below can only fail if equals and
		// isAssignableFrom disagree.
		if (!outputPort.getType().equals(inputPort.getType())) {
			throw new IllegalArgumentException("Connection of ports of different types(" + outputPort.getType() + " to " + inputPort.getType() + ") is not permitted.");
		}
		// try to get an existing edge
		Edge edge = outputPort.getExecutor().getOutputEdge(outputPort);

		if (!inputPort.getType().isAssignableFrom(outputPort.getType())) {
			throw new IllegalArgumentException(
					"The Typed of the two ports that sould be connected don't match. You have tried to set a connection from "
							+ outputPort.getType()
							+ " -> "
							+ inputPort.getType());
		}

		// Adding dependency in dependency graph
		OperationExecutor realIn = getRealOperator(inputPort);
		// The output port must belong to an added operator, since its executor is the key into
		// dependencyGraph.
		OperationExecutor realOut = getRealOperator(outputPort);
		// Records the dependency used by preparePartially to lower the consumer's bucket once this
		// producer is prepared.
		dependencyGraph.get(realOut).add(realIn);

		((PortDescriptor) inputPort).setOpposedProducerInformation(outputPort,
				outputPort.getOperator());

		// If a Value is null we create a new Edge
		// if not we use this Edge for this Connection
		if (edge == null) {
			// Adding this Connection to a new Edge type depending on edgeType
			if (edgeType == EdgeType.PULL) {
				// The new edge object is not stored here, so edge stays null when passed to the
				// subclass connect below.
				@SuppressWarnings("unused")
				PullEdge<?> pullEdge = new PullEdge(
						outputPort, inputPort);
			} else {
				@SuppressWarnings("unused")
				PushEdge<?> pushEdge = new PushEdge(
						outputPort, inputPort);
			}
		} else {
			// Checks if the parent edge is the same as edgeType
			if (edgeType == EdgeType.PULL) {
				// An output port that already has an edge can fan out only through an edge of the
				// same kind; mixing pull and push throws.
				if (edge instanceof PullEdge) {
					edge.addOutputPort(inputPort);
				} else {
					throw new IllegalArgumentException(
							"To the given output-port is already a non-pull edge connected.");
				}
			} else {
				if (edge instanceof PushEdge) {
					edge.addOutputPort(inputPort);
				} else {
					throw new IllegalArgumentException(
							"To the given output-port is already a non-push edge connected.");
				}
			}
		}
		// Implementation specific part of connecting two ports.
		connect((PortDescriptor) outputPort, (PortDescriptor) inputPort,
				edgeType, edge);

		preparePartially();
	}

	/**
	 * Looks operators up by name; an unknown name or an operator that is not a Producer or
	 * Consumer respectively fails before any change is made.
	 */
	public void connect(String producerOperator, String port1,
			String consumerOperator, String port2, EdgeType edgeType) {
		OperationExecutor producer = operatorNames.get(producerOperator);
		OperationExecutor consumer = operatorNames.get(consumerOperator);
		PortDescriptor<? extends Producer, ?> outputPort = ((Producer) producer
				.getOperator()).getOutputPort(port1);
		PortDescriptor<? extends Consumer, ?> inputPort = ((Consumer) consumer
				.getOperator()).getInputPort(port2);
		connect(outputPort, inputPort, edgeType);
	}

	public void disconnect(String producerOperator, String port1,
			String consumerOperator, String port2) {
		OperationExecutor producer = operatorNames.get(producerOperator);
		OperationExecutor consumer = operatorNames.get(consumerOperator);
		PortDescriptor<? extends Producer, ?> outputPort = ((Producer) producer
				.getOperator()).getOutputPort(port1);
		PortDescriptor<? extends Consumer, ?> inputPort = ((Consumer) consumer
				.getOperator()).getInputPort(port2);
		disconnect(outputPort, inputPort);
	}

	/**
	 * Removes the graph dependency between the two executors, clears the input port's producer
	 * information and drops the port from the producer's edge; the output port must already have
	 * an edge.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void disconnect(PortDescriptor<? extends Producer, ?> sourcePort,
			PortDescriptor<? extends Consumer, ?> destinationPort) {
		OperationExecutor realSource = getRealOperator(sourcePort);
		OperationExecutor realDestination = getRealOperator(destinationPort);
		dependencyGraph.get(realSource).remove(realDestination);
		destinationPort.setOpposedProducerInformation(null, null);
		Edge edge = sourcePort.getExecutor().getOutputEdge(sourcePort);
		edge.removeOutputPort(destinationPort);
		preparePartially();
	}

	/**
	 * Return all <code>OperationExecutor</code>s of this <code>Pipeline</code>.
	 * 
	 * @return Array of all <code>OperationExecutor</code>s of this
	 *         <code>Pipeline</code>.
	 */
	protected OperationExecutor[] getOperationExecutors() {
		// Snapshot of the executors; its order follows the HashMap's key iteration, not the order
		// of add calls.
		OperationExecutor[] operationExecutors = new OperationExecutor[operatorNames
				.size()];
		Object[] keys = operatorNames.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			operationExecutors[i] = operatorNames.get(keys[i]);
		}
		return operationExecutors;
	}

	protected abstract void internalStart();

	/**
	 * Either every operator is prepared and the pipeline starts, or nothing is started and an
	 * exception describes what is missing.
	 */
	public void start() {
		if (started)
			throw new IllegalStateException("The Pipeline is already started");
		Pair<List<Pair<Operator, Exception>>, List<Pair<Operator, Integer>>> unpreparedOperators = preparePartially();
		if (unpreparedOperators.getFirst().size() == 0
				&& unpreparedOperators.getSecond().size() == 0) {
			// Tags restart at zero and previous stop reports are forgotten, so a new run needs a
			// fresh stop report from each operator.
			currentDataItemTag = 0;
			stoppedOperators.clear();
			forceStop = false;
			for (OperationExecutor operationExecutor : getOperationExecutors()) {
				operationExecutor.getOperator().start();
				// Draining before the release leaves exactly one permit, whatever the count was
				// after the last run.
				pauseSemaphore.get(operationExecutor).drainPermits();
				pauseSemaphore.get(operationExecutor).release();
				overloadSemaphore.get(operationExecutor).drainPermits();
				overloadSemaphore.get(operationExecutor).release();
				operationExecutor.clearOverloadedOutputs();
			}
			// The subclass starts its execution machinery only after each operator and its
			// semaphores are reset.
			internalStart();

			started = true;
			fireEvent(new PipelineStateChangedEvent(
					PipelineStateChangedEvent.State.STARTED));
		} else {
			// Example message: "Operators failed to Prepare: a.B with msg" then a new line and
			// "Operators with non-preparable Inputs: c.D missing 2", where 2 is that operator's
			// remaining bucket index.
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append("Operators failed to Prepare: ");
			for (int i = 0; i < unpreparedOperators.getFirst().size(); i++) {
				if (i != 0)
					messageBuilder.append(", ");
				messageBuilder.append(unpreparedOperators.getFirst().get(i)
						.getFirst().getClass().getCanonicalName());
				messageBuilder.append(" with ");
				messageBuilder.append(unpreparedOperators.getFirst().get(i)
						.getSecond().getMessage());
			}
			messageBuilder.append("\nOperators with non-preparable Inputs: ");
			for (int i = 0; i < unpreparedOperators.getSecond().size(); i++) {
				if (i != 0)
					messageBuilder.append(", ");
				messageBuilder.append(unpreparedOperators.getSecond().get(i)
						.getFirst().getClass().getCanonicalName());
				messageBuilder.append(" missing ");
				messageBuilder.append(unpreparedOperators.getSecond().get(i)
						.getSecond());
			}
			throw new IllegalStateException(
					"The pipeline could not be prepared.",
					new UnpreparedPipelineException(messageBuilder.toString()));
		}
	}

	/**
	 * Returns true only while the pipeline runs, the executor has not been started before here,
	 * and startPossible allows it; an exception from prepare propagates and leaves the executor
	 * unrecorded.
	 */
	protected boolean startLater(OperationExecutor operationExecutor)
			throws Exception {
		if (!started)
			return false;

		if (!startedOperators.contains(operationExecutor)) {
			if (operationExecutor.startPossible()) {
				operationExecutor.prepare();
				startedOperators.add(operationExecutor);
				return true;
			}
		}
		return false;
	}

	protected abstract void internalStop();

	/**
	 * Synchronized on the pipeline, the same monitor preparePartially waits on, so the wake-up
	 * below reaches it.
	 */
	protected final synchronized void reportStoppedOperator(
			OperationExecutor executor) {
		stoppedOperators.add(executor);
		// The set ignores repeated reports from one executor, so only distinct executors count
		// toward this total.
		if (stoppedOperators.size() == operatorNames.size()) {
			// everything has stopped
			started = false;
			stopping = false;
			for (OperationExecutor operationExecutor : getOperationExecutors()) {
				// Executors are restored before internalStop and before any waiter is woken.
				operationExecutor.restore();
			}
			internalStop();

			synchronized (waitForStopping) {
				waitForStopping.notifyAll();
			}
			// Wakes preparePartially, which loops on wait() while started is true.
			notifyAll();

			stopping = false;
			stopPerformanceMeasuring();
			
			fireEvent(new PipelineStateChangedEvent(
					PipelineStateChangedEvent.State.STOPPED));
		}
	}

	/**
	 * Only requests a stop: started stays true until every executor has called
	 * reportStoppedOperator.
	 */
	public synchronized void stop() {
		stopping = true;
		for (OperationExecutor operationExecutor : getOperationExecutors()) {
			operationExecutor.stop();
		}
		internalStop();
		stopPerformanceMeasuring();
		// Resuming gives back the pause permits, so executors held by a pause can reach their
		// stop.
		if (paused)
			resume();

	}

	/**
	 * Holds pauseSyncObject for the whole call, so pause, resume and fullRewind never run their
	 * bodies at once.
	 */
	public boolean pause() {
		synchronized (pauseSyncObject) {
			if (paused)
				return false;
			int acquired = 0;
			try {
				// Each acquire blocks until that executor's single pause permit is free, then
				// keeps it.
				for (OperationExecutor operationExecutor : getOperationExecutors()) {
					pauseSemaphore.get(operationExecutor).acquire();
					acquired++;
				}
				// Acquire followed by release only waits until this executor's detection semaphore
				// has a permit, leaving the count as it was.
				for (OperationExecutor operationExecutor : getOperationExecutors()) {
					pauseDetectionSemaphore.get(operationExecutor).acquire();
					pauseDetectionSemaphore.get(operationExecutor).release();
				}
				paused = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Gives back only the permits already taken, indexed by a fresh snapshot of the
				// executors.
				OperationExecutor[] operationExecutors = getOperationExecutors();
				for (int i = 0; i < acquired; i++) {
					pauseSemaphore.get(operationExecutors[i]).release();
				}
				// Restores the interrupt status before reporting that the pause did not happen.
				Thread.currentThread().interrupt();
				return false;
			}
			return true;
		}
	}

	public void pauseOverload(OperationExecutor operationExecutor) {
		try {
			// Blocks while the executor's overload permit is taken; after an interrupt it returns
			// without holding a permit.
			overloadSemaphore.get(operationExecutor).acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public boolean resume() {
		synchronized (pauseSyncObject) {
			if (!paused)
				return false;

			// Clearing this flag lets a later fullRewind start again, including when stop resumes
			// after a failed rewind.
			isRewindAlreadyRunning = false;

			// Each release adds one permit, giving back the permit pause took from that executor.
			for (OperationExecutor operationExecutor : getOperationExecutors()) {
				pauseSemaphore.get(operationExecutor).release(1);
			}
			// Wakes one thread waiting in fullRewind for the pause to end.
			pauseSyncObject.notify();

			paused = false;
			return true;
		}
	}

	/**
	 * Each call adds a permit, so calls without a matching pauseOverload raise the count above
	 * one.
	 */
	public void resumeOverload(OperationExecutor operationExecutor) {
		overloadSemaphore.get(operationExecutor).release(1);
	}

	protected abstract void removeInternal(Operator operator,
			OperationExecutor operationExecutor);

	/**
	 * Only allowed while stopped; the operator's output edges are deleted and its input ports are
	 * taken off their edges before its graph entries go.
	 */
	public void remove(Operator operator) {
		if (started)
			throw new IllegalStateException(
					"You are not allowed to change the pipeline, while it is running");

		// remove Observer of the given Operator
		operator.getOperationExecutor().removeObserver(this);
		OperationExecutor operationExecutor = operator.getOperationExecutor();

		// It is necessary to delete or take out all items relating to the
		// operationExecutor.
		if (operator instanceof Producer) {
			Producer producer = (Producer) operator;
			for (PortDescriptor portDescriptor : producer.getOutputPorts()) {
				Edge edge = operationExecutor.getOutputEdge(portDescriptor);
				if (edge != null) {
					edge.delete();
				}
			}
		}
		if (operator instanceof Consumer) {
			Consumer consumer = (Consumer) operator;
			for (PortDescriptor portDescriptor : consumer.getInputPorts()) {
				Edge edge = operationExecutor.getInputEdge(portDescriptor);
				if (edge != null) {
					edge.removeOutputPort(portDescriptor);
				}
			}
		}

		dependencyGraph.remove(operationExecutor);
		// deleting all relationships to the operationExecutor parent found in
		// an interactor of another operator.
		for (OperationExecutor opEx : dependencyGraph.keySet()) {
			// Drops the executor from every other executor's neighbour set, so no later pass tries
			// to lower its bucket.
			dependencyGraph.get(opEx).remove(operationExecutor);
		}

		startedOperators.remove(operationExecutor);

		// getName matches by identity; it runs after the edge cleanup but before removeInternal.
		operatorNames.remove(getName(operator));

		removeInternal(operator, operationExecutor);

		pauseSemaphore.remove(operationExecutor);
		overloadSemaphore.remove(operationExecutor);

		preparePartially();
	}

	/**
	 * Orders operators by effective in-degree, where each bucket index is a count of input ports
	 * still waiting for a prepared upstream operator. Operators are prepared in that order.
	 * Whatever is left in buckets 1 and up is reported with its remaining count, together with
	 * every prepare that threw. If the pipeline is running, it is stopped first and this call
	 * blocks until reportStoppedOperator signals that the stop has completed.
	 */
	public synchronized Pair<List<Pair<Operator, Exception>>, List<Pair<Operator, Integer>>> preparePartially() {
		// A running pipeline is stopped first; if a stop is already under way, this just waits for
		// it.
		if (started) {
			if (!stopping)
				stop();
			// wait for stopping to complete.
			try {
				// The loop guards against waking before reportStoppedOperator has cleared started.
				while (started)
					wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// compute IN-degrees (only effective ones!)
		int maxInputs = 0;
		// The largest input count across Consumers fixes the number of buckets, maxInputs + 1.
		for (OperationExecutor operationExecutor : getOperationExecutors()) {
			Operator operator = operationExecutor.getOperator();
			if (operator instanceof Consumer
					&& ((Consumer) operator).getInputPorts().length > maxInputs) {
				maxInputs = ((Consumer) operator).getInputPorts().length;
			}
		}

		// Bucket i holds executors with i input ports still waiting for a prepared producer.
		@SuppressWarnings("unchecked")
		List<OperationExecutor>[] listOfOperationExecutors = new List[maxInputs + 1];
		for (int i = 0; i <= maxInputs; i++) {
			listOfOperationExecutors[i] = new LinkedList<>();
		}
		for (OperationExecutor operationExecutor : getOperationExecutors()) {
			Operator operator = operationExecutor.getOperator();
			if (operator instanceof Consumer) {
				PortDescriptor<?, ?>[] portDescriptorsOfCurrentConsumer = ((Consumer) operator)
						.getInputPorts();
				// Example: three input ports, one of them external, places the operator in bucket
				// 2.
				int effectiveInputPorts = portDescriptorsOfCurrentConsumer.length;
				for (PortDescriptor<?, ?> pd1 : portDescriptorsOfCurrentConsumer) {
					for (PortDescriptor<?, ?> pd2 : externalPorts) {
						if (pd1 == pd2)
							effectiveInputPorts--;
					}
				}
				listOfOperationExecutors[effectiveInputPorts]
						.add(operationExecutor);
			} else {
				// Operators that are not Consumers have no inputs and are ready at once.
				listOfOperationExecutors[0].add(operationExecutor);
			}
		}

		// Kahn-style pass: bucket 0 is drained one executor at a time, and preparing a producer
		// may move its consumers down.
		List<Pair<Operator, Exception>> failedPrepares = new LinkedList<>();
		List<Operator> goodOperators = new LinkedList<>();

		// while there are zero-in-degree operators
		while (listOfOperationExecutors[0].size() != 0) {
			// pop head
			OperationExecutor currentOperationExecutor = listOfOperationExecutors[0]
					.remove(0);
			// Already prepared executors are counted as good without calling prepare again.
			if (!currentOperationExecutor.isPrepared()) {
				try {
					currentOperationExecutor.prepare();
				} catch (Exception e) {
					// After a failed prepare, its consumers are never lowered, so they remain in
					// higher buckets and show up as missing inputs.
					failedPrepares.add(new Pair<>(currentOperationExecutor
							.getOperator(), e));
					// here we should start the reachable operators without
					// starting this operator...
					continue;
				}
			}
			goodOperators.add(currentOperationExecutor.getOperator());
			if (currentOperationExecutor.getOperator() instanceof Producer) {
				// for all adjacent vertices decrement in degree
				for (OperationExecutor operationExecutor : dependencyGraph
						.get(currentOperationExecutor)) {
					// Lowers each dependent by one bucket per connection from this producer. The
					// neighbour set holds a consumer once even when it is wired to this producer
					// on several ports.
					for (int i = 1; i < listOfOperationExecutors.length; i++) {
						// Only buckets from 1 upward are searched, so a consumer already in bucket
						// 0 is left where it is.
						if (listOfOperationExecutors[i]
								.contains(operationExecutor)) {
							// A consumer whose producer was just prepared is unprepared, so it
							// will be prepared again if it reaches bucket 0.
							operationExecutor.unprepare();
							listOfOperationExecutors[i]
									.remove(operationExecutor);
							// Lowers the consumer by the number of ports this producer feeds,
							// never below zero; a consumer in bucket 2 fed on two ports by this
							// producer goes straight to bucket 0.
							listOfOperationExecutors[Math.max(i - countConnections(
									currentOperationExecutor, operationExecutor), 0)]
									.add(operationExecutor);
							break;
						}
					}
				}
			}
		}

		List<Pair<Operator, Integer>> missingInputs = new LinkedList<>();

		// Each operator left in bucket i is reported with i unsatisfied inputs.
		for (int i = 1; i < listOfOperationExecutors.length; i++) {
			if (listOfOperationExecutors[i].size() != 0) {
				for (OperationExecutor operationExecutor : listOfOperationExecutors[i]) {
					missingInputs.add(new Pair<Operator, Integer>(
							operationExecutor.getOperator(), new Integer(i)));
				}
			}
		}

		Pair<List<Pair<Operator, Exception>>, List<Pair<Operator, Integer>>> newPreparationState = new Pair<>(
				failedPrepares, missingInputs);
		// Observers receive both the failure report and the operators that prepared successfully.
		fireEvent(new PipelineStateChangedEvent(newPreparationState,
				goodOperators.toArray(new Operator[goodOperators.size()])));

		return newPreparationState;
	}

	protected abstract void internalRewind();

	protected Object rewindSyncObject = new Object();

	protected Object pauseSyncObject = new Object();

	protected Object waitForRewindObject = new Object();

	/**
	 * Guarded by rewindSyncObject; set while a rewind runs and cleared by resume.
	 */
	protected boolean isRewindAlreadyRunning = false;

	/**
	 * When waitForRewind is true and another rewind is running, the caller blocks until that
	 * rewind notifies, then returns without rewinding again.
	 */
	protected void fullRewind(boolean waitForRewind) {
		// Held throughout, so the pause and resume calls below re-enter the same monitor.
		synchronized (pauseSyncObject) {
			if (paused) {
				try {
					// wait releases pauseSyncObject so that resume can run and call notify to wake
					// this thread.
					pauseSyncObject.wait();
				} catch (InterruptedException e1) {
					LOGGER.error("Was not able to wait for a lock.", e1);
				}
			}
			synchronized (rewindSyncObject) {
				if (isRewindAlreadyRunning) {
					if (waitForRewind) {
						synchronized (waitForRewindObject) {
							try {
								waitForRewindObject.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					return;
				}
				// Only the first caller gets past this point; later callers return until resume
				// clears the flag.
				isRewindAlreadyRunning = true;
			}
			// Operators are held at their pause point while they are rewound.
			pause();
			synchronized (rewindLock) {
				// Clears any stop request made through RewindNeeded before the rewind itself.
				forceStop = false;
				internalRewind();
				currentDataItemTag = 0;
				Exception exception = null;
				for (OperationExecutor operationExecutor : getOperationExecutors()) {
					try {
						operationExecutor.rewind();
					} catch (Exception e) {
						// The first failing executor is restored and the loop stops, leaving later
						// executors unrewound.
						operationExecutor.restore();
						exception = e;
						break;
					}
				}
				if (exception != null) {
					LOGGER.error(
							"Rewind could not be completed. Pipeline will be stopped.",
							exception);
					// stop resumes the paused pipeline, which also clears isRewindAlreadyRunning.
					stop();
					return;
				}
				// Wakes callers that asked to wait for this rewind to finish.
				synchronized (waitForRewindObject) {
					waitForRewindObject.notifyAll();
				}
				resume();
				// Only pure sources, Producers that are not also Consumers, are told to go on;
				// downstream operators receive data from them.
				for (OperationExecutor operationExecutor : getOperationExecutors()) {
					if (operationExecutor.getOperator() instanceof Producer
							&& !(operationExecutor.getOperator() instanceof Consumer))
						operationExecutor.goOn();
				}
			}
		}
	}

	/**
	 * The sender must be an OperationExecutor, since it is cast without a check.
	 */
	public void notify(
			Observable<? extends Operator.PipelineRequestEvent> sender,
			Operator.PipelineRequestEvent event,
			@SuppressWarnings("rawtypes") Filter filter) {
		// the filter parameter is not used here
		OperationExecutor operationExecutor = (OperationExecutor) sender;
		switch (event.getEventType()) {
		case PrepareNeeded:
			// Remembers whether to restart, because stop does not clear started right away.
			boolean startagain = started;
			if (started) {
				stop();
			}
			operationExecutor.unprepare();
			// Since stopping is set by stop, preparePartially only waits for the stop to finish
			// before preparing again.
			preparePartially();
			if (startagain)
				start();
			break;
		case RewindNeeded:
			synchronized (rewindLock) {
				// A rewind request from an operator in its final state is logged and ignored;
				// otherwise it only sets forceStop.
				if (operationExecutor.getOperator().isInFinalState()) {
					LOGGER.error("The operator "
							+ sender
							+ " has requested a rewind, while beeing in the final state.\nIgnoring request.");
				} else {
					forceStop = true;
				}
			}
			break;
		case Selection:
			// Every operator, including the sender, receives the selected tags.
			for (OperationExecutor exec : operatorNames.values()) 
				exec.getOperator().updateSelectedTags(event.getTags());
			break;
		default:
			break;
		}
	}

	/**
	 * Matches by identity through a linear scan; returns null for an operator that was never
	 * added.
	 */
	public String getName(Operator operator) {
		Set<Map.Entry<String, OperationExecutor>> set = operatorNames.entrySet();
		for (Map.Entry<String, OperationExecutor> entry : set) {
			if (entry.getValue().getOperator() == operator)
				return entry.getKey();
		}
		return null;
	}

	public Operator getOperator(String name) {
		// An unknown name makes get return null, so this throws NullPointerException.
		return operatorNames.get(name).getOperator();
	}

	/**
	 * Concatenates each executor's dangling output ports in executor snapshot order.
	 */
	public List<PortDescriptor<? extends Producer, ?>> getDanglingOutputs() {
		List<PortDescriptor<? extends Producer, ?>> dangling = new LinkedList<>();
		for (OperationExecutor executor : getOperationExecutors()) {
			dangling.addAll(executor.getDanglingOutputs());
		}
		return dangling;
	}

	public List<PortDescriptor<? extends Consumer, ?>> getDanglingInputs() {
		List<PortDescriptor<? extends Consumer, ?>> dangling = new LinkedList<>();
		for (OperationExecutor executor : getOperationExecutors()) {
			dangling.addAll(executor.getDanglingInputs());
		}
		return dangling;
	}

	@Override
	public long getNextTagNumber() {
		synchronized (currentDataItemTagLock) {
			// Post-increment, so the first tag after start or a rewind is 0.
			return currentDataItemTag++;
		}
	}

	/**
	 * Replaces any running timer so only one reports at a time.
	 */
	@Override
	public void startPerformanceMeasuring() {
		if (performanceTimer != null) {
			performanceTimer.cancel();
		}
		performanceTimer = new Timer();
		performanceTimerTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (numberOfDataItemsLock) {
					// Example: 30 items counted during a 250 ms tick are reported as 30 / 0.25 =
					// 120.0 items per second, then the count is reset.
					fireEvent(new PipelineStateChangedEvent(numberOfDataItems
							/ MEASUREMENTINTERVALL));
					numberOfDataItems = 0;
				}
			}
		};
		// A delay of 0 runs the first tick at once, reporting whatever was counted so far.
		performanceTimer.scheduleAtFixedRate(performanceTimerTask, 0, (long) (MEASUREMENTINTERVALL * 1000));
	}

	/**
	 * Cancels both the task and its timer thread; safe to call when measuring is off.
	 */
	@Override
	public void stopPerformanceMeasuring() {
		if (performanceTimer != null) {
			performanceTimerTask.cancel();
			performanceTimer.cancel();
		}
		performanceTimer = null;
	}

	@Override
	public void countDataItem() {
		// Items are not counted while measuring is off, so no backlog builds up between runs.
		if (performanceTimer == null)
			return;
		synchronized (numberOfDataItemsLock) {
			numberOfDataItems++;
		}

	}

}
