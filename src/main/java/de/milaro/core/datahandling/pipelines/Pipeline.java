package de.milaro.core.datahandling.pipelines;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.Operator;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;

import java.util.List;

/**
 * A data processing pipeline: It consists of {@link Operator operators} and
 * directed edges connecting operators with each other. Pull and
 * push edges are possible, each having their own strategies. Pipelines are
 * controlled and inspected using this interface.
 * 
 * @see Operator
 * @see EdgeType
 * @see OperationExecutor
 */
public interface Pipeline extends Observable<Pipeline.PipelineStateChangedEvent> {

	/**
	 * Starts the pipeline. Certain conditions may prevent a pipeline from
	 * starting up.
	 */
	public void start();

	/**
	 * Stops the pipeline. Does nothing if the pipeline is already stopped.
	 */
	public void stop();

	/**
	 * Tries to pause the pipeline: If the pipeline is not in running state it
	 * does nothing and returns false. If the pipeline is running, it's put into
	 * paused-state.
	 * 
	 * @return
	 */
	public boolean pause();

	/**
	 * Increases the overload count and stores the overload-operator. This is
	 * for resuming later if the overload-count reaches again zero.
	 * 
	 * @param overloadedOperation
	 */
	public void pauseOverload(OperationExecutor overloadedOperation);

	/**
	 * resumes the current pipeline if it was in paused-state before. Returns
	 * false if the resuming was not possible (i.e. overload operation still
	 * present).
	 * 
	 * @return
	 */
	public boolean resume();

	/**
	 * Decreases the overload count. If the overload count is zero after
	 * decreasing the pipeline is resumed.
	 * 
	 * @param answerExecutor
	 * @pre the overload-set must contain the answerExecutor (i.e. the executor
	 *      is what this method was called from).
	 */
	public void resumeOverload(OperationExecutor answerExecutor);

	/**
	 * Prepares all consisting {@link Operator operators}.
	 * 
	 * @return a list of {@link Pair kv-pairs}, with the Operator as the key and
	 *         the occurred exception as a value. The second return list
	 *         contains all {@link Operator operators}, that were in a not
	 *         preparable state.
	 */
	public Pair<List<Pair<Operator, Exception>>, List<Pair<Operator, Integer>>> preparePartially();

	/**
	 * Adds an operator with the given unique name to the pipeline.
	 * 
	 * @param op
	 * @param name
	 *            unique name of the operator
	 */
	public void add(Operator op, String name);

	public void add(Operator op, String name, String... names);

	/**
	 * Removes the operator, if it is in the current pipeline.
	 * 
	 * @param op
	 *            to be removed
	 */
	public void remove(Operator op);

	/**
	 * Creates an edge of the given type between the operators identified by
	 * their names and the names of their ports.
	 */
	public void connect(String srcOpName, String srcOutPortName,
			String tgtOpName, String tgtInPortName, EdgeType type);

	/**
	 * Works like the fine-granular method
	 * {@link #connect(String, String, String, String, EdgeType)}, except that
	 * it takes ports rather than names of operators and their ports.
	 * 
	 * @param outputPort
	 * @param inputPort
	 * @param type
	 */
	public void connect(PortDescriptor<? extends Producer, ?> outputPort,
			PortDescriptor<? extends Consumer, ?> inputPort, EdgeType type);

	/**
	 * Name-based form of disconnect(PortDescriptor, PortDescriptor).
	 */
	public void disconnect(String srcOpName, String srcOutPortName,
			String tgtOpName, String tgtInPortName);

	/**
	 * Removes a connection between an input and output port.
	 * 
	 * @param outputPort
	 * @param inputPort
	 */
	public void disconnect(PortDescriptor<? extends Producer, ?> outputPort,
			PortDescriptor<? extends Consumer, ?> inputPort);

	/**
	 * Returns a list of dangling outputs, i.e. output-ports without a
	 * connected edge.
	 * 
	 * @return list of dangling outputs.
	 */
	public List<PortDescriptor<? extends Producer, ?>> getDanglingOutputs();

	/**
	 * Returns a list of dangling inputs. See {@link #getDanglingOutputs()} for
	 * the opposite.
	 * 
	 * @return list of dangling inputs.
	 */
	public List<PortDescriptor<? extends Consumer, ?>> getDanglingInputs();

	/**
	 * Returns the chosen name of the operator if it's in the pipeline.
	 * 
	 * @param op
	 * @return
	 */
	public String getName(Operator op);

	/**
	 * Returns the operator, if it's in the current pipeline.
	 * 
	 * @param name
	 *            of the operator
	 * @return
	 */
	public Operator getOperator(String name);

	/**
	 * Defines ports as external input and output ports of the pipeline.
	 * 
	 * @param ports
	 */
	public void setExternalPorts(PortDescriptor<?, ?>[] ports);

	/**
	 * Tells whether the port is one of the external ports given to {@link #setExternalPorts}.
	 * 
	 * @param port
	 * @return true for an external port
	 */
	public boolean isExternalPort(PortDescriptor<?, ?> port);

	/**
	 * Returns the next tag number, used to tag data items that enter the
	 * pipeline.
	 * 
	 * @return the next tag
	 */
	public long getNextTagNumber();

	/**
	 * Informs the pipeline, that a performance measurement should be done.
	 * 
	 * @see #stopPerformanceMeasuring()
	 */
	public void startPerformanceMeasuring();

	/**
	 * Stops the performance measuring in the pipeline.
	 * 
	 * @see #startPerformanceMeasuring()
	 */
	public void stopPerformanceMeasuring();

	/**
	 * Counts the data items if there is currently a performance measuring. See
	 * {@link #startPerformanceMeasuring()}.
	 */
	public void countDataItem();

	/**
	 * The different types of edges consisting a {@link Pipeline}. Edge-types
	 * define how the operators are connected with each other.
	 */
	public enum EdgeType {
		/**
		 * See the class comment: each type has its own strategy for moving data between operators.
		 */
		PULL, PUSH;
	}

	/**
	 * Fired when the pipeline starts or stops, when the preparation state changes, and for
	 * performance reports. Only the fields that belong to the event type are filled; the others
	 * stay null or zero.
	 */
	public static class PipelineStateChangedEvent extends
			AbstractTypedEvent<PipelineStateChangedEvent.State> {

		/**
		 * contains the state identifiers of the pipeline.
		 */
		public static enum State {
			/**
			 * STARTED and STOPPED carry no data. PREPARESTATECHANGED and PERFORMANCE events are
			 * built with the matching constructors below.
			 */
			STARTED, STOPPED, PREPARESTATECHANGED, PERFORMANCE
		};

		public PipelineStateChangedEvent(State type) {
			super(type);
		}

		/**
		 * Carries the result of preparePartially() together with the operators that were prepared
		 * without error.
		 */
		public PipelineStateChangedEvent(
				Pair<List<Pair<Operator, Exception>>, List<Pair<Operator, Integer>>> prepState,
				Operator[] goodOperators) {
			this(State.PREPARESTATECHANGED);
			preparationState = prepState;
			this.goodOperators = goodOperators;
		}

		/**
		 * Carries a measured rate in data items per second.
		 */
		public PipelineStateChangedEvent(double performance) {
			this(State.PERFORMANCE);
			this.dataitemspersecond = performance;
		}

		/**
		 * The value returned from {@link Pipeline#preparePartially()}.
		 */
		private Pair<List<Pair<Operator, Exception>>, List<Pair<Operator, Integer>>> preparationState;

		/**
		 * Set only by the preparation-state constructor; null for every other event.
		 */
		@NoProperty
		public Pair<List<Pair<Operator, Exception>>, List<Pair<Operator, Integer>>> getPreparationState() {
			return preparationState;
		}

		/**
		 * The operators that were well prepared.
		 */
		private Operator[] goodOperators;

		/**
		 * Set only by the preparation-state constructor; null for every other event.
		 */
		@NoProperty
		public Operator[] getGoodOperators() {
			return goodOperators;
		}

		/**
		 * The number of data items per second measured by the pipeline.
		 */
		private double dataitemspersecond;

		/**
		 * Zero unless the event was built by the performance constructor.
		 */
		@NoProperty
		public double getDataItemsPerSecond() {
			return dataitemspersecond;
		}
	}

}
