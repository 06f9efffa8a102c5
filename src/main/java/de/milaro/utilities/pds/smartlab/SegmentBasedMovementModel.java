package de.milaro.utilities.pds.smartlab;

import java.util.List;

/**
 * movement model based on linear segments
 */
public class SegmentBasedMovementModel implements MovementModel {

	/**
	 * interpolation type between vertices
	 */
	public enum InterpolationType {
		/**
		 * linear interpolation between two vertices
		 */
		LINEAR
	}
	
	private final List<double[]> vertices;
	private final InterpolationType interpolationType;
	private final int dimension;
	
	private double[] vertexPositions;
	
	/**
	 * creates a new instances with the given vertices and using the given interpolation type
	 * @param vertices description/initialization points of the model; must not be empty and have all the same dimension
	 * @param interpolationType
	 */
	public SegmentBasedMovementModel(List<double[]> vertices, InterpolationType interpolationType) {
		
		if (vertices.size() == 0) {
			throw new IllegalArgumentException("at least one vertex needed");
		}
		
		this.dimension = vertices.get(0).length;
		for (double[] pos : vertices) {
			if (dimension != pos.length) {
				throw new IllegalArgumentException("all vertices must have the same dimension");
			}
		}
		
		// The list is kept, not copied, and vertexPositions is computed once here; later changes
		// to the list or its arrays are not reflected in them.
		this.vertices = vertices;
		this.interpolationType = interpolationType;
		
		calculateVertexPositions();
	}
	
	private void calculateVertexPositions() {
		
		vertexPositions = new double[vertices.size()];
		
		if (interpolationType == InterpolationType.LINEAR) {
			
			// compute vertex positions by summing the distance between following vertices and normalizing it
			// such that the position of the last vertex is 1
			
			vertexPositions[0] = 0;
			// vertexPositions[i] is the path length up to vertex i divided by the total, e.g.
			// vertices (0,0),(3,0),(3,4) give 0, 3/7, 1.
			for (int i = 1; i < vertices.size(); i++) {
				vertexPositions[i] = vertexPositions[i-1];
				double segmentDistSq = 0;
				for (int j = 0; j < dimension; j++) {
					segmentDistSq += ( vertices.get(i)[j] - vertices.get(i-1)[j] )*( vertices.get(i)[j] - vertices.get(i-1)[j] ); 
				}
				vertexPositions[i] += Math.sqrt(segmentDistSq);
			}
			for (int i = 1; i < vertices.size(); i++) {
				vertexPositions[i] /= vertexPositions[vertices.size() - 1];
			}
			// Forced to exactly 1 so rounding in the division cannot leave t = 1 past the last
			// segment; with a single vertex this sets index 0 to 1.
			vertexPositions[vertices.size() - 1] = 1;
		}
	}

	/**
	 * returns the model's vertices
	 * @return list of model vertices
	 */
	public List<double[]> getVertices() {
		return vertices;
	}

	/**
	 * returns the model's interpolation type
	 * @return model interpolation type
	 */
	public InterpolationType getInterpolationType() {
		return interpolationType;
	}

	@Override
	public double[] getPosition(double position) {
		
		// case of position not reached yet
		if (position <= 0) {
			// make a copy of the first vertex
			return vertices.get(0).clone();
		}
		
		// search position in vertex positions
		for (int i = 1; i < vertices.size(); i++) {
			// The first i with position <= vertexPositions[i] is taken, so a zero-length segment
			// is never selected.
			if (position <= vertexPositions[i]) {
				// position is inside segment between vertices i-1 and i
				
				// normalize position within segment
				double factor = (position - vertexPositions[i-1])/(vertexPositions[i] - vertexPositions[i-1]);
				
				double[] ret = new double[dimension];
				
				if (interpolationType == InterpolationType.LINEAR) {
					for (int j = 0; j < dimension; j++) {
						// Example: with positions 0, 3/7, 1 and position 0.5, i = 2 and factor =
						// (0.5-3/7)/(4/7) = 0.125, giving (3, 0.5).
						ret[j] = vertices.get(i)[j]*factor + vertices.get(i-1)[j]*(1.0 - factor);
					}
				}
				
				return ret;
			}
		}
		
		// case of position already passed
		return vertices.get(vertices.size()-1).clone();
	}
	
	@Override
	public int getDimension() {
		return dimension;
	}

}
