package de.milaro.utilities.visualization;

import java.awt.Color;

/**
 * A {@link RangeVisualizer} that displays values along a gradient. 
 */
public interface GradientVisualizer extends RangeVisualizer
{
    /**
     * This method sets the background gradient using an array of java.awt.Color's
     * 
     * @param colors
     */
    public void setGradientColors(Color[] colors);

    /**
     * This method allows to set the gradient from an image. 
     * The image is given as a byte array and needs the given format. It has to be either bmp, jpg, jpeg, png, wbmp or gif.
     * 
     * Invalid arguments will result in an exception being thrown. It can also happen, that the input is read successfully,
     * but is not readable as image. In this case an exception is thrown as well.
     * 
     * @param image
     * @param format
     */
    public void setGradientColorsFromImage(byte[] image, String format);
}
