/*
 * Types a minimum above the current maximum into the visualizer's first text field and paints it.
 * The test passes if nothing throws on the event thread.
 */
package de.milaro.utilities.visualization.distribution;

import de.milaro.core.gui.impl.ControlComponentsTest;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DistributionVisualizerTest {
	@Test
	public void boundPastTheOtherIsIgnored() throws Exception {
		// Range 0 to 10, so a minimum of 20 lies past the maximum.
		DistributionVisualizer plot = new DistributionVisualizer(0, 10);
		List<JTextField> fields = ControlComponentsTest.findAll(plot, JTextField.class, new ArrayList<JTextField>());
		SwingUtilities.invokeAndWait(() -> {
			// the minimum field comes first
			fields.get(0).setText("20");
			// postActionEvent fires the field's action listeners as pressing Enter would.
			fields.get(0).postActionEvent();
			// A size and layout are needed before paint draws anything.
			plot.setSize(200, 100);
			plot.doLayout();
			BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
			// painted with the range kept at 0 to 10
			plot.paint(image.getGraphics());
		});
	}
}
