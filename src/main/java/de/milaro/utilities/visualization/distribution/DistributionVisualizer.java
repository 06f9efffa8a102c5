/*
 * Plots each added distribution as a line of getP(v) for every integer v from minValue to
 * maxValue, each in its own color, on a white plot area inside a gray border, with the y axis
 * scaled so the highest probability reaches the top. The constructor puts a DistributionPanel in
 * the center and, below it, min and max text fields that change the plotted range and repaint.
 * addDistribution and removeDistribution keep distributions and distributionColors index-aligned,
 * taking colors from and returning them to availableColors. They do so under the lock on
 * distributions, which paintComponent also holds while it reads.
 */
package de.milaro.utilities.visualization.distribution;

import de.milaro.core.base.type.Pair;
import de.milaro.utilities.visualization.AbstractPanelVisualizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class is used to visualize a probability function, i.e. the probability for each discrete value from a given range.
 * 
 * More than one {@link DiscreteProbabilityDistribution} instances can be added for visualization.
 */
public class DistributionVisualizer extends AbstractPanelVisualizer
{
	/**
	 * Gap in pixels between the panel edge and the white plot area; the axis labels are drawn
	 * inside this gap.
	 */
	private static final int BORDERSIZE = 15;

    /**
     * These are the probability distributions added for visualization.
     */
    private List<DiscreteProbabilityDistribution> distributions;
	
	/**
	 * Color of the distribution at the same index in distributions; both lists grow and shrink
	 * together.
	 */
	private List<Color> distributionColors;
	
	/**
	 * Colors not yet assigned, seven at construction, so at most seven distributions can be shown
	 * at once.
	 */
	private Set<Color> availableColors;

	/**
	 * Inclusive bounds of the plotted integer values; the text fields keep min <= max when edited,
	 * but the constructor does not check them.
	 */
	private int minValue;
	private int maxValue;

	/**
	 * Starts at -1, so the marker is hidden unless -1 lies inside the range.
	 */
	private int currentValue;

	private JPanel distributionPanel;
	private JPanel controlPanel;

	private JTextField minValueTextField;
	private JTextField maxValueTextField;

	/**
	 * An instance of DistributionVisualizer must be constructed via the constructor, providing the minimal and maximal values of the
	 * non-Zero probability values.
	 * 
	 * By means of this interval no resampling is done.
	 * 
	 * @param minValue
	 * @param maxValue
	 */
	public DistributionVisualizer(int minValue, int maxValue)
	{
		this.minValue = minValue;
		this.maxValue = maxValue;

		currentValue = -1;
		
		availableColors = new HashSet<Color>();
		availableColors.add(Color.BLACK);
		availableColors.add(Color.BLUE);
		availableColors.add(Color.CYAN);
		availableColors.add(Color.GREEN);
		availableColors.add(Color.RED);
		availableColors.add(Color.PINK);
		availableColors.add(Color.GRAY);
		
		distributionColors = new LinkedList<Color>();

		distributions = new LinkedList<DiscreteProbabilityDistribution>();

		this.setLayout(new BorderLayout());
		distributionPanel = new DistributionPanel();
		this.add(distributionPanel, BorderLayout.CENTER);

		controlPanel = new JPanel();
		controlPanel.setLayout(new FlowLayout());

		// Four columns wide; the initial text is the constructor's bound.
		minValueTextField = new JTextField(4);
		minValueTextField.setText("" + minValue);
		// Applied on Enter. Text that is not an integer, or a bound past the other one, is ignored
		// and the old value is kept.
		minValueTextField.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				int min = -1;
				try
				{
					min = Integer.parseInt(minValueTextField.getText());
				} catch (NumberFormatException ex)
				{
					return;
				}
				// A min equal to the current max is accepted, leaving a single plotted value.
				if (min > DistributionVisualizer.this.maxValue)
					return;
				DistributionVisualizer.this.minValue = min;
				repaint();
			}
		});
		maxValueTextField = new JTextField(4);
		maxValueTextField.setText("" + maxValue);
		maxValueTextField.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				int max = -1;
				try
				{
					max = Integer.parseInt(maxValueTextField.getText());
				} catch (NumberFormatException ex)
				{
					return;
				}
				// Mirrors the min field: a max below the current min is rejected and the field
				// text stays as typed.
				if (max < DistributionVisualizer.this.minValue)
					return;
				DistributionVisualizer.this.maxValue = max;
				repaint();
			}
		});
		controlPanel.add(new JLabel("min:"));
		controlPanel.add(minValueTextField);
		controlPanel.add(new JLabel("max:"));
		controlPanel.add(maxValueTextField);

		this.add(controlPanel, BorderLayout.SOUTH);
	}

    /**
     * This class implements the "actual drawing" of the visualizer via its paintComponent(Graphics)-method.
     * It is one (JPanel) component of the enclosing visualizer itself.
     */
	private class DistributionPanel extends JPanel
	{

		/**
		 * Target length of the labels made by doubleToShortNumber; a minus sign is added on top of
		 * it.
		 */
		private static final int MAXINUMBERLENGTH = 6;

		/**
		 * Makes a short axis label: values from 0.01 up to below 10000 keep Java's decimal text
		 * cut (not rounded) to six characters, e.g. 1234.56 gives "1234.5". Others get a mantissa
		 * and exponent, e.g. 12345.0 gives exp 4 and remainingLength 4, so "1." + digit 2 +
		 * rounded digit 3 gives "1.23E4". Likewise 0.001234 gives exp -3 and "1.2E-3".
		 */
		private String doubleToShortNumber(double d)
		{
			if (d < 0.)
			{
				return "-" + doubleToShortNumber(-d);
			}
			if (d == 0.)
			{
				return "0";
			}

			if (d >= 10000. || d < 0.01)
			{
				int exp = (int) Math.floor(Math.log10(d));
				String expString = "" + exp;

				int remainingLength = MAXINUMBERLENGTH - expString.length() - 1;

				// A three-character exponent such as "-10" leaves no room for decimals, so the
				// mantissa is rounded to a whole number, e.g. 3.2E-10 gives "3E-10".
				if (remainingLength <= 2)
				{
					return "" + Math.round(d / Math.pow(10, exp)) + "E" + expString;
				} else
				{
					StringBuilder builder = new StringBuilder("" + (int) Math.floor(d / Math.pow(10, exp)) + ".");
					for (int i = 2; i < remainingLength - 1; i++)
					{
						builder.append((int) Math.floor(d / Math.pow(10, exp - i + 1)) % 10);
					}
					builder.append((int) Math.round(d / Math.pow(10, exp - remainingLength + 2)) % 10);
					builder.append("E");
					builder.append(expString);

					return builder.toString();
				}
			} else
			{
				String numberString = "" + d;
				if (numberString.length() <= MAXINUMBERLENGTH)
				{
					return numberString;
				} else
				{
					if (numberString.charAt(5) == '.')
					{
						numberString = numberString.substring(0, 5);
					} else
					{
						numberString = numberString.substring(0, MAXINUMBERLENGTH);
					}
					return numberString;
				}
			}

		}

		@Override
		protected void paintComponent(Graphics g)
		{
			// Nothing at all is painted for a non-2D graphics context.
			if (!(g instanceof Graphics2D))
			{
				return;
			}
			Graphics2D graphics = (Graphics2D) g;
			int panelHeight = getHeight();
			int panelWidth = getWidth();

			graphics.setColor(Color.gray);
			graphics.fillRect(0, 0, panelWidth, panelHeight);

			// Same lock as addDistribution and removeDistribution, so both lists keep matching
			// sizes while they are read and drawn.
			synchronized (distributions)
			{
                // get values from distributions
				double[][] distributionValues = new double[distributions.size()][maxValue - minValue + 1];
				// Peak over all distributions and values; it sets the vertical scale.
				double maximalValue = 0.;
				for (int i = 0; i < distributions.size(); i++)
				{
                    for (int j = 0; j < maxValue - minValue + 1; j++)
                    {
						// Column j stands for value j + minValue, e.g. with minValue 1, column 0
						// holds getP(1).
						distributionValues[i][j] = distributions.get(i).getP(j + minValue);
						if (distributionValues[i][j] > maximalValue)
						{
							maximalValue = distributionValues[i][j];
						}
					}
				}

				// Pixels per unit of probability, e.g. a 500-pixel-high panel gives 470 /
				// maximalValue.
				double verticalFactor = (panelHeight - 2 * BORDERSIZE) / maximalValue;
				// Pixels per value step, e.g. range 1..100 on a 300-pixel-wide panel gives 270 /
				// 99, about 2.73.
				double horizontalFactor = ((double) (panelWidth - 2 * BORDERSIZE)) / (double) (maxValue - minValue);

                // draw diagram background
                graphics.setColor(Color.WHITE);
                graphics.fillRect(BORDERSIZE, BORDERSIZE, panelWidth - 2 * BORDERSIZE, panelHeight - 2 * BORDERSIZE);

                // draw axis description
                graphics.setColor(Color.black);
                // Y labels at the left: 0 at the bottom, half the peak in the middle, the peak
                // near the top.
                graphics.drawString("0", BORDERSIZE, panelHeight - BORDERSIZE);
                graphics.drawString(doubleToShortNumber(maximalValue / 2.), BORDERSIZE, panelHeight / 2);
                graphics.drawString(doubleToShortNumber(maximalValue), BORDERSIZE, BORDERSIZE * 2);
                graphics.drawString(doubleToShortNumber(minValue), BORDERSIZE, panelHeight);
                // Integer division, so the range 1..100 labels its middle as 50.
                graphics.drawString(doubleToShortNumber((minValue + maxValue) / 2), panelWidth / 2, panelHeight);
                String maxValueString = doubleToShortNumber(maxValue);
                // Right-aligned by measuring the label's width with the current font.
                graphics.drawString(maxValueString, panelWidth - BORDERSIZE - graphics.getFontMetrics().stringWidth(maxValueString), panelHeight);

                // draw reference value line
				if (currentValue <= maxValue && currentValue >= minValue)
				{
					// Half the stripe width: the smaller of a tenth of the plot width and
					// BORDERSIZE, halved, e.g. min(27, 15) / 2 = 7 for a 300-pixel panel.
					int stripeWidth = Math.min((panelWidth - 2 * BORDERSIZE) / 10, BORDERSIZE) / 2;
					// For example, value 40 with minValue 1 and factor 2.73 gives 15 + 106 = 121.
					int pixelCenter = BORDERSIZE + (int) ((currentValue - minValue) * horizontalFactor);
					graphics.setColor(Color.YELLOW);
					graphics.fillRect(pixelCenter - stripeWidth, BORDERSIZE, 2 * stripeWidth, panelHeight - 2 * BORDERSIZE);
					graphics.setColor(Color.ORANGE);
					graphics.drawLine(pixelCenter, BORDERSIZE, pixelCenter, panelHeight - BORDERSIZE);
				}

                // draw probability graph
                for (int i = 0; i < distributions.size(); i++)
                {
                    graphics.setColor(distributionColors.get(i));
					// Starts at 1 because each segment joins value j-1 to value j; a single-value
					// range draws no segment.
					for (int j = 1; j < maxValue - minValue + 1; j++)
					{
						int pixelX0 = (int) (BORDERSIZE + horizontalFactor * (j - 1));
						int pixelX1 = (int) (BORDERSIZE + horizontalFactor * j);
						int pizelYm1 = (int) (panelHeight - BORDERSIZE - distributionValues[i][j - 1] * verticalFactor);
						int pizelY = (int) (panelHeight - BORDERSIZE - distributionValues[i][j] * verticalFactor);
						graphics.drawLine(pixelX0, pizelYm1, pixelX1, pizelY);
						// Same segment one pixel lower, giving a two-pixel-thick line.
						graphics.drawLine(pixelX0, pizelYm1 + 1, pixelX1, pizelY + 1);
					}
				}
			}
		}
	}

	/**
	 * Adds a new {@link DiscreteProbabilityDistribution} instance for visualization.
	 * @param newDistribution
	 */
	public void addDistribution(DiscreteProbabilityDistribution newDistribution)
	{
		synchronized (distributions)
		{
			// Checked before any list changes, so a failed add leaves the state untouched.
			if (availableColors.size() == 0)
			{
				throw new IllegalStateException("No color left");
			}
			distributions.add(newDistribution);
			// Takes whatever element the set's array lists first; HashSet order is not insertion
			// order.
			Color c = (Color) availableColors.toArray()[0];
			availableColors.remove(c);
			this.distributionColors.add(c);
			repaint();
		}
	}

	/**
	 * Removes a {@link DiscreteProbabilityDistribution} instance from visualization. 
	 * 
	 * The instance must be exactly the one passed to {@link #addDistribution(DiscreteProbabilityDistribution)}.
	 * @param tobedeletedDistribution
	 */
	public void removeDistribution(DiscreteProbabilityDistribution tobedeletedDistribution)
	{
		synchronized (distributions)
		{
			// indexOf compares with equals; if the distribution is absent it returns -1 and
			// remove(-1) throws IndexOutOfBoundsException.
			int index = distributions.indexOf(tobedeletedDistribution);
			distributions.remove(index);
			// The color is read before removing its list entry, then goes back to the pool for
			// later additions.
			availableColors.add(distributionColors.get(index));
			distributionColors.remove(index);
			repaint();
		}
	}

	/**
	 * Selects a value to be marked on the visualization as current value.
	 * 
	 * If the value is outside of the value range the current value marker is not displayed.
	 * @param currentValue
	 */
	public void setCurrentValue(int currentValue)
	{
		// Stored on the caller's thread; the repaint is scheduled on the Swing event thread.
		this.currentValue = currentValue;
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				repaint();
				validate();
			}
		});
	}

	/**
	 * Demo: three normal densities with means 50, 20, 80 and spreads 10, 5, 20 over 1..100, marker
	 * at 40. Only getP is implemented, since painting calls nothing else.
	 */
	public static void main(String[] args) throws Throwable
	{
		JFrame frame = new JFrame();
		frame.setLayout(new BorderLayout());
		DistributionVisualizer panel = new DistributionVisualizer(1, 100);
		panel.addDistribution(new DiscreteProbabilityDistribution()
		{
			@Override
			public List<Integer> sample(int number)
			{
				return null;
			}

			@Override
			public Integer sample()
			{
				return null;
			}

			@Override
			public double getP(Integer item)
			{
				double exp = Math.pow((item - 50) / 10., 2.);
				return 1. / (10. * Math.sqrt(2. * Math.PI)) * Math.pow(Math.E, -0.5 * exp);
			}

			@Override
			public List<Pair<Integer, Double>> getModes()
			{
				return null;
			}
		});
		panel.addDistribution(new DiscreteProbabilityDistribution()
		{
			@Override
			public List<Integer> sample(int number)
			{
				return null;
			}

			@Override
			public Integer sample()
			{
				return null;
			}

			@Override
			public double getP(Integer item)
			{
				double exp = Math.pow((item - 20) / 5., 2.);
				return 1. / (5. * Math.sqrt(2. * Math.PI)) * Math.pow(Math.E, -0.5 * exp);
			}

			@Override
			public List<Pair<Integer, Double>> getModes()
			{
				return null;
			}
		});
		panel.addDistribution(new DiscreteProbabilityDistribution()
		{
			@Override
			public List<Integer> sample(int number)
			{
				return null;
			}

			@Override
			public Integer sample()
			{
				return null;
			}

			@Override
			public double getP(Integer item)
			{
				double exp = Math.pow((item - 80) / 20., 2.);
				return 1. / (20. * Math.sqrt(2. * Math.PI)) * Math.pow(Math.E, -0.5 * exp);
			}

			@Override
			public List<Pair<Integer, Double>> getModes()
			{
				return null;
			}
		});
		panel.setCurrentValue(40);
		frame.add(panel, BorderLayout.CENTER);

		frame.setVisible(true);
		frame.setSize(300, 500);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Keeps the main thread waiting on console input; closing the window exits the VM.
		System.in.read();
	}
}
