/*
 * Declares a gradient visualizer for a matrix of doubles whose data is replaced whole or updated
 * cell by cell.
 */
package de.milaro.utilities.visualization.heatmap.matrixheatmap;

import de.milaro.utilities.visualization.GradientVisualizer;

import java.awt.Color;

public interface MatrixHeatMap extends GradientVisualizer {

	public void setData(double[][] data);
	
	public void updateData(int row, int col, double value);
	
	/**
	 * Parallel arrays: entry k writes value[k] at row x[k], column y[k].
	 */
	public void updateData(int[] x, int[] y, double[] value);
	
	public void setGridColor(Color color);

}
