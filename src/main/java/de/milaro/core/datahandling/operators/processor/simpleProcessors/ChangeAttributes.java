package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.OneToOneProcessor;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeTree;

/**
 * This processor allows to change the attributes of every input port of the dataflow graph.
 * 
 *
 */
public class ChangeAttributes extends OneToOneProcessor<DataItem> {

	/**
	 * This is a constructor for flow on demand node's. The specifed validity and frequency are
	 * constant attributes of every output. If no specified validity and/or frequency is specified
	 * the value is taken from the ancestors output.
	 * 
	 * @precond validity >= 0 && frequency >= -1
	 * @param validity
	 * @param frequency
	 * @param typeTree
	 */
	public ChangeAttributes(long validity, double frequency, TypeTree typeTree) {
		this();
		this.validity = validity;
		this.frequency = frequency;
		this.typeTree = typeTree;
	}

	/**
	 * This is a constructor for flow on demand node's. The specifed validity and frequency are
	 * constant attributes of every output. If no specified validity and/or frequency is specified
	 * the value is taken from the ancestors output.
	 * 
	 * @precond validity >= 0 && frequency >= -1
	 * @param validity
	 * @param frequency
	 */
	public ChangeAttributes(long validity, double frequency) {
		this();
		this.validity = validity;
		this.frequency = frequency;
	}

	/**
	 * This is a constructor for flow on demand node's. The specifed validity and frequency are
	 * constant attributes of every output. If no specified validity and/or frequency is specified
	 * the value is taken from the ancestors output.
	 * 
	 * @precond frequency >= -1
	 * @param frequency
	 */
	public ChangeAttributes(double frequency) {
		this();
		this.frequency = frequency;
	}

	/**
	 * This is a constructor for flow on demand node's. The specifed validity and frequency are
	 * constant attributes of every output. If no specified validity and/or frequency is specified
	 * the value is taken from the ancestors output.
	 * 
	 * @precond validity >= 0
	 * @param validity
	 */
	public ChangeAttributes(long validity) {
		this();
		this.validity = validity;
	}

	/**
	 * This is a constructor for flow on demand node's. The specifed validity and frequency are
	 * constant attributes of every output. If no specified validity and/or frequency is specified
	 * the value is taken from the ancestors output.
	 * 
	 * @param typeTree
	 */
	public ChangeAttributes(TypeTree typeTree) {
		this();
		this.typeTree = typeTree;
	}

	/**
	 * Private constructor setting the default attributes.
	 */
	private ChangeAttributes() {
		// All public constructors chain here. -2 marks validity and frequency as unset, so
		// produceTypeTree keeps the upstream value for them.
		super("Identity", "Identity", DataItem.class);
		validity = -2;
		typeTree = null;
	}
	
	private long validity = -2;
	
	public long getValidity() {
		return validity;
	}

	public void setValidity(long validity) {
		this.validity = validity;
		// Validity only reaches the output through produceTypeTree, so a reset is requested for
		// the new value to take effect.
		requestReset();
	}

	private double frequency = -2;
	
	public double getFrequency() {
		return frequency;
	}

	public void setFrequency(double frequency) {
		this.frequency = frequency;
		requestReset();
	}

	private TypeTree typeTree = null;
	
	public TypeTree getTypeTree() {
		return typeTree;
	}
	
	public void setTypeTree(TypeTree typeTree) {
		this.typeTree = typeTree;
		requestReset();
	}

	@Override
	public void rePrepare() {
	}

	@Override
	public long execute() {
		if ((inputPort.isAvailable()) && (outputPort.isAvailable())) {
			// Data passes through unchanged, including a null end-of-stream marker. Only the
			// declared type attributes differ.
			outputPort.setData(inputPort.getData());
		}
		return 0;
	}

	@Override
	public void cleanup() {
	}

	@Override
	protected TypeTree produceTypeTree(PortDescriptor<? extends Producer, ?> portDescriptor) { 
		// An explicit type tree replaces the upstream tree as a whole, so validity and frequency
		// are ignored then.
		if (typeTree != null) return typeTree;
		// Cloned so that setting leaf attributes leaves the upstream producer's tree untouched.
		TypeTree produceTypeTree = inputPort.getOpposedTypeTree().clone();
		
		// Any value other than -2 is written to every leaf. For frequency this includes -1.
		if (this.validity != -2) {
			for (TypeLeaf leaf : produceTypeTree.getFlat()) {
				leaf.setValidity(validity);
			}
		}
		if (this.frequency != -2) {
			for (TypeLeaf leaf : produceTypeTree.getFlat()) {
				leaf.setFrequency(frequency);
			}
		}
		return produceTypeTree;
	}

	@Override
	public void start() {
	}
	
}
