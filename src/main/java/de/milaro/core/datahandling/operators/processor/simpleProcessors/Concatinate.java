package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.NToMProcessor;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

/**
 * This procededure concates different input streams on its inputports to one output stream.
 * First the one inputport is handeld until its datastream has ended, then the second and so on.
 * 
 *
 */
@Annotations.FixedOutput
public class Concatinate extends NToMProcessor {

	/**
	 * Port names are 1-based. For example, 3 gives "Input 1" to "Input 3".
	 */
	private static String[] getInputNames(int number) {
		String[] ins = new String[number];
		for (int i = 0; i < ins.length; i++) {
			ins[i] = "Input " + (i + 1);
		}
		return ins;
	}

	/**
	 * Creates a new instance of this processor with the specifed number of inputports.
	 */
	public Concatinate(int numberOfIns) {
		super(getInputNames(numberOfIns), new String[] { "Concatinated Data" });
	}

	@Override
	public void rePrepare() {
		for (int i = 1; i < inputPorts.length; i++) {
			//tests if every type tree oft the input streams is matchable
			if (!inputPorts[0].getOpposedTypeTree().isMatchable(inputPorts[i].getOpposedTypeTree()))
				throw new IllegalStateException(
						"All Inputports must have a matchable type tree, but 0 and " + i
								+ " does not.");
		}
		// Every prepare restarts reading from the first input.
		currentInput = 0;
	}

	private int currentInput = 0;
	
	@Override
	public long execute() {
		if (!outputPorts[0].isAvailable())
				return 0;
		if (!inputPorts[currentInput].isAvailable())
			return 0;
		DataItem dataitem = inputPorts[currentInput].getData();
		// A null ends only the current input. The next input is tried at once in the same call,
		// and only the last input's null is forwarded.
		if (dataitem == null) {
			currentInput++;
			// only the end of the last input stream ends the output stream
			if (currentInput != inputPorts.length)
				return this.execute();
		}
		outputPorts[0].setData(dataitem);
		return 0;
	}

	@Override
	public void cleanup() {
	}

	@Override
	protected TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor) {
		// Input 0's tree stands for all inputs, since rePrepare requires every other tree to match
		// it.
		return inputPorts[0].getOpposedTypeTree().clone();
	}

	@Override
	public void start() {
	}

}
