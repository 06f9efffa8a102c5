/*
 * Builds an inner pipeline that splits one stream by tag, resamples each tag to a fixed period and
 * combines the results per window. An Identity fans out to one Selection and one Resampler per
 * tag. With several tags the Resampler outputs meet in a Join; with one tag the Resampler feeds
 * the final Projection directly.
 */
package de.milaro.core.datahandling.operators.processor.metaProcessors;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.operators.MetaOperator;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Identity;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Join;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Projection;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Resampler;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Selection;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.mutlithreaded.MultiThreadedPipeline;

/**
 * Reduce_to_Posfilter as a meta.Processor
 * 
 */
public class Ubi2PF extends MetaOperator {
	
	public Ubi2PF(String[] tags, long periode, boolean withZ, boolean withTagID, boolean seenNotSeenMode, boolean online, Pipeline.EdgeType edgeType) {
		super(generatePipeline(tags, periode, withZ, withTagID, seenNotSeenMode, online, edgeType));
	}
	
	private static Pipeline generatePipeline(String[] tags, long periode, boolean withZ, boolean withTagID, boolean seenNotSeenMode, boolean online, Pipeline.EdgeType edgeType) {
		Pipeline pipeline = new MultiThreadedPipeline();

		Identity id = new Identity();
		Selection[] selections = new Selection[tags.length];
		Resampler[] toPeriodics = new Resampler[tags.length];
		// Shared by every per-tag Resampler.
		final Resampler.SynchroniousResamplingHandler synchroniousResamplingHandler = new Resampler.SynchroniousResamplingHandler(online);
		// Created in every case, but added and wired only when there is more than one tag.
		Join join = new Join(false, tags.length);

		pipeline.add(id, "id");
		if (tags.length != 1)
			pipeline.add(join, "Join");
		for (int i = 0; i < tags.length; i++) {
			// Selects the items of one tag by the value in column 3.
			selections[i] = new Selection(new Pair[] { new Pair(new Integer(3), new Object[] { tags[i] })});
			pipeline.add(selections[i], "Selection for Tag " + tags[i]);
			pipeline.connect(id.getOutputPorts()[0], selections[i].getInputPorts()[0], edgeType);
			// seenNotSeenMode is passed as the third argument. The item given to each Resampler
			// holds timestamp 0, three integer zeros and the tag.
			toPeriodics[i] = new Resampler(periode, true, seenNotSeenMode, false, new DataItem(0L, new Integer(0), new Integer(0), new Integer(0), tags[i]), online, synchroniousResamplingHandler);
			pipeline.add(toPeriodics[i], "ToPeriodic for Tag " + tags[i]);
			pipeline.connect(selections[i].getOutputPorts()[0], toPeriodics[i].getInputPorts()[0], edgeType);
			// Join ports are addressed by name with 1-based numbers: "join in 1", "join in 2", and
			// so on.
			if (tags.length != 1)
				pipeline.connect(toPeriodics[i].getOutputPorts()[0], join.getInputPort("join in " + (i + 1)), edgeType);
		}

		/* Finale Projektion auf benötigte Spalten */
		int[] selectedValues = new int[tags.length * (3 + (withZ ? 1 : 0) + (withTagID ? 1 : 0))];
		// Each tag occupies five columns starting at i*5. The first three are always kept, the
		// fourth only with withZ and the fifth only with withTagID. Example: two tags with withZ
		// false and withTagID true give length 8 and indices 0,1,2,4,5,6,7,9.
		int position = 0;
		for (int i = 0; i < tags.length; i++) {
			selectedValues[position++] = i * 5;
			selectedValues[position++] = i * 5 + 1;
			selectedValues[position++] = i * 5 + 2;
			if (withZ) {
				selectedValues[position++] = i * 5 + 3;
			}
			if (withTagID) {
				selectedValues[position++] = i * 5 + 4;
			}
		}
		Projection finalProjection = new Projection(selectedValues);
		pipeline.add(finalProjection, "final Projection");
		// With a single tag the Join was never added, so the Projection reads that tag's Resampler
		// directly.
		if (tags.length != 1)
			pipeline.connect(join.getOutputPorts()[0], finalProjection.getInputPorts()[0], edgeType);
		else
			pipeline.connect(toPeriodics[0].getOutputPorts()[0], finalProjection.getInputPorts()[0], edgeType);
		return pipeline;
	}
}
