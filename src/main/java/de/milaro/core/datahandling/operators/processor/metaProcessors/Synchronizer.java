/*
 * Builds an inner pipeline that resamples each of numberOfInputs streams to a fixed period and
 * joins them into one row per time window. Stream k passes through Resampler k into join input k.
 * All resamplers share one handler, and their inputs are left unconnected here.
 */
package de.milaro.core.datahandling.operators.processor.metaProcessors;

import de.milaro.core.datahandling.operators.MetaOperator;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Join;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Resampler;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.mutlithreaded.MultiThreadedPipeline;

/**
 * Spreads the data-flow by joining data-items of the same time-window.
 * <p>
 * Spreads the data-flow by joining data-items of the same time-window.
 * 
 * @TODO: This should be an extendable - extender (<= copyPipeline).
 */
public class Synchronizer extends MetaOperator {

	public Synchronizer(int numberOfInputs, long period, boolean online, Pipeline.EdgeType edgeType) {
		super(generatePipeline(numberOfInputs, period, online, edgeType));
	}

	private static Pipeline generatePipeline(int numberOfInputs, long period, boolean online, Pipeline.EdgeType edgeType) {
		Pipeline pipeline = new MultiThreadedPipeline();

		// A single handler shared by all resamplers, so they are coordinated through one object.
		Resampler.SynchroniousResamplingHandler resamplingHandler = new Resampler.SynchroniousResamplingHandler(online);

		Resampler[] resampler = new Resampler[numberOfInputs];
		for (int i = 0; i < numberOfInputs; i++) {
			// No item is passed here, and all three boolean flags are false.
			resampler[i] = new Resampler(period, false, false, false, null, online, resamplingHandler);
			pipeline.add(resampler[i], "Resampler " + (i + 1));
		}
		// One join input per stream. A numberOfInputs of zero gives no resamplers and a join with
		// no inputs.
		Join join = new Join(false, numberOfInputs);
		pipeline.add(join, "join");
		for (int i = 0; i < numberOfInputs; i++) {
			pipeline.connect(resampler[i].getOutputPorts()[0], join.getInputPorts()[i], edgeType);
		}

		return pipeline;
	}
}
