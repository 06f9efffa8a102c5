/*
 * Runs every registered operator in its own daemon thread, made by the inner factory and driven by
 * an OperatorRunner loop. The operators map pairs each executor with its thread and a started
 * flag, and startOperator and stopOperator keep that pair consistent across start and stop cycles.
 * Each loop pass goes through pauseOperator, which gates on the inherited per-executor semaphores
 * and on the executor's own action semaphore, and then calls nextStep. When an executor stops
 * running or forceStop is set, its runner waits in suspendOperatorRunner until every operator is
 * suspended; the last one to arrive may trigger a full rewind and then wakes the others.
 */
package de.milaro.core.datahandling.pipelines.mutlithreaded;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.Operator;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.pipelines.DefaultPipeline;
import de.milaro.core.datahandling.pipelines.OperationExecutor;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.edge.Edge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class allows to execute a workflow of linked operators. Where all
 * operations are executed in parallel in separate threads.
 *
 */
public final class MultiThreadedPipeline extends DefaultPipeline {

	/**
	 * Logger of this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger(MultiThreadedPipeline.class);
	/**
	 * Starts at -1 so that the first getNumber call returns 0; each pipeline's factory uses it to
	 * give its thread group a distinct number.
	 */
	private static int number = -1;

	/**
	 * Static and synchronized, so pipelines built concurrently still get distinct numbers.
	 */
	private static synchronized int getNumber() {
		number++;
		return number;
	}

	// The map operators determines, if the Operator is running and identifies
	// its assigned thread.
	private Map<MultiThreadedOperationExecuter, Pair<Thread, Boolean>> operators;
	private MultiThreadedWorkflowThreadFactory threadFactory;

	/**
	 * The factory is created before the operators map, and its constructor already draws a
	 * pipeline number.
	 */
	public MultiThreadedPipeline() {
		super();
		started = false;
		threadFactory = new MultiThreadedWorkflowThreadFactory();
		operators = new HashMap<MultiThreadedOperationExecuter, Pair<Thread, Boolean>>();
		suspendedOperators = new HashSet<MultiThreadedOperationExecuter>();
	}

	/**
	 * This method is called to start the execution of a concrete thread for an
	 * Operator.
	 *
	 * @param operator
	 *            the operator
	 */
	private synchronized void startOperator(OperationExecutor operator) {
		// An executor that is not registered yields null here and fails with a
		// NullPointerException.
		Pair<Thread, Boolean> thread = operators.get(operator);
		// The flag keeps start from being called twice on one Thread, which Java rejects with
		// IllegalThreadStateException.
		if (thread.getSecond()) {
			return;
		}
		thread.setSecond(new Boolean(true));
		thread.getFirst().start();
	}

	/**
	 * This method is called to stop the execution of a concrete thread for an
	 * Operator.
	 *
	 * @param operator
	 *            the operator
	 */
	private synchronized void stopOperator(MultiThreadedOperationExecuter operator) {
		// The old thread is neither interrupted nor joined. A fresh, unstarted thread replaces it
		// because a Java Thread can be started only once, so a later startOperator can launch the
		// operator again.
		Pair<Thread, Boolean> thread = operators.get(operator);
		thread.setSecond(new Boolean(false));
		thread.setFirst(threadFactory.newThread(new OperatorRunner(operator)));
	}

	/**
	 * Sets the priority of an Operator.
	 *
	 * @param operator
	 *            The Operator of which the priority has to be set
	 * @param priority
	 *            The priority. must be between {@link Thread#MIN_PRIORITY} and
	 *            {@link Thread#MAX_PRIORITY}
	 */
	public synchronized void setPriorityOf(Operator operator, int priority) {
		// An operator whose executor has no entry is rejected. Thread.setPriority itself throws
		// IllegalArgumentException for values outside the allowed range.
		Pair<Thread, Boolean> entry = operators.get(operator.getOperationExecutor());
		Thread thread = entry == null ? null : entry.getFirst();
		if (thread == null) {
			throw new IllegalArgumentException("The given operator is not registered.");
		}
		thread.setPriority(priority);
	}

	@Override
	protected OperationExecutor addInternal(Operator operator, String identifier, String[] parameter) {
		// The executor must be in operatorNames before newThread runs, because the factory finds
		// the thread's name by looking the executor up there and throws IllegalStateException if
		// it is absent.
		MultiThreadedOperationExecuter executor = new MultiThreadedOperationExecuter(operator, this);
		// register executer
		operatorNames.put(identifier, executor);
		operators.put(executor, new Pair<Thread, Boolean>(threadFactory.newThread(new OperatorRunner(executor)), new Boolean(started)));
		// If the pipeline is already running, the new thread starts at once, which matches the
		// flag stored as true just above.
		if (started) {
			operators.get(executor).getFirst().start();
		}
		return executor;
	}

	@Override
	protected void removeInternal(Operator operator, OperationExecutor operationExecutor) {
		// Only bookkeeping is dropped here; the thread held in the removed entry is not touched. A
		// smaller operators map changes the count that suspendOperatorRunner compares against.
		operators.remove(operationExecutor);
		if (suspendedOperators != null) {
			suspendedOperators.remove(operationExecutor);
		}
	}

	@Override
	protected synchronized void internalStart() {
		// start threads
		for (OperationExecutor operator : operators.keySet()) {
			// Operators whose flag is already true are skipped inside startOperator, so calling
			// this again starts only new threads.
			startOperator(operator);
		}
		started = true;
	}

	@Override
	protected void internalRewind() {
	}

	@Override
	protected synchronized void internalStop() {
		// stop threads
		for (OperationExecutor operator : operators.keySet()) {
			// The cast always holds, because the map is keyed by MultiThreadedOperationExecuter
			// and addInternal inserts only those.
			stopOperator((MultiThreadedOperationExecuter) operator);
		}
		started = false;
	}

	@Override
	protected <T> void connect(PortDescriptor<? extends Producer, T> outputPort, PortDescriptor<? extends Consumer, T> inputPort, Pipeline.EdgeType edgeType,
			Edge<T> edge) {
		// Both ends of the edge are passed to startLater. The edge and its type are not used here,
		// and any exception from startLater is ignored.
		try {
			startLater(outputPort.getExecutor());
			startLater(inputPort.getExecutor());
		} catch (Exception e) {
		}
	}

	/**
	 * Guards suspendedOperators and the check that every operator is suspended, so exactly one
	 * runner sees the full count.
	 */
	private Object suspendMonitor = new Object();
	private Set<MultiThreadedOperationExecuter> suspendedOperators;

	/**
	 * beginPausing and endPausing are always called as a pair. While a thread sits between them,
	 * that executor's pause-detection semaphore holds one extra permit.
	 */
	private void beginPausing(MultiThreadedOperationExecuter operationExecutor) {
		pauseDetectionSemaphore.get(operationExecutor).release();
	}

	private void endPausing(MultiThreadedOperationExecuter operationExecutor) {
		try {
			pauseDetectionSemaphore.get(operationExecutor).acquire();
		} catch (InterruptedException e) {
			LOGGER.error("Something went wrong with a semaphore", e);
		}
	}

	/**
	 * The overload semaphore is acquired and released at once, so it acts as a gate: the call
	 * blocks only while its permits are withheld and keeps none. The pause-detection permit is
	 * taken back before the pause semaphore is released again.
	 */
	private void pauseOperator(MultiThreadedOperationExecuter operationExecutor, boolean internal) {
		beginPausing(operationExecutor);

		if (internal) {
			operationExecutor.internalPausing();
		}

		try {
			overloadSemaphore.get(operationExecutor).acquire();
		} catch (InterruptedException e) {
			LOGGER.error("Something went wrong with a semaphore", e);
		}
		overloadSemaphore.get(operationExecutor).release();

		try {
			pauseSemaphore.get(operationExecutor).acquire();
		} catch (InterruptedException e) {
			LOGGER.error("Something went wrong with a semaphore", e);
		}
		endPausing(operationExecutor);
		pauseSemaphore.get(operationExecutor).release();
	}

	/**
	 * This is a rendezvous of all runners. For example, with three operators the first two block
	 * on their stopping semaphores. The third finds a count of 3 of 3, rewinds all operators if
	 * any is not in its final state and the pipeline is not stopping, and then releases the other
	 * two.
	 */
	private void suspendOperatorRunner(MultiThreadedOperationExecuter operationExecutor) {
		synchronized (suspendMonitor) {
			suspendedOperators.add(operationExecutor);
			if (suspendedOperators.size() == operators.size()) {
				boolean rewindneeded = false;
				if (!stopping) {
					for (OperationExecutor opEx : getOperationExecutors()) {
						if (!opEx.getOperator().isInFinalState()) {
							rewindneeded = true;
						}
					}
				}
				LOGGER.trace("Last operator (" + operationExecutor.getOperator()
						+ ") has determined, that there is an operator, that is not in final state. Thus this operator will issue a full rewind.");
				if (rewindneeded) {
					beginPausing(operationExecutor);
					fullRewind(true);
					endPausing(operationExecutor);
				}

				// The set is copied and cleared before anyone is woken, so a revived runner that
				// suspends again is counted in a new round.
				MultiThreadedOperationExecuter[] revive = suspendedOperators.toArray(new MultiThreadedOperationExecuter[suspendedOperators.size()]);
				suspendedOperators.clear();
				for (MultiThreadedOperationExecuter opExecutor : revive) {
					// The last caller never blocked on its own stopping semaphore. Releasing it
					// would leave a spare permit that would let its next suspension pass without
					// waiting.
					if (opExecutor == operationExecutor) {
						continue;
					}
					opExecutor.getStoppingSemaphore().release();
				}
				return;
			}
		}

		// Runners that are not last pass the pause gate, mark themselves as pausing, and block
		// until the last runner releases their stopping semaphore.
		pauseOperator(operationExecutor, false);
		beginPausing(operationExecutor);
		try {
			operationExecutor.getStoppingSemaphore().acquire();
		} catch (InterruptedException e) {
		}
		endPausing(operationExecutor);
	}

	private class OperatorRunner implements Runnable {
		protected MultiThreadedOperationExecuter operationExecutor;

		private OperatorRunner(MultiThreadedOperationExecuter operator) {
			operationExecutor = operator;
		}

		@Override
		public void run() {
			// The runner keeps stepping while its executor runs and no forced stop is requested.
			// Otherwise it joins the rendezvous and passes the pause gate. It ends the thread only
			// if the executor is then no longer running; after a rewind it loops again.
			while (true) {
				// operator might be paused internally
				pauseOperator(operationExecutor, true);

				// make a step
				operationExecutor.nextStep();

				// if operator needs to be in the "stopping" state
				if (operationExecutor.isRunning() && !forceStop) {
					continue;
				}

				suspendOperatorRunner(operationExecutor);
				pauseOperator(operationExecutor, false);

				// if operator is not running anymore (workflow is stopped)
				// terminate thread
				if (!operationExecutor.isRunning()) {
					LOGGER.debug("Shuting down Operator " + operationExecutor.getOperator());
					// Cleanup and the stop report run on the operator's own thread, just before
					// that thread ends.
					operationExecutor.cleanup();
					reportStoppedOperator(operationExecutor);
					return;
				}
			}
		}
	}

	/**
	 * Threads are daemons, so they do not keep the JVM alive. threadNumber counts the threads this
	 * factory has made and appears in each thread's name.
	 */
	private class MultiThreadedWorkflowThreadFactory implements ThreadFactory {
		private ThreadGroup threadGroup;

		private int threadNumber;

		public MultiThreadedWorkflowThreadFactory() {
			threadGroup = new ThreadGroup("Datahandling-Workflow Nr. " + MultiThreadedPipeline.getNumber());
			threadNumber = 0;
		}

		@Override
		public synchronized Thread newThread(Runnable r) {

			// find the name of the operator, corresponding to the runner
			for (String s : operatorNames.keySet()) {
				if (operatorNames.get(s).equals(((OperatorRunner) r).operationExecutor)) {
					Thread thread = new Thread(threadGroup, r, "Operation-Thread Nr. " + threadNumber + " of "
							+ ((OperatorRunner) r).operationExecutor.getOperator().getClass() + "(" + s + ")");
					thread.setDaemon(true);
					threadNumber++;
					return thread;
				}
			}
			throw new IllegalStateException("The JVM seems to be broken!");
		}
	}

}
