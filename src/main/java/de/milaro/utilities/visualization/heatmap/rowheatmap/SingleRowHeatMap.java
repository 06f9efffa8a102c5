package de.milaro.utilities.visualization.heatmap.rowheatmap;

import de.milaro.utilities.visualization.heatmap.HeatMap;

/**
 * A heatmap, displaying the history of values as a row of rectangles, whereas
 * each rectangle represents an instance of a value after a point of time.
 * The values' weight is expressed by a gradient.
 */
public interface SingleRowHeatMap extends HeatMap {
	/**
	 * Adds the given value as the newest entry of this heatmap's history.
	 * 
	 * @param newValue
	 *            the new value to visualize
	 */
	public void updateHeatMap(double newValue);
}
