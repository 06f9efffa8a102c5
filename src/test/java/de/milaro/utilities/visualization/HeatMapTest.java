/*
 * Checks that InverseRingBuffer keeps only its newest items, indexed newest first. It also checks
 * that SingleHeatMapRowPanel paints its recent values as equal-width stripes coloured from a
 * gradient image.
 */
package de.milaro.utilities.visualization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import de.milaro.utilities.visualization.heatmap.rowheatmap.SingleHeatMapRowPanel;
import de.milaro.utilities.visualization.util.InverseRingBuffer;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class HeatMapTest {
	@Test
	public void ringBufferKeepsCapacityItems() {
		InverseRingBuffer<Integer> b = new InverseRingBuffer<Integer>(3);
		for (int i = 1; i <= 4; i++) {
			// With capacity 3, inserting 1 to 4 drops 1; index 0 is the newest (4) and index 2 the
			// oldest kept (2).
			b.insertItem(i);
		}
		
		assertEquals(3, b.getNumberOfElements());
		assertEquals(Integer.valueOf(4), b.get(0));
		assertEquals(Integer.valueOf(2), b.get(2));
	}
	
	@Test
	public void rowPaintsStripesFromGradient() throws Exception {
		// 4 stripes over a width of 40 give 10 px each, so x = 5, 15 and 35 fall in stripes one,
		// two and four.
		SingleHeatMapRowPanel row = new SingleHeatMapRowPanel("gradient.jpg", 4);
		// Text is off, so drawn numbers cannot change the sampled pixels.
		row.setShowText(false);
		row.setSize(40, 10);
		for (double v : new double[] {0, 0, 0, 1}) {
			row.updateHeatMap(v);
		}
		
		BufferedImage img = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
		row.paint(img.getGraphics());
		
		// newest value (1: high end of the gradient) on the right, the oldest (0: low end) on the left
		assertNotEquals(img.getRGB(35, 5), img.getRGB(5, 5));
		assertEquals(img.getRGB(15, 5), img.getRGB(5, 5));
	}
}
