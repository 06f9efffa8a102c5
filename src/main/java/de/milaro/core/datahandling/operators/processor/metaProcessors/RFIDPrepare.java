/*
 * Builds an inner multi-threaded pipeline that turns RFID items into rows holding one seen flag
 * and one average normalized value per tag group. Two entry processors are left without an inner
 * input. The statistics branch selects each tag and computes its statistics. The main branch
 * changes the timestamp, selects each tag and normalizes it with that tag's statistics. Each tag
 * is then resampled to the period, and the tags of a group are joined and reduced to an any-seen
 * flag and an average. Finally all groups are joined into one row.
 */
package de.milaro.core.datahandling.operators.processor.metaProcessors;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.Processor;
import de.milaro.core.datahandling.operators.MetaOperator;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.ChangeTimestamp;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Join;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.MinMaxCalculator;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Normalizer;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Projection;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Resampler;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Selection;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.StaticticCalculator;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Transformator;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.mutlithreaded.MultiThreadedPipeline;
import de.milaro.core.datahandling.typetree.SIUnit;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeTree;

/**
 * Interpolates time windows with no value, selects tag by ID, sets the
 * timestamp, calculates the average seen(boolean) and seen value(machine).
 * <p>
 * Change the name of the inputs
 * 
 */
public class RFIDPrepare extends MetaOperator {

	/**
	 * tagIDs is indexed by [group][tag], and every tag of every group gets its own chain of
	 * processors.
	 */
	public RFIDPrepare(String[][] tagIDs, long period, boolean online, Normalizer.NormalizationMethod methode,
			Pipeline.EdgeType edgeType) {
		super(generatePipeline(tagIDs, period, online, methode, edgeType));
	}

	private static Pipeline generatePipeline(String[][] tagIDs, long period, boolean online,
			Normalizer.NormalizationMethod methode, Pipeline.EdgeType edgeType) {

		Pipeline pipeline = new MultiThreadedPipeline();

		// each RFID is of the form (TimeStamp, Seen, Value, ID). We need to know ID, Seen and Value only.
		Projection averageProjection = new Projection(0, 3);
		// Its input is not connected inside this pipeline, so it is one entry point; its output
		// fans out to one Selection per tag.
		pipeline.add(averageProjection, "averageProjection");

		// Kept per [group][tag] so the normalization loop below can feed each Normalizer from the
		// calculator built for the same indices.
		Processor[][] statCalsulator = new Processor[tagIDs.length][];
		// first build the statistic-calculators for the Normalization.
		for (int i = 0; i < tagIDs.length; i++) {
			statCalsulator[i] = new Processor[tagIDs[i].length];

			for (int j = 0; j < tagIDs[i].length; j++) {
				Selection selection = new Selection(new Pair[] { new Pair(new Integer(0), new Object[] { tagIDs[i][j] }) });
				pipeline.add(selection, "STAT - selection for Tag " + (i + 1) + "/" + (j + 1));
				pipeline.connect(averageProjection.getOutputPorts()[0], selection.getInputPorts()[0], edgeType);

				// LINEAR gets min and max of column 1 and ZSCORE gets StaticticCalculator on
				// column 1. The same methode is passed to every Normalizer, so statistics and
				// normalization agree.
				switch (methode) {
				case LINEAR:
					statCalsulator[i][j] = new MinMaxCalculator(new int[] { 1 });
					break;
				case ZSCORE:
					statCalsulator[i][j] = new StaticticCalculator(new int[] { 1 });
					break;
				}
				pipeline.add(statCalsulator[i][j], "STAT-calcer " + (i + 1) + "/" + (j + 1));
				pipeline.connect(selection.getOutputPorts()[0], statCalsulator[i][j].getInputPorts()[0], edgeType);
			}
		}

		// Second entry point of the pipeline: its input is not connected here.
		ChangeTimestamp changeTimestamp = new ChangeTimestamp(1);
		pipeline.add(changeTimestamp, "set the Timestamp");

		// we need only Timestamp(now), Seen, Machine ID
		Projection projection = new Projection(0, 3);
		pipeline.add(projection, "projection");
		pipeline.connect(changeTimestamp.getOutputPorts()[0], projection.getInputPorts()[0], edgeType);

		// build the vector of all normalized values;
		Join totalJoin = new Join(false, tagIDs.length);
		// Has one input per group; group i is wired to input i at the end of the group loop.
		pipeline.add(totalJoin, "total join");

		// One handler object shared by every Resampler built below.
		Resampler.SynchroniousResamplingHandler resamplingHandler = new Resampler.SynchroniousResamplingHandler(online);

		// add all group 
		for (int i = 0; i < tagIDs.length; i++) { // iterate in every group
			// Has one input per tag of the group, with tag j on input j. The column indices used
			// below assume three columns per tag in its output row.
			Join partialJoin = new Join(false, tagIDs[i].length);
			pipeline.add(partialJoin, "partial join " + (i + 1));

			// iterate in every tag
			for (int j = 0; j < tagIDs[i].length; j++) {
				Selection selection = new Selection(new Pair[] { new Pair(new Integer(0), new Object[] { tagIDs[i][j] }) });
				pipeline.add(selection, "selection for Tag " + (i + 1) + "/" + (j + 1));
				pipeline.connect(projection.getOutputPorts()[0], selection.getInputPorts()[0], edgeType);

				// normalize the values
				Normalizer normalize = new Normalizer(new int[] { 1 }, methode, false);
				pipeline.add(normalize, "normalize " + (i + 1) + "/" + (j + 1));
				// Data and statistics arrive on separate named ports; the [i][j] calculator comes
				// from the statistics branch for the same tag.
				pipeline.connect(selection.getOutputPorts()[0], normalize.getInputPort("data to be normalized"), edgeType);
				pipeline.connect(statCalsulator[i][j].getOutputPorts()[0], normalize.getInputPort("normalizer"), edgeType);

				// resample on fixed time.
				Resampler toPeriodic = new Resampler(period, true, true, false, new DataItem(0L, "", new Double(0.0)), online, resamplingHandler);
				// Every Resampler gets the same period and the shared handler.
				pipeline.add(toPeriodic, "to periodic for Tag " + (i + 1) + "/" + (j + 1));
				pipeline.connect(normalize.getOutputPorts()[0], toPeriodic.getInputPorts()[0], edgeType);

				// join to one total vector
				pipeline.connect(toPeriodic.getOutputPorts()[0], partialJoin.getInputPorts()[j], edgeType);
			}

			// find out if at least one of the items of the i'th group was seen:
			int[] columnsForSeenNotSeen = new int[tagIDs[i].length];
			for (int j = 0; j < tagIDs[i].length; j++) {
				// Example: a group of two tags reads its seen flags from columns 0 and 3.
				columnsForSeenNotSeen[j] = j * 3; // the colomn in the row that
													// contains the seen value.
			}
			Transformator<Boolean> maxGroup = new Transformator<Boolean>(Boolean.class, columnsForSeenNotSeen) {

				@Override
				protected Boolean[] transform(Boolean[] data) {
					// ORs all seen flags, so one true flag makes the result true; no flags give
					// false.
					boolean anySeen = false;
					for (Boolean d : data) {
						anySeen = anySeen || d;
					}
					return new Boolean[] { new Boolean(anySeen) };
				}

				@Override
				protected TypeTree[] getTypeTreesOfTransformedData() {
					return new TypeTree[] { new TypeLeaf("seen/not seen", Boolean.class, TypeLeaf.DataType.BOOLEAN, null, null) };
				}
			};
			pipeline.add(maxGroup, "max of seen/not seen on group " + (i + 1));
			pipeline.connect(partialJoin.getOutputPorts()[0], maxGroup.getInputPorts()[0], edgeType);

			// find the average of all normalized tags of the current group.
			int[] columnsForAverage = new int[tagIDs[i].length];
			for (int j = 0; j < tagIDs[i].length; j++) {
				// The value column of tag j; a two-tag group reads columns 2 and 5.
				columnsForAverage[j] = j * 3 + 2;
			}
			Transformator<Double> averageOnGroup = new Transformator<Double>(Double.class, columnsForAverage) {
				
				@Override
				protected Double[] transform(Double[] data) {
					// Arithmetic mean of the group's values; for example 0.2 and 0.6 give 0.4.
					double sum = 0;
					for (Double d : data) {
						sum += d;
					}
					return new Double[] { new Double(sum/data.length) };
				}
				
				@Override
				protected TypeTree[] getTypeTreesOfTransformedData() {
					return new TypeTree[]{new TypeLeaf("average", TypeLeaf.DataType.DISCRETE, Double.class, SIUnit.NUMERAL,
							new Object[] { "$Number_Min", Integer.valueOf(0), "$Number_Max",
									Long.valueOf(Long.MAX_VALUE), "$Number_Delta", Integer.valueOf(1) })};
				}
			};
			pipeline.add(averageOnGroup, "average on group " + (i+1));
			// Chained after maxGroup rather than after partialJoin, so it works on the rows that
			// maxGroup emits.
			pipeline.connect(maxGroup.getOutputPorts()[0], averageOnGroup.getInputPorts()[0], edgeType);
			
			// Indices 3n and 3n+1 lie just past the 3n tag columns, for example 6 and 7 when n =
			// 2. These are the columns that follow the joined tag data.
			Projection projectOnResults = new Projection(tagIDs[i].length * 3, tagIDs[i].length * 3 + 1);
			pipeline.add(projectOnResults, "project on results of group " + (i+1));
			pipeline.connect(averageOnGroup.getOutputPorts()[0], projectOnResults.getInputPorts()[0], edgeType);
			// Group i feeds input i, so the total row lists the groups in the order of tagIDs.
			pipeline.connect(projectOnResults.getOutputPorts()[0], totalJoin.getInputPorts()[i], edgeType);
		}

		return pipeline;
	}

	/**
	 * An empty body replaces the inherited start.
	 */
	@Override
	public void start() {
	}

}
