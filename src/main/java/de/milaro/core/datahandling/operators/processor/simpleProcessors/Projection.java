package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.ObservableOneToOneProcessor;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.LinkedList;
import java.util.List;

/**
 * Operator projects input items to other values. This operator can project values by using any
 * (nesting-level-)conform column index vector of the input DataItems. If for example the typetree
 * - as the format description - of the DataItems looks like (a, b, [c, d], [e, [f, g]]) (i.e.
 * (1,2,[3,4],[5,[6,7]])), then projections (or index vectors) like (1,2), (1), (3), (3,4), (5),
 * (5,1), (5,2,1) are allowed, but no (), (0), (2), (8), (8,9), (0,2), (6,1), (4,2,1). The first
 * projection type -index vectors- specify the projection in a manner which is independent from
 * type-/set-based tree operations (e.g. in graphical programs using embedded types). Projection
 * paths can be specified most concisely anyway.
 */
public class Projection extends ObservableOneToOneProcessor<DataItem> {
	
	/**
	 * Path mode: each row is an index vector into the nested typetree. Only one of projection and
	 * indices is non-null; the constructors and setters clear the other.
	 */
	private int[][] projection;
	/**
	 * Flat mode: positions in the flattened leaf list of the input typetree.
	 */
	private int[] indices;
	
	protected TypeTree typeTree;
	protected TypeTree orginalTypeTree;
	
	/**
	 * Empty constructor without projection.
	 */
	public Projection() {
		// Leaves both projection and indices null, so rePrepare throws until one of them is set.
		super("Input-Data of Projection", "Projection", DataItem.class);
	}
	
	/**
	 * Creates a new instance of this operator. The projection specifies an index vector. The number
	 * of projected columns will be equal to the number of 'calls' here, i.e. the length of the
	 * projection array will be length of output data items. For example if the typetree - as the
	 * format description - of the DataItems looks like (a, b, [c, d], [e, [f, g]]) (i.e.
	 * (1,2,[3,4],[5,[6,7]])), then projections (or index vectors) like (1,2), (1), (3), (3,4),
	 * (5), (5,1), (5,2,1) are allowed, but no (), (0), (2), (8), (8,9), (0,2), (6,1), (4,2,1).
	 * 
	 * 
	 * @param projection
	 *            depends on typetree of input items (see description above)
	 */
	public Projection(int[][] projection) {
		this();
		this.projection = projection;
		indices = null;
	}
	
	/**
	 * Creates a new instance of this operator. The projection specifies an index vector. The number
	 * of projected columns will be equal to the number of 'calls' here, i.e. the length of the
	 * projection array will be length of output data items. For example if the typetree - as the
	 * format description - of the DataItems looks like (a, b, [c, d], [e, [f, g]]) (i.e.
	 * (1,2,[3,4],[5,[6,7]])), then projections (or index vectors) like (1), (3), (4), (6) are
	 * allowed, but no (), (0), (8), (9).
	 * 
	 * 
	 * @param indices
	 *            depends on typetree of input items (see description above)
	 */
	public Projection(int... indices) {
		this();
		
		this.projection = null;
		this.indices = indices;
	}
	
	/**
	 * @return the projection as set
	 */
	public int[][] getProjection() {
		return projection;
	}
	
	/**
	 * Sets an index vector for the projection. The number of projected columns will be equal to the
	 * number of 'calls' here, i.e. the length of the projection array will be length of data
	 * items. For example if the typetree - as the format description - of the DataItems looks like
	 * (a, b, [c, d], [e, [f, g]]) (i.e. (1,2,[3,4],[5,[6,7]])), then projections (or index vectors)
	 * like (1,2), (1), (3), (3,4), (5), (5,1), (5,2,1) are allowed, but no (), (0), (2), (8),
	 * (8,9), (0,2), (6,1), (4,2,1).
	 * 
	 * @param projection
	 */
	public void setProjection(int[][] projection) {
		this.projection = projection;
		this.indices = null;
		
		requestReset();
	}
	
	/**
	 * @return indices as set
	 */
	public int[] getIndices() {
		return indices;
	}
	
	/**
	 * Sets an index vector for the projection. The number of projected columns will be equal to the
	 * number of 'calls' here, i.e. the length of the projection array will be length of data
	 * items. For example if the typetree - as the format description - of the DataItems looks like
	 * (a, b, [c, d], [e, [f, g]]) (i.e. (1,2,[3,4],[5,[6,7]])), then projections (or index vectors)
	 * like (1), (3), (4), (6) are allowed, but no (), (0), (8), (9).
	 * 
	 * @param indices
	 */
	public void setIndices(int[] indices) {
		this.indices = indices;
		this.projection = null;
		
		requestReset();
	}
	
	@Override
	public long execute() {
		if (inputPort.isAvailable() && outputPort.isAvailable()) {
			DataItem indata = inputPort.getData();
			
			if (indata == null) {
				outputPort.setData(null);
				return 0;
			}
			
			Object[] resultArray = null;
			
			if (indices == null) {
				
				int length = 0;
				LinkedList<Object[]> result = new LinkedList<Object[]>();
				
				// A path may select a whole subtree, so the values of all paths are concatenated
				// in path order; e.g. paths yielding 2 and 1 values give an item of length 3, with
				// the second path's value at position 2.
				for (int[] path : projection) {
					Object[] obj = indata.get(orginalTypeTree, path);
					length += obj.length;
					result.add(obj);
				}
				
				resultArray = new Object[length];
				
				int pos = 0;
				for (Object[] obj : result) {
					for (int i = 0; i < obj.length; i++) {
						resultArray[i + pos] = obj[i];
					}
					pos += obj.length;
				}
			} else {
				resultArray = new Object[indices.length];
				
				for (int i = 0; i < indices.length; i++) {
					resultArray[i] = indata.get(indices[i]);
				}
				
			}
			
			outputPort.setData(new DataItem(indata.getTimestamp(), resultArray));
			// Tags are forwarded, so downstream operators see the same tags as on the unprojected
			// item.
			outputPort.setTags(inputPort.getTags());
			
			return 0;
		}
		
		return 0;
	}
	
	@Override
	public void cleanup() {
	}
	
	/**
	 * @return all input type leafs
	 */
	public TypeLeaf[] getInputTypeLeafs() {
		if (inputPort.getOpposedTypeTree() == null) {
			// With no connected input yet, an empty array is returned rather than null.
			return new TypeLeaf[0];
		}
		
		return inputPort.getOpposedTypeTree().getFlat()
				.toArray(new TypeLeaf[inputPort.getOpposedTypeTree().getNumberOfLeafs()]);
	}
	
	@Override
	protected TypeTree produceTypeTree(PortDescriptor<? extends Producer, ?> opposedInputPort) {
		// Only filled here if rePrepare has not set it; rePrepare reloads it from the input port
		// on every reset.
		if (orginalTypeTree == null) {
			orginalTypeTree = inputPort.getOpposedTypeTree();
		}
		
		if (indices == null) {
			TypeTree[] result = new TypeTree[projection.length];
			
			for (int i = 0; i < projection.length; i++) {
				result[i] = orginalTypeTree.getSubTree(projection[i]);
			}
			
			// One child per path, in the order of the projection rows.
			return new TypeNode("ProjectionRoot", result);
		} else {
			TypeTree[] result = new TypeTree[indices.length];
			List<TypeLeaf> flatTypeTree = orginalTypeTree.getFlat();
			
			for (int i = 0; i < indices.length; i++) {
				result[i] = flatTypeTree.get(indices[i]);
			}
			
			// One child per index, in the order of indices.
			return new TypeNode("ProjectionRoot", result);
		}
	}
	
	@Override
	public void rePrepare() {
		fireEvent(null);
		
		orginalTypeTree = getInputPorts()[0].getOpposedTypeTree();
		
		if (indices == null) {
			if (projection == null) {
				throw new IllegalStateException(
						"neither path, nor indices for projection specified");
			}
			
			for (int[] path : projection) {
				// The results are discarded; each path is resolved once against the current input
				// tree, so a path it cannot resolve surfaces in rePrepare rather than in execute.
				orginalTypeTree.getSubTree(path);
			}
			
		} else {
			if (projection != null) {
				throw new IllegalStateException("both path, nor indices for projection specified");
			}
			
			for (int pos : indices) {
				// List.get throws IndexOutOfBoundsException for a position outside the leaf list,
				// rejecting a bad index before any data flows.
				orginalTypeTree.getFlat().get(pos);
			}
		}
	}
	
	@Override
	public void start() {
	}
	
}
