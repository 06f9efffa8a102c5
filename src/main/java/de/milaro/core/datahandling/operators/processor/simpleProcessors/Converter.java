package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.OneToOneProcessor;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeTree;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts the data in a certain column of a data line into an object of the given aim class.
 * The type leaf of that column is replaced by the given new type description.
 * 
 *
 */
public class Converter extends OneToOneProcessor<DataItem> {

	private static Logger LOGGER = LogManager.getLogger(Converter.class);

	/**
	 * Converter constructor which converts every value in the specified column into the aim
	 * class.
	 * 
	 * @param aimClass
	 *            - the class which aims to be output.
	 * @param newTypeDescription
	 *            - the type description of the new data type.
	 * @param column
	 *            - the column to be converted.
	 */
	public Converter(Class<?> aimClass, TypeLeaf newTypeDescription, int column) {
		this();
		this.aimClass = aimClass;
		newTypeLeaf = newTypeDescription;
		this.column = column;
		path = null;
	}

	/**
	 * Converter constructor which converts every value at the specified path into the aim
	 * class.
	 * 
	 * @param aimClass
	 *            - the class which aims to be output.
	 * @param newTypeDescription
	 *            - the type description of the new data type.
	 * @param path
	 *            - the path to the leaf to be converted.
	 */
	public Converter(Class<?> aimClass, TypeLeaf newTypeDescription, int[] path) {
		this();
		this.aimClass = aimClass;
		newTypeLeaf = newTypeDescription;
		// Column -1 marks path mode. produceTypeTree later resolves the path to a column.
		column = -1;
		this.path = path;
	}

	/**
	 * Converter constructor without a conversion target; it has to be set afterwards.
	 */
	public Converter() {
		super("data to be converted", "converted data", DataItem.class);
	}

	/** The class which aims to be output. */
	private Class<?> aimClass;

	public Class<?> getAimClass() {
		return aimClass;
	}

	public void setAimClass(Class<?> aimClass) {
		this.aimClass = aimClass;
		requestReset();
	}

	/** The new type description of the new data type. */
	private TypeLeaf newTypeLeaf;

	public TypeLeaf getNewTypeLeaf() {
		return newTypeLeaf;
	}

	public void setNewTypeLeaf(TypeLeaf newTypeLeaf) {
		this.newTypeLeaf = newTypeLeaf;
		requestReset();
	}

	/** The column to be converted. */
	private int column = -2;

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
		path = null;
		requestReset();
	}

	private int[] path;

	public int[] getPath() {
		return path;
	}

	public void setPath(int[] path) {
		this.path = path;
		column = -1;
		requestReset();
	}

	@Override
	public void rePrepare() {
		if (path != null) {
			TypeTree tree = null;
			try {
				// Any failure while resolving the path is reported as an IllegalStateException.
				tree = inputPort.getOpposedTypeTree().getSubTree(path);
			} catch (Exception e) {
				throw new IllegalStateException("The given path " + path
						+ " does not exsist in the input");
			}

			if (!(tree instanceof TypeLeaf))
				throw new IllegalStateException("The given path does not point at a leaf");

		} else {
			if (column < 0)
				throw new IllegalStateException("neither column nor path are specified");
			// The column must be below the leaf count. For example, with 4 leaves only columns 0
			// to 3 are allowed.
			if (inputPort.getOpposedTypeTree().getNumberOfLeafs() <= column)
				throw new IllegalStateException("The input has only "
						+ inputPort.getOpposedTypeTree().getNumberOfLeafs()
						+ " but access to column " + column + " has been specified.s");
		}
		// Called for its side effect: a path is resolved to the flat column index used by execute.
		this.produceTypeTree(outputPort);
	}

	@Override
	public long execute() {
		if ((inputPort.isAvailable()) && (outputPort.isAvailable())) {
			DataItem oldItem = inputPort.getData();
			if (oldItem == null) {
				outputPort.setData(null);
				return 0;
			}
			// The content array is cloned so the input item's array is not modified. Only the
			// converted slot differs.
			Object[] newContent = oldItem.get().clone();
			try {
				// A value that cannot be converted is logged and dropped. The input item is
				// consumed, nothing is emitted, and the stream goes on.
				newContent[column] = oldItem.getAs(column, aimClass);
			} catch (IllegalArgumentException e) {
				LOGGER.info("Could not convert!", e);
				return 0;
			}
			outputPort.setData(new DataItem(oldItem.getTimestamp(), newContent));
		}
		return 0;
	}

	@Override
	public void cleanup() {
	}

	@Override
	protected TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor) {
		TypeTree newTypeTree = inputPort.getOpposedTypeTree().clone();

		if (path != null) {
			// Resolves the path to its index in the flat leaf list of the cloned tree.
			column = newTypeTree.getFlat().indexOf(newTypeTree.getSubTree(path));
		}

		TypeLeaf typeLeaf = newTypeTree.getFlat().get(column);// brauche explizit eine referenz auf
																// den typeleaf im zurückgegeben
																// treetree.
		typeLeaf.replace(newTypeLeaf);

		return newTypeTree;
	}

	@Override
	public void start() {
	}

}
