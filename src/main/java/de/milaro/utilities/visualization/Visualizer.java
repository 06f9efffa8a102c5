package de.milaro.utilities.visualization;

import javax.swing.JPanel;

/*
 * This interface serves as the base class of all visualizers. Visualization usually means drawing a panel, so that's all this interface requires, but this might be extended into other directions.
 */
public interface Visualizer
{
	/**
	 * Returns the visualization as {@link JPanel}.
	 * 
	 * @return
	 */
	public JPanel getPanel();
}
