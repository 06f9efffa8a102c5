package de.milaro.utilities.visualization.heatmap;

import de.milaro.utilities.visualization.GradientVisualizer;

/**
 * A visualization of data whose weight is shown by a gradient.
 */
public interface HeatMap extends GradientVisualizer {
	/**
	 * Returns the maximum element that this heatmap may
	 * hold. This value is relevant for deciding a color from
	 * the gradient of this heatmap.
	 * @return the maximum element that this heatmap may hold.
	 */
	public double getMaxElement();
	
	/**
	 * Sets the maximum element that this heatmap may have.
	 * This value is relevant for deciding a color from the gradient
	 * and also for giving reference values.
	 * @param maxElement
	 * 			the maximum element that this heatmap may have.
	 */
	public void setMaxElement(double maxElement);
	
	/**
	 * Return whether this heatmap may display values in percent.
	 * @return true if this heatmap may display values in percent, false otherwise
	 */
	public boolean isShowpercents();
	
	/**
	 * Determines whether this heatmap may display values in percent.
	 * @param showpercents
	 * 			true if this heatmap may display values in percent, false otherwise
	 */
	public void setShowpercents(boolean showpercents);
	
	/**
	 * Returns whether this heatmap may show text.
	 * @return true if this heatmap may display text, false otherwise
	 */
	public boolean isShowText();
	
	/**
	 * Determines whether this heatmap may show text.
	 * @param showText
	 * 			true if this heatmap may display text, false otherwise.
	 */
	public void setShowText(boolean showText);
}
