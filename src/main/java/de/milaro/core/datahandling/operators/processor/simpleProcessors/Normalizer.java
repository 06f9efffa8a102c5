package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.OneToOneProcessor;
import de.milaro.core.datahandling.typetree.SIUnit;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

import java.util.List;

/**
 * Operator that normalizes data using two methods, either linear normalization:<br>
 * y = (x - min) / (max - min)<br>
 * or zscore normalization:<br>
 * y = (x - mean) / stdev<br>
 * 
 * The parameters of this normalization (for zscore: mean and std-dev, for linear: min and max).
 * 
 * The operator allows normalization of several columns. If no normalization parameter is set (see
 * constructor), the parameters will be derived from the tree typetree.
 * 
 * The normalized data items' values will have type double.
 */
@Annotations.FixedOutput
public class Normalizer extends OneToOneProcessor<DataItem> {
	
	/**
	 * Normalization method possibilities.
	 */
	public static enum NormalizationMethod {
		LINEAR, ZSCORE
	}
	
	/**
	 * Parameter input: pairs of (column index, (a, b)). For LINEAR, a is the minimum and b the
	 * maximum; for ZSCORE, a is the mean and b the standard deviation. It is null when the
	 * parameters come from the typetree instead.
	 */
	private PortDescriptor<Consumer, Pair<Integer, Pair<Double, Double>>> normalizer;
	/**
	 * One row per entry of normalizedColumns, in the same order, holding [offset, scale]; each
	 * value becomes (x - offset) / scale.
	 */
	private double[][] currentNormalizer = null;
	
	private int[] normalizedColumns;
	private NormalizationMethod normalizationMethod;
	
	protected TypeTree opposedTypeTree = null;
	
	/**
	 * Creates a new instance of this operator.
	 * 
	 * @param normalizedColumns
	 *            of input items that should be normalized
	 * @param method
	 *            of normalization
	 * @param ignoreNormalizationPort
	 *            if true, no normalizer inputPort will be generated and the parameters of the
	 *            normalization will be derived from the input typetree, i.e., min = Number_Min and
	 *            max = Number_Max (information from properties in the typetree);
	 *            otherwise the normalization parameters will be given via a separate inputPort with
	 *            the right format (pairs of columns and pairs with an a,b)
	 */
	public Normalizer(int[] normalizedColumns, NormalizationMethod method,
			boolean ignoreNormalizationPort) {
		super("data to be normalized", "normalized data", DataItem.class);
		this.normalizedColumns = normalizedColumns;
		this.normalizationMethod = method;
		
		if (!ignoreNormalizationPort) {
			normalizer = (PortDescriptor) new PortDescriptor<Consumer, Pair>(this,
					Pair.class);
			addInputPort("normalizer", normalizer);
		} else {
			normalizer = null;
		}
		
		currentNormalizer = new double[normalizedColumns.length][2];
	}
	
	@Override
	public void rePrepare() {
		opposedTypeTree = getInputPorts()[0].getOpposedTypeTree();
		
		if (normalizer == null) {
			// Identity defaults: (x - 0) / 1 leaves values unchanged until other parameters are
			// set.
			for (int i = 0; i < currentNormalizer.length; i++) {
				currentNormalizer[i][0] = 0;
				currentNormalizer[i][1] = 1;
			}
		}
	}
	
	/**
	 * Set once a null arrives on the normalizer port; parameter pairs received before that only
	 * update currentNormalizer.
	 */
	private boolean good = false;
	
	@SuppressWarnings("unchecked")
	@Override
	public long execute() {
		
		if (normalizer != null && normalizer.isAvailable()) {
			
			Pair<Integer, Pair<Double, Double>> newNormalizer = normalizer.getData();
			
			if (newNormalizer != null) {
				int index = newNormalizer.getFirst();
				
				int correntIndex = -1;
				
				// Maps the column index to its row in currentNormalizer; an index not listed in
				// normalizedColumns is ignored.
				for (int i = 0; i < normalizedColumns.length; i++) {
					if (normalizedColumns[i] == index) {
						correntIndex = i;
						break;
					}
				}
				
				if (correntIndex != -1) {
					
					switch (normalizationMethod) {
					case LINEAR:
						currentNormalizer[correntIndex][0] = newNormalizer.getSecond().getFirst();
						// The range is stored as the scale, e.g. min 10 and max 30 give [10, 20],
						// so x = 15 becomes 0.25.
						currentNormalizer[correntIndex][1] = newNormalizer.getSecond().getSecond()
								- newNormalizer.getSecond().getFirst();
						break;
					
					case ZSCORE:
						currentNormalizer[correntIndex][0] = newNormalizer.getSecond().getFirst();
						// The statistics give the variance; the z-score divides by its square root.
						currentNormalizer[correntIndex][1] = Math.sqrt(newNormalizer.getSecond().getSecond());
						break;
					
					}
					
					// A zero range or deviation would divide by zero; with scale 1 the column is
					// only shifted by the offset.
					if (currentNormalizer[correntIndex][1] == 0) {
						currentNormalizer[correntIndex][1] = 1;
					}
					
				}
				
			} else {
				good = true;
			}
			
		}
		
		// with a normalizer port, wait until all normalization parameters have arrived
		if (normalizer != null && !good) {
			return 0;
		}
		
		if (inputPort.isAvailable() && outputPort.isAvailable() && currentNormalizer != null) {
			DataItem d = inputPort.getData();
			
			if (d == null) {
				outputPort.setData(null);
				return 0;
			}
			
			// Writes go into a new array, so columns that are not normalized pass through and the
			// input item's array is not touched.
			Object[] newValues = d.get().clone();
			
			for (int i = 0; i < normalizedColumns.length; i++) {
				newValues[normalizedColumns[i]] = new Double((d.getAsDouble(normalizedColumns[i]) - currentNormalizer[i][0])
						/ currentNormalizer[i][1]);
			}
			
			outputPort.setData(new DataItem(d.getTimestamp(), newValues));
			
			return 0;
		}
		
		return 0;
	}
	
	@Override
	public void cleanup() {
	
	}
	
	@Override
	protected TypeTree produceTypeTree(PortDescriptor<? extends Producer, ?> opposedInputPort) {
		if (opposedTypeTree == null) {
			opposedTypeTree = getInputPorts()[0].getOpposedTypeTree();
		}
		
		TypeTree newTypeTree = opposedTypeTree.clone();
		
		List<TypeLeaf> leafs = newTypeTree.getFlat();
		
		if (normalizer == null) {
			for (int i = 0; i < currentNormalizer.length; i++) {
				{
					// Without a parameter port, offset and scale come from the leaf properties
					// $Number_Min and $Number_Max; both must be present and numeric, or the cast
					// fails.
					currentNormalizer[i][0] = ((Number) leafs.get(normalizedColumns[i]).getProperty(
							"$Number_Min")).doubleValue();
					currentNormalizer[i][1] = ((Number) leafs.get(normalizedColumns[i]).getProperty(
							"$Number_Max")).doubleValue()
							- currentNormalizer[i][0];
				}
			}
		}
		
		for (int i : normalizedColumns) {
			// Normalized values are dimensionless, so their unit becomes NUMERAL.
			leafs.get(i).setUnit(SIUnit.NUMERAL);
		}
		
		return newTypeTree;
	}
	
	@Override
	public void start() {
	}
	
}
