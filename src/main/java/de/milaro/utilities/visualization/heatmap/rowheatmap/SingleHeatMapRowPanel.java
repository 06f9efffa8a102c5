package de.milaro.utilities.visualization.heatmap.rowheatmap;

import de.milaro.utilities.visualization.AbstractPanelVisualizer;
import de.milaro.utilities.visualization.util.ImageUtil;
import de.milaro.utilities.visualization.util.InverseRingBuffer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;

/**
 * A heatmap, displaying the history of values as a row of rectangles, whereas
 * each rectangle represents an instance of a value after a point of time.
 * The values' weight is expressed by a gradient.
 */
public class SingleHeatMapRowPanel extends AbstractPanelVisualizer implements SingleRowHeatMap{
	/**
	 * The gradient colors. gradientImageMin stays 0 and gradientImageMax is the last valid index.
	 */
	private Color[] colorArray;
	private int gradientImageMin;
	private int gradientImageMax;
	private boolean showpercents = true;
	private boolean showText = true;
	private double maxElement = 100d;
	/**
	 * Used only to size the font, so that the prefix plus this text fits. It is recomputed
	 * whenever maxElement or showpercents changes.
	 */
	private String maxElementString = "100.00%";
	private double minValue = 0;
	private double maxValue = 1;

	/**
	 * Index 0 is shown as the current value and drawn at the right edge. All access to it is
	 * synchronized on the buffer itself.
	 */
	private InverseRingBuffer<Double> buffer;
	
	/**
	 * The name of this panel. To be used as a label.
	 */
	private String panelName;
	
	/**
	 * Determines whether this heatmap row should display its name on the heatmap-row.
	 */
	private boolean showPanelName;
	
	/**
	 * The prefix string drawn in front of the current value. 
	 */
	private String prefixString;	
	
	/**
	 * Creates a new {@code SingleHeatMapRowPanel} using the standard
	 * gradient.
	 * 
	 * @throws IOException
	 *             IOException, if there is a problem with the standard
	 *             gradient.
	 */
	public SingleHeatMapRowPanel() throws IOException {
		this("gradient.jpg", 100);
	}
	
	/**
	 * Creates a new {@code SingleHeatMapRowPanel} using the given gradient
	 * image.
	 * 
	 * @param gradientName
	 *            the image that should be used as gradient.
	 * @param capacity the capacity of the buffer showing the current states.
	 * @throws IOException
	 *             IOException, if there is a problem with the gradient.
	 */
	public SingleHeatMapRowPanel(String gradientName, int capacity) throws IOException {
		this(gradientName, capacity, null);
	}
	
	/**
	 * Creates a new {@code SingleHeatMapRowPanel} using the given gradient
	 * image. Displays the name of the panel inside the label.
	 * 
	 * @param gradientName
	 *            the image that should be used as gradient.
	 * @param capacity the capacity of the buffer showing the current states.
	 * @param panelName the name to display, or {@code null} for none.
	 * @throws IOException
	 *             IOException, if there is a problem with the gradient.
	 */
	public SingleHeatMapRowPanel(String gradientName, int capacity, String panelName) throws IOException {

		// Initialize Gradient
		try {
			BufferedImage gradientImage = null;
			// The name is resolved relative to this class's package. If the resource is missing,
			// ImageIO.read receives null and throws IllegalArgumentException.
			gradientImage = ImageIO.read(getClass().getResource(gradientName));
			this.colorArray = new Color[gradientImage.getWidth()];
			for(int i = 0; i < colorArray.length; i++){
				// Only the top pixel row of the image is read, from left to right.
				this.colorArray[i] = new Color(gradientImage.getRGB(i, 0));
			}
			gradientImageMin = 0;
			gradientImageMax = this.colorArray.length - 1;
		} catch (IOException e) {
			throw e;
		}
		this.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		this.buffer = new InverseRingBuffer<Double>(capacity);
		// A null name means no name is drawn and the prefix stays empty.
		if (panelName == null) {
			showPanelName = false;
			prefixString = "";
		} else {
			showPanelName = true;
			this.panelName = panelName;
			prefixString = panelName;
		}
	}

	public void updateHeatMap(double newValue){
		// Locks the buffer because paintStripes reads it under the same lock. The repaint is
		// requested outside the lock.
		synchronized (buffer) {
			buffer.insertItem(newValue);
		}
		repaint();
	}
	
	protected String convertPropabilitiesToStrings(double propabilities) {
		// The value is read as a fraction and shown times 100 with two decimals. For example,
		// 0.12345 becomes round(1234.5) = 1235, which is shown as 12.35.
		double roundedValue = Math.round(propabilities * 10000) / 100d;

		if (showpercents) {
			return new DecimalFormat("# 0.00").format(roundedValue) + "%";
		} else {
			return new DecimalFormat("# 0.00").format(roundedValue);
		}
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// Generate graphics, images and similar.
		Graphics2D graphics2d = (Graphics2D) g;
		// Drawing goes into a new off-screen image on every paint, which is then copied with a
		// single drawImage.
		BufferedImage bufferedImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D bufferedImageGraphics = (Graphics2D) bufferedImage.getGraphics();
		// Fill background color
		bufferedImageGraphics.setColor(Color.LIGHT_GRAY);
		bufferedImageGraphics.fillRect(0,0, getWidth(), getHeight());
		// Draw the stripes of the heatmap.
		paintStripes(bufferedImageGraphics, this.getWidth(), this.getHeight());
		Double currentValue;
		synchronized (buffer) {
			currentValue = buffer.isEmpty() ? null : buffer.get(0);
		}
		if (currentValue == null) {
			//Don't draw any text, if there is no value available.
			graphics2d.drawImage(bufferedImage, 0, 0, null);
			return;
		}
		// calculate font height
		int fontHeight = (int) bufferedImageGraphics.getFontMetrics().getStringBounds(prefixString + maxElementString, graphics2d).getHeight();
		
		// increase buffered images graphic font accordingly
		float newFontSize = (float) ((double) bufferedImageGraphics.getFont().getSize() * this.getHeight() / fontHeight * 0.7);
		bufferedImageGraphics.setFont(bufferedImageGraphics.getFont().deriveFont(newFontSize));

		// calculate space available for the whole string (percentage)
		int fontWidth = bufferedImageGraphics.getFontMetrics().stringWidth(prefixString + maxElementString);
		// Then shrinks the font so the prefix plus maxElementString fits in half the width. With
		// width 200 and text width 150, the size is multiplied by 100 / 150.
		if (this.getWidth() / 2 < fontWidth) {
			newFontSize = (float) (bufferedImageGraphics.getFont().getSize() * (this.getWidth() / 2.0) / fontWidth);
			bufferedImageGraphics.setFont(bufferedImageGraphics.getFont().deriveFont(newFontSize));
		}
		// calculate position for percentage value
		String probabilityString = convertPropabilitiesToStrings(currentValue);
		// The ascent is used to center vertically: the baseline sits at (height - ascent) / 2 +
		// ascent.
		fontHeight = bufferedImageGraphics.getFontMetrics().getAscent();
		fontWidth = bufferedImageGraphics.getFontMetrics().stringWidth(prefixString + maxElementString);
		int numberWidth = bufferedImageGraphics.getFontMetrics().stringWidth(probabilityString);
		bufferedImageGraphics.setColor(Color.BLACK);
		// The number is right-aligned with a 5% margin, and the prefix starts at 5% from the left.
		bufferedImageGraphics.drawString(probabilityString, (int) (this.getWidth() - numberWidth - 0.05 * this.getWidth()), (this.getHeight() - fontHeight) / 2 + fontHeight);
		bufferedImageGraphics.drawString(prefixString, (int) (0.05 * this.getWidth()), (this.getHeight() - fontHeight) / 2 + fontHeight);
		// draw buffered image to graphics
		graphics2d.drawImage(bufferedImage, 0, 0, null);
	}
	
	private void paintStripes(Graphics graphics, int width, int height) {
		synchronized (buffer) {
			if (buffer.isEmpty()) {
				return;
			}
			// Paint the time ordered stripes of the heatmap.
			int stripeWidth = Math.max((int) Math.ceil((double) width / buffer.getCapacity()), 1);
			int currentX = width;
			for (int bufferIndex = 0; bufferIndex < buffer.getNumberOfElements(); bufferIndex++) {
				double probability = 0.d;
				probability = (buffer.get(bufferIndex) - minValue) / (maxValue - minValue);
				// sqrt spreads low values over more colors. The cap at max - 1 means the last
				// color is never used. With 64 colors, p = 0.25 gives 0.5 * 63 = 31.5, which
				// becomes index 31, and p = 1 is capped at 62. Values below the range give NaN,
				// which casts to index 0.
				int stripePropabilityValue = (int) Math.min( ( Math.sqrt(probability) * (gradientImageMax - gradientImageMin) ), gradientImageMax - gradientImageMin - 1);
				Color stripeColor = colorArray[stripePropabilityValue];
				currentX -= stripeWidth;
				paintStripe(graphics, stripeColor, currentX, 0, stripeWidth, height);
			}
		}
	}
	private void paintStripe(java.awt.Graphics g, Color color, int upperLeftX, int upperleftY, int width, int height){
		g.setColor(color);
		g.fillRect(upperLeftX, upperleftY, width, height);
	}

	@Override
	public double getMaxElement() {
		return maxElement;
	}

	@Override
	public void setMaxElement(double maxElement) {
		this.maxElement = maxElement;
		maxElementString = convertPropabilitiesToStrings(maxElement);
	}

	@Override
	public boolean isShowpercents() {
		return showpercents;
	}

	@Override
	public void setShowpercents(boolean showpercents) {
		this.showpercents = showpercents;
		maxElementString = convertPropabilitiesToStrings(maxElement);
	}
	
	@Override
	public void setRange(double min, double max) {
		// No repaint is triggered here. The new range applies at the next paint.
		this.minValue = min;
		this.maxValue = max;
	}

	@Override
	public void setGradientColorsFromImage(byte[] imageData, String format) {
		try {
			colorArray = ImageUtil.generateColorCache(ImageUtil.getImage(format, imageData));
			// gradientImageMin stays 0, so only the upper index needs updating.
			if (colorArray != null) {
				gradientImageMax = colorArray.length - 1;
			}
	    } catch (IOException e) {
	      throw new IllegalArgumentException("Could not load image", e);
	    }
	}
	
	@Override
	public void setGradientColors(Color[] colors) {
		this.colorArray = colors;
		if (colors != null) {
			gradientImageMax = colors.length - 1;
		}
	}

	@Override
	public boolean isShowText() {
		return showText;
	}

	@Override
	public void setShowText(boolean showText) {
		this.showText = showText;
	}

	/**
	 * The prefix changes only while showPanelName is on.
	 */
	public void setPanelName(String panelName) {
		this.panelName = panelName;
		if (showPanelName) {
			prefixString = panelName;
		}
	}

	public String getPanelName() {
		return panelName;
	}

	public boolean isShowPanelName() {
		return showPanelName;
	}

	/**
	 * Turning the name on without a name set leaves the prefix empty.
	 */
	public void setShowPanelName(boolean showPanelName) {
		this.showPanelName = showPanelName;
		if (showPanelName && panelName != null) {
			prefixString = panelName;
		} else {
			prefixString = "";
		}
	}
	
	/**
	 * Demo: shows one row and feeds it the constant 0.4 every 30 ms, without ever stopping.
	 */
	public static void main(String[] args) throws Throwable {
		JFrame f = new JFrame();
		SingleHeatMapRowPanel sh = new SingleHeatMapRowPanel();
		sh.setPanelName("Lamp\u00dfe 43");
		sh.setShowPanelName(true);
		f.add(sh);
		f.setVisible(true);
		f.setSize(100,100);
		while (true) {
			sh.updateHeatMap(.4);
			Thread.sleep(30);
		}
	}
}
