package de.milaro.core.datahandling.pipelines.mutlithreaded;

import de.milaro.core.datahandling.Operator;
import de.milaro.core.datahandling.pipelines.DefaultOperationExecuter;
import de.milaro.core.datahandling.pipelines.Pipeline;

import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This operator executer is a realization of a OperationExecutor, where every
 * step of the pipeline could produce data during two sampling steps of one
 * Operator.
 * 
 * @see OperationExecutor
 */

public class MultiThreadedOperationExecuter extends DefaultOperationExecuter {

	/**
	 * Logger of this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger(MultiThreadedOperationExecuter.class);
	/**
	 * Starts with one permit, so the first internalPausing passes without goOn; each goOn or stop
	 * adds one more step.
	 */
	private Semaphore actionSemaphore = new Semaphore(1);
	private Semaphore stoppingSemaphore = new Semaphore(0);

	public MultiThreadedOperationExecuter(Operator operator, Pipeline pipeline) {
		super(operator, pipeline);
	};

	@Override
	public void goOn() {
		actionSemaphore.release();
	}

	@Override
	public void stop() {
		super.stop();
		actionSemaphore.release();
	}

	@Override
	public synchronized void rewind() throws Exception {
		super.rewind();
		// Drops permits granted before the rewind, so after it even the first step waits for goOn.
		actionSemaphore.drainPermits();
	}

	@Override
	public void internalPausing() {
		try {
			actionSemaphore.acquire();
		} catch (InterruptedException e) {
			LOGGER.error("Error while aquiring semaphore for make a next step in a pipeline", e);
		}
	}

	@Override
	public boolean nextStep() {
		// Always true; the runner ignores the result and decides by isRunning.
		nextStepSynchronizedPart();
		return true;
	}

	public Semaphore getStoppingSemaphore() {
		return stoppingSemaphore;
	}

}
