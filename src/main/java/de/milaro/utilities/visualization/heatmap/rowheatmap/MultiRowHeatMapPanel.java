package de.milaro.utilities.visualization.heatmap.rowheatmap;

import de.milaro.utilities.visualization.AbstractPanelVisualizer;
import de.milaro.utilities.visualization.heatmap.HeatMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class generates a Panel which contains several SingleHeatMapRowPanels, one for each
 * element of the given array of names. On top of this panel a label with the name of the
 * currently maximal value is shown. Additionally one can activate for every
 * SingleHeatMapRowPanel the writing of the corresponding value state name (see
 * setShowValueNames(boolean) for details). It is important to note, that all
 * SingleHeatMapRowPanels have the same gradient and hence the heatmaps are comparable.
 */
public class MultiRowHeatMapPanel extends AbstractPanelVisualizer implements HeatMap {

	/**
	 * Determines whether the names of the HeatMapRowPanel should be a part of the panel.
	 * The standard setting is {@code true}
	 */
	private boolean showValueNames = true;
	
	/**
	 * List of Labels which show the names of the different HeatMapRows.
	 */
	private LinkedList<JLabel> rowStateNameLabel;

	/**
	 * The actual HeatMapRows.
	 */
	private LinkedList<SingleHeatMapRowPanel> rowHeatmaps;

	/**
	 * Determines whether a JLabel with the current maximal value should be shown.
	 * The standard setting is {@code true}
	 */
	private boolean showMaximum = true;
	
	/**
	 * The label showing the maximal value.
	 */
	private JLabel maximumLabel;

	/**
	 * Holds the name of the largest row from the latest updateHeatMap. Each rebuild copies it
	 * into the new label.
	 */
	private String initialMaxLabel;
	
	/**
	 * gradient and capacity are kept so that rows added later by addValue are built like the
	 * initial ones.
	 */
	private String gradient;
	
	private int capacity;
	/**
	 * labels inside every heatmap row capability
	 */
	private boolean showLabelInRowHeatmap;

	/**
	 * Creates a new multi-row heatmap-panel containing members corresponding to the elements
	 * of the initialElements array. The initial gradient is "gradient.jpg" and the buffer
	 * size is 100.
	 * 
	 * @param initialElements
	 *            the initialisation value. Gives also the kind and the number of initial HeatMapRowPanels.
	 *            
	 * @throws IOException if an error occurs while reconstructing initial stripe colors
	 */
	public MultiRowHeatMapPanel(String[] initialElements) throws IOException {
		// Defaults: gradient.jpg, a buffer of 100 values, and names drawn inside the rows.
		this(initialElements, "gradient.jpg", 100, true);
	}

	/**
	 * Creates a new {@code MultiRowHeatMapPanel}, whose initial value names are stored in the
	 * given array. The number of different heatmaps and their names are hence given by {@code initialElements}.
	 * 
	 * @param initialElements
	 *            initial values of the heatmap
	 * @param gradientName
	 *            the file name of the gradient that is to be taken.
	 * @param capacity
	 *            the capacity of the heat map buffer {@code InverseRingBuffer}
	 * @param showLabelInRowHeatmap
	 *            whether the names are drawn inside the heatmap rows
	 *            
	 * @throws IOException if an error occurs while reconstructing the heatmap
	 */
	public MultiRowHeatMapPanel(String[] initialElements, String gradientName, int capacity, boolean showLabelInRowHeatmap)
			throws IOException {
		this.gradient = gradientName;
		this.capacity = capacity;
		this.showLabelInRowHeatmap = showLabelInRowHeatmap;
		rowHeatmaps = new LinkedList<SingleHeatMapRowPanel>();
		rowStateNameLabel = new LinkedList<JLabel>();
		// rowStateNameLabel and rowHeatmaps are parallel lists. Index i of both belongs to the
		// same value name, and addValue and removeValue keep them that way.
		for (String s : initialElements) {
			rowStateNameLabel.add(new JLabel(s));
			if (showLabelInRowHeatmap) {
				rowHeatmaps.add(new SingleHeatMapRowPanel(gradientName, capacity, s));
			} else {
				rowHeatmaps.add(new SingleHeatMapRowPanel(gradientName, capacity));
			}
		}
		packGUI();
	}
	
	/**
	 * Only the scheduling is synchronized. The rebuild itself runs later on the event dispatch
	 * thread, after this method has returned.
	 */
	private synchronized void packGUI() {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				// Removes everything first so that repeated rebuilds do not stack old panels.
				MultiRowHeatMapPanel.this.removeAll();
				// Set the layout
				setLayout(new BorderLayout());

				// Add all heatmaprows and Labels to the panel
				// The following object is used to modify the default constrains
				// of the elements added to "heatMapZonePanel"
				JPanel heatMapZonePanel = new JPanel();
				heatMapZonePanel.setLayout(new GridBagLayout());
				add(heatMapZonePanel, BorderLayout.CENTER);
				GridBagConstraints constraint = new GridBagConstraints();

				// Set contraints to a reasonable default
				constraint.insets = new Insets(0, 0, 0, 0);
				constraint.weightx = 1.0;
				constraint.weighty = 1.0;
				constraint.anchor = GridBagConstraints.NORTHWEST;
				constraint.fill = GridBagConstraints.BOTH;
				// gridy is incremented before each add, so the rows occupy grid lines 1 to n.
				// weighty of 1.0 gives each row an equal share of the height.
				constraint.gridx = 1;
				constraint.gridy = 0;
				constraint.gridheight = 1;
				constraint.gridwidth = 1;

				for (int i = 0; i < rowHeatmaps.size(); i++) {
					JPanel singleHeatMapPanel = new JPanel();
					singleHeatMapPanel.setLayout(new BorderLayout());
					singleHeatMapPanel.add(rowHeatmaps.get(i), BorderLayout.CENTER);
					// Names are placed to the left only when the rows do not already draw them
					// inside.
					if (showValueNames && !showLabelInRowHeatmap) {
						singleHeatMapPanel.add(rowStateNameLabel.get(i), BorderLayout.WEST);
					}

					// Add the current row in the next grid line
					constraint.gridy++;
					heatMapZonePanel.add(singleHeatMapPanel, constraint);
				}

				// Add the Label containing the maximum on top
				if (showMaximum) {
					JPanel maximumLabelPanel = new JPanel();
					maximumLabelPanel.setLayout(new GridBagLayout());
					// Each rebuild creates a new label, and updateHeatMap writes to whichever
					// label is current.
					maximumLabel = new JLabel();
					maximumLabel.setFont(maximumLabel.getFont().deriveFont((float) 20));
					// Restores the name recorded by updateHeatMap while no label existed yet.
					if (initialMaxLabel != null) {
						maximumLabel.setText(initialMaxLabel);
					}
					add(maximumLabelPanel, BorderLayout.NORTH);

					constraint = new GridBagConstraints();
					constraint.anchor = GridBagConstraints.CENTER;
					constraint.fill = GridBagConstraints.VERTICAL;
					maximumLabelPanel.add(maximumLabel, constraint);
				}
				validate();
				repaint();
			}
		});
	}

	/**
	 * After painting, gives every name label the width of the widest one so the heatmap rows line
	 * up. The loop indexes labels by row count, which relies on the two lists having equal size.
	 */
	@Override
	public void paint(java.awt.Graphics g) {
		super.paint(g);

		synchronized (this) {
			int maximalWidth = 0;
			for (int i = 0; i < rowStateNameLabel.size(); i++) {
				if (maximalWidth < rowStateNameLabel.get(i).getWidth()) {
					maximalWidth = rowStateNameLabel.get(i).getWidth();
				}
			}

			for (int i = 0; i < rowHeatmaps.size(); i++) {
				rowStateNameLabel.get(i).setPreferredSize(
						new Dimension(maximalWidth, rowStateNameLabel.get(i).getPreferredSize().height));
			}
		}

		this.validate();
	};

	/**
	 * The setters forward to the rows that exist now. Rows added later by addValue start with
	 * their own defaults.
	 */
	@Override
	public void setGradientColorsFromImage(byte[] imageData, String format) {
		for (SingleHeatMapRowPanel singleHeatMapRowPanel : rowHeatmaps) {
			singleHeatMapRowPanel.setGradientColorsFromImage(imageData, format);
		}
	}
	
	@Override
	public void setGradientColors(Color[] colors) {
		for (SingleHeatMapRowPanel singleHeatMapRowPanel : rowHeatmaps) {
			singleHeatMapRowPanel.setGradientColors(colors);
		}
	}

	@Override
	public void setRange(double min, double max) {
		for (SingleHeatMapRowPanel singleHeatMapRowPanel : rowHeatmaps) {
			singleHeatMapRowPanel.setRange(min, max);
		}
	}
	@Override
	public double getMaxElement() {
		// The getters read the first row and throw when there are no rows.
		return rowHeatmaps.get(0).getMaxElement();
	}

	@Override
	public void setMaxElement(double maxElement) {
		for (SingleHeatMapRowPanel singleHeatMapRowPanel : rowHeatmaps) {
			singleHeatMapRowPanel.setMaxElement(maxElement);
		}
	}

	@Override
	public boolean isShowpercents() {
		return rowHeatmaps.get(0).isShowpercents();
	}

	@Override
	public void setShowpercents(boolean showpercents) {
		for (SingleHeatMapRowPanel singleHeatMapRowPanel : rowHeatmaps) {
			singleHeatMapRowPanel.setShowpercents(showpercents);
		}
	}

	@Override
	public boolean isShowText() {
		return rowHeatmaps.get(0).isShowText();
	}

	@Override
	public void setShowText(boolean showText) {
		for (SingleHeatMapRowPanel singleHeatMapRowPanel : rowHeatmaps) {
			singleHeatMapRowPanel.setShowText(showText);
		}
	}
	
	/**
	 * Updates the Heatmap according to the given values. This array has to have
	 * the same lengths as there are elements in the heatmap.
	 * 
	 * @param values
	 *            the new values of this heatmap
	 */
	public synchronized void updateHeatMap(double[] values) {
		if (values.length != rowHeatmaps.size()) {
			throw new IllegalArgumentException(
					"You must give as may new values as this heatmap has rows " + "(currently " + rowHeatmaps.size() + ").");
		}
		// Ties keep the earliest row, because the comparison is strictly greater.
		int maxIndex = -1;
		double maxValue = -Double.MAX_VALUE;

		for (int i = 0; i < values.length; i++) {
			rowHeatmaps.get(i).updateHeatMap(values[i]);
			if (values[i] > maxValue) {
				maxValue = values[i];
				maxIndex = i;
			}
		}

		// The name is always stored, so that a label created by a later rebuild shows it too.
		if (maxIndex >= 0) {
			initialMaxLabel = rowStateNameLabel.get(maxIndex).getText();
			if (maximumLabel != null) {
				maximumLabel.setText(initialMaxLabel);
			}
		}

	}

	public boolean isShowValueNames() {
		return showValueNames;
	}

	public void setShowValueNames(boolean showValueNames) {
		this.showValueNames = showValueNames;
		packGUI();
	}

	/**
	 * The label is added first and removed again if the row cannot be created, which keeps both
	 * lists the same length.
	 */
	public synchronized void addValue(String name) throws IOException {
		this.rowStateNameLabel.add(new JLabel(name));
		try {
			if (showLabelInRowHeatmap) {
				this.rowHeatmaps.add(new SingleHeatMapRowPanel(gradient, capacity, name));
			} else {
				this.rowHeatmaps.add(new SingleHeatMapRowPanel(gradient, capacity));
			}
		} catch (IOException e) {
			this.rowStateNameLabel.remove(rowStateNameLabel.size() - 1);
			throw e;
		}
		this.packGUI();
	}
	
	/**
	 * Removes only the first label whose text matches. An unknown name throws.
	 */
	public synchronized void removeValue(String name) {
		for (int i = 0; i < rowStateNameLabel.size(); i++) {
			if (rowStateNameLabel.get(i).getText().equals(name)) {
				rowStateNameLabel.remove(i);
				rowHeatmaps.remove(i);
				packGUI();
				return;
			}
		}
		throw new IllegalArgumentException("The given name of a value is currently not in the list of values");
	}
}
