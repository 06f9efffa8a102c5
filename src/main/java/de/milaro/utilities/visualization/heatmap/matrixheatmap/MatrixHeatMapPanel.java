package de.milaro.utilities.visualization.heatmap.matrixheatmap;

import de.milaro.utilities.visualization.AbstractPanelVisualizer;
import de.milaro.utilities.visualization.util.ImageUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * This class represents a HeatMap displaying the gradient values of a corresponding matrix.
 */
public class MatrixHeatMapPanel extends AbstractPanelVisualizer implements MatrixHeatMap {
  
	private Color[] colorCache;
	private Color gridColor = null;
  
	private double[][] data;
  
	private double minValue = 0;
  
	private double maxValue = 1;
  
	private boolean strictGrid = false;
	
	/**
	 * Index of the row with the most columns, set by setData. When strictGrid is true, every row
	 * uses the cell width of this row instead of its own.
	 */
	private int longestRow;
	
  /**
   * Creates a new red heat map panel with unknown grid size.
   * 
   * You must set data in order to see any heat map output.
   */
  public MatrixHeatMapPanel() {
    // Builds a white-to-red gradient of ten colors. Green and blue fall from 255 at x = 0 to 26 at
    // x = 9 (255 - 229), so full red is never reached.
    int width = 10;
    Color[] colors = new Color[width];
    for (int x = 0; x < width; x++) {
      int r = 255;
      int g = 255 - (int) (x * 255.0 / width);
      int b = 255 - (int) (x * 255.0 / width);
      colors[x] = new Color(r, g, b);
    }
    
    setGradientColors(colors);
  }
  
  /**
   * Throws at once on null, unlike the byte[] overload, which leaves that case to ImageUtil.
   */
  public void setGradientColorsFromImage(BufferedImage gradientImage) {
    if (gradientImage == null) {
      throw new NullPointerException("Image must not be null");
    }
    
    colorCache = ImageUtil.generateColorCache(gradientImage);
    this.repaint();
  }
  
  @Override
  public void setGradientColorsFromImage(byte[] imageData, String format) {
    try {
      colorCache = ImageUtil.generateColorCache(ImageUtil.getImage(format, imageData));
      this.repaint();
    } catch (IOException e) {
      throw new IllegalArgumentException("Could not load image", e);
    }
  }
  
  @Override
  public void setGradientColors(Color[] colors) {
    // The array is stored as given, so later changes to it show up on the next paint.
    this.colorCache = colors;
    this.repaint();
  }

  @Override
  public void setRange(double min, double max) {
    this.minValue = min;
    this.maxValue = max;
    this.repaint();
  }
  
  /**
   * Sets the data for this heat map. For a description of how
   * to manipulate this data later see {@link #updateData(int, int, double) updateData}.
   * @param data
   *      the new data matrix
   */
  public void setData(double[][] data) {
    this.data = data;
    int maxRowLength = 0;
    // On equal lengths the first such row is kept, because the test is strictly greater. An empty
    // matrix leaves longestRow at its previous value.
    for (int x = 0; x < data.length; x++) {
    	if (data[x].length > maxRowLength) {
    		maxRowLength = data[x].length;
    		longestRow = x;
    	}
    }
    this.repaint();
  }
  
  /**
   * Updates data at row i and column j. The internal array is
   * not copied, but modified. This method thus may be quite fast.
   * For overwriting data use {@link #setData(double[][]) setData}.
   * @param i
   *      the index of the row to be modified
   * @param j
   *      the index of the column to be modified
   * @param value
   *      the new value at (i, j)
   */
  public void updateData(int i, int j, double value) {
    this.data[i][j] = value;
    // Repaints only the changed cell, using the same truncating size math as paintComponent so the
    // region matches. With a width of 100 and 3 columns, fieldWidth is 33 and column j = 2 starts
    // at x = 66.
    int fieldHeight = (int) (this.getHeight() * 1.0 / this.data.length);
    int index = strictGrid ? longestRow : i;
    int fieldWidth = (int) (this.getWidth() * 1.0 / this.data[index].length);
    this.repaint(j * fieldWidth, i * fieldHeight, fieldWidth, fieldHeight);
  }

  /**
   * Updates data at x[0] and y[0] to value[0], x[1] and y[1] to value[1]...
   * The internal array is not copied, but modified. This method thus may be
   * quite fast. For overwriting data use {@link #setData(double[][]) setData}.
   * Note that this method may result in a complete redraw of the heatmap,
   * instead of a redraw of the single changed/updated fields.
   * @param x
   *      the row indices of the fields to be modified
   * @param y
   *      the column indices of the fields to be modified
   * @param value
   *      the new values at (x[k], y[k])
   */
  public void updateData(int[] x, int[] y, double[] value) {
    if (x.length != y.length || x.length != value.length) {
      throw new IllegalArgumentException("the given arrays are not of equal length");
    }

    for (int i = 0; i < x.length; i++) {
      // No bounds check: a bad index throws after the earlier entries are already written.
      this.data[x[i]][y[i]] = value[i];
    }
    this.repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (data == null || data.length == 0 || data[0].length == 0)  {
      g.setColor(Color.BLACK);
      g.drawString("No data", 0, g.getFontMetrics().getHeight());
    } else {
      int maxIndex = colorCache.length - 1;
      int fieldHeight = (int) (this.getHeight() * 1.0 / this.data.length);
      
      
      for (int row = 0; row < data.length; row++) {
    	int index = strictGrid ? longestRow : row;
        int fieldWidth = (int) (this.getWidth() * 1.0 / data[index].length);  
        for (int col = 0; col < data[row].length; col++) {
          double value = data[row][col];
          // Values outside [minValue, maxValue] are clamped to the end colors, and NaN casts to
          // index 0. With range 0..1 and 10 colors, 0.55 maps to 0.55 * 9 = 4.95, which gives
          // index 4.
          double relativeValue = (value - minValue) / (maxValue - minValue);
          relativeValue = Math.max(0, Math.min(1, relativeValue));
          
          int imageX = (int) (relativeValue * maxIndex);
          
          g.setColor(colorCache[imageX]);
          
          // Truncated cell sizes can leave a strip at the right and bottom edges unfilled. For
          // example, 3 columns of 33 pixels cover only 99 of 100 pixels.
          g.fillRect(col * fieldWidth, row * fieldHeight, fieldWidth, fieldHeight);
          if (gridColor != null) {
            g.setColor(gridColor);
            // drawRect spans one pixel more than fillRect in each direction, so grid lines fall on
            // the neighbouring cell's first pixel.
            g.drawRect(col * fieldWidth, row * fieldHeight, fieldWidth, fieldHeight);
          }
        }
      }
    }
  }
  
  @Override
  public void setGridColor(Color gridColor) {
    this.gridColor = gridColor;
    this.repaint();
  }
}
