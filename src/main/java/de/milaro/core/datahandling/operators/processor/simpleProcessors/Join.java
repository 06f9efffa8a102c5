/*
 * Combines one item from each of several inputs into a single item whose values are the inputs'
 * flat columns in port order, each optionally preceded by that input's timestamp. produceTypeTree,
 * called from rePrepare, computes the per-input column counts and the total length that execute
 * relies on, so rePrepare must run before execute. The joined item carries the first input's
 * timestamp. The first null read on any input ends the output stream.
 */
package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.NToMProcessor;
import de.milaro.core.datahandling.typetree.SIUnit;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.LinkedList;
import java.util.List;

public class Join extends NToMProcessor {

	private int newLength;

	/**
	 * Joins different DataStreams to one. The columns of those should be stay in order.
	 * 
	 * @param addTimeStamp
	 *            - whether the timestamp of every input is added in front of its columns
	 * @param numberOfIns
	 *            - the number of different input streams
	 */
	public Join(boolean addTimeStamp, int numberOfIns) {
		super(getInNames(numberOfIns), new String[] { "Joined" });
		this.addTimeStamp = addTimeStamp;
		this.numberOfIns = numberOfIns;
	}

	private static String[] getInNames(int number) {
		String[] names = new String[number];
		for (int i = 0; i < number; i++) {
			names[i] = "join in " + (i + 1);
		}
		return names;
	}

	/**
	 * Number of flat leaves of each input, used in execute to copy exactly that many values per
	 * input.
	 */
	private int[] lengthes;

	private int numberOfIns;

	private boolean addTimeStamp;

	@Override
	public void rePrepare() {
		this.produceTypeTree(outputPorts[0]);
		stop = false;
	}

	private boolean stop;

	@Override
	public long execute() {
		if (!outputPorts[0].isAvailable())
			return 0;

		// Until the stream has ended every input must be ready, so each output item combines
		// exactly one item per input.
		if (!stop) {
			for (int i = 0; i < numberOfIns; i++) {
				if (!inputPorts[i].isAvailable()) {
					return 0;
				}
			}
		}

		DataItem[] dataItems = new DataItem[numberOfIns];

		boolean newStop = false;
		for (int i = 0; i < numberOfIns; i++) {
			// After the end, inputs that are ready are still read, so their remaining items are
			// drained and dropped.
			if (!stop || inputPorts[i].isAvailable()) {
				dataItems[i] = inputPorts[i].getData();
			}
			if (dataItems[i] == null)
				newStop = true;
		}
		// The null end marker is sent only once, on the call where the first null appears.
		if (newStop && !stop)
			outputPorts[0].setData(null);
		stop |= newStop;

		if (stop)
			return 0;

		Object[] data = new Object[newLength];
		int position = 0;
		for (int i = 0; i < numberOfIns; i++) {
			if (addTimeStamp)
				data[position++] = new Long(dataItems[i].getTimestamp());
			for (int j = 0; j < lengthes[i]; j++) {
				data[position++] = dataItems[i].get(j);
			}
		}
		outputPorts[0].setData(new DataItem(dataItems[0].getTimestamp(), data));

		return 0;
	}

	@Override
	public void cleanup() {
	}

	@Override
	protected TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor) {
		lengthes = new int[numberOfIns];
		// Example: two inputs with 3 and 2 leaves and timestamps added give 2 + 3 + 2 = 7 values
		// per joined item.
		newLength = (addTimeStamp) ? numberOfIns : 0;

		List<TypeTree> firstOrderSubTrees = new LinkedList<TypeTree>();

		for (int i = 0; i < numberOfIns; i++) {
			TypeTree inputTypeTree = inputPorts[i].getOpposedTypeTree();
			lengthes[i] = inputTypeTree.getNumberOfLeafs();
			newLength += lengthes[i];
			// With timestamps, each input becomes a node holding a Long millisecond leaf followed
			// by its own tree, matching the order in which execute writes the values.
			if (addTimeStamp) {
				List<TypeTree> elementSubTrees = new LinkedList<TypeTree>();
				elementSubTrees.add(
						new TypeLeaf("Timestamp of " + (i + 1),
								TypeLeaf.DataType.DISCRETE, Long.class, SIUnit.MILLISECOND,
								new Object[] {
									"$Number_Min", new Integer(0), 
									"$Number_Max", Long.MAX_VALUE,
									"$Number_Delta", new Integer(1) 
								}));
				elementSubTrees.add(inputTypeTree);
				firstOrderSubTrees.add(new TypeNode("element " + (i + 1) + " of join", elementSubTrees));
			} else {
				firstOrderSubTrees.add(inputTypeTree);
			}
		}

		TypeNode joinedTypeTree = new TypeNode("Joined Data", firstOrderSubTrees);

		return joinedTypeTree;
	}

	@Override
	public void start() {

	}

}
