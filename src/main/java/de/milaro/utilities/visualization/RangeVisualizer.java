package de.milaro.utilities.visualization;

/**
 * {@link Visualizer} that can be given a range.
 */
public interface RangeVisualizer extends Visualizer
{

    /**
     * This method allows to set the range that can occur 
     * 
     * @param min
     * @param max
     */
    public void setRange(double min, double max);
}
