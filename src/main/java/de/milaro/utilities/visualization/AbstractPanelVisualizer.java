package de.milaro.utilities.visualization;

import javax.swing.JPanel;

/** 
 * {@link JPanel} implementation of an {@link Visualizer}. The {@link JPanel} itself provides
 * the visualization.
 */
public class AbstractPanelVisualizer extends JPanel implements Visualizer
{

	/**
	 * The panel is itself the visualization, so it returns itself.
	 */
	@Override
	public JPanel getPanel()
	{
		return this;
	}

}
