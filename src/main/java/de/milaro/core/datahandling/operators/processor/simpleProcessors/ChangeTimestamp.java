package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.OneToOneProcessor;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeTree;

/**
 * Class cahnging the timestamp of every data item at processors runtime.
 * 
 *
 */
public class ChangeTimestamp extends OneToOneProcessor<DataItem> {

	/**
	 * Creates a new operator which replaces the existing timestamp of every passing data item by
	 * the value of the specifed column inside the data item. Additional the type specifed on the
	 * path must be of type Long.
	 * 
	 * @param path
	 *            - the path to the type of the timestamp.
	 */
	public ChangeTimestamp(int[] path) {
		this();
		this.path = path;
	}

	/**
	 * Creates a new operator which replaces the existing timestamp of every passing data item by
	 * the value of the specifed column inside the data item. Next to that it is checked that the
	 * specifed column is of type Long.
	 * 
	 * @param column
	 *            - the column holding the new timestamp.
	 */
	public ChangeTimestamp(int column) {
		this();
		this.column = column;
	}

	/**
	 * Creates a new operator which replaces the existing timestamp of every passing data item by
	 * the value of a column inside the data item. The column or path has to be set afterwards.
	 */
	public ChangeTimestamp() {
		// Column -1 and path null mean neither source is chosen yet.
		super("old timestamp", "new timestamp", DataItem.class);
		column = -1;
		path = null;
	}
	
	private int column;
	public int getColumn() {
		return column;
	}
	
	public void setColumn(int column) {
		this.column = column;
		// Column and path are exclusive. Setting one clears the other.
		this.path = null;
		requestReset();
	}
	
	private int[] path;
	public int[] getPath() {
		return path;
	}
	
	public void setPath(int[] path) {
		this.path = path;
		this.column = -1;
		requestReset();
	}

	@Override
	public void rePrepare() {
		// Without a path, the column must index a leaf of type Long. An out-of-range column fails
		// inside get rather than with this message.
		if (path == null) {
			if (!inputPort.getOpposedTypeTree().getFlat().get(column).getType().equals(
					Long.class))
				throw new IllegalStateException("The given column " + column + " is not of type Long");
		} else {
			if (!(inputPort.getOpposedTypeTree().getSubTree(path) instanceof TypeLeaf))
				throw new IllegalStateException("The given path does not point at a leaf");
			if (!((TypeLeaf) (inputPort.getOpposedTypeTree().getSubTree(path))).getType().equals(
					Long.class))
				throw new IllegalStateException(
						"The given path does not point on a element of type Long");
		}
		// Called for its side effect: it resolves a path into the flat column index that execute
		// reads.
		this.produceTypeTree(outputPort);
	}

	@Override
	public long execute() {
		if ((inputPort.isAvailable()) && (outputPort.isAvailable())) {
			DataItem inputData = inputPort.getData();
			// A null item marks the end of the stream and is forwarded.
			if (inputData == null) {
				outputPort.setData(null);
				return 0;
			}
			// Only the timestamp changes. It is taken from the chosen column, and the content is
			// passed on as get() returns it.
			outputPort.setData(new DataItem(inputData.getAsLong(column), inputData.get()));
			return 0;
		} else
			return 0;
	}

	@Override
	public void cleanup() {
	}

	@Override
	protected TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor) {
		if (path == null)
			return inputPort.getOpposedTypeTree();
		TypeTree newTree = inputPort.getOpposedTypeTree();
		// Turns the path into its index in the flat leaf list, because execute only reads column.
		column = newTree.getFlat().indexOf(newTree.getSubTree(path));
		return newTree;
	}

	@Override
	public void start() {	
	}
	
}
