/*
 * Paints a conditional density over the room area as a grid of half-transparent colored cells.
 * initialize loads a gradient from the first pixel row of gradient.jpg, takes the CPD's current
 * condition and registers an observer so DISTRIBUTION_CHANGED events replace the condition and
 * repaint; close removes that observer. notify applies grid and density-bound settings from
 * CPDGUIEvent messages. paintComponent calls getP at each cell center and maps the result onto the
 * gradient.
 */
package de.milaro.utilities.pds.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.config.Config;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.interfaces.NonclickablePanel;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.utilities.pds.CPD;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CPDRepresentationComponent<C> extends AbstractRepresentationComponent<CPD<C, double[]>> implements NonclickablePanel {

	/**
	 * Gradient colors, where index 0 is used for the highest densities and the last index for the
	 * lowest.
	 */
	private Color[] colors;
	private int colorsNum;
	private C condition = null;
	private Observer<CPD.Event<C>> cpdObserver = null;

	private double densityMax = 0.25;
	private double densityMin = 0.05;
	/**
	 * When true, row 0 is drawn at the bottom of the panel, so larger Y values appear higher up.
	 */
	private boolean invertHeight = true;
	private int probesHeight = 10;
	private int probesWidth = 10;
	private double heightMax = Config.ROOM_DIMENSION.y;
	private double heightMin = 0;
	private double widthMax = Config.ROOM_DIMENSION.x;
	private double widthMin = 0;

	public CPDRepresentationComponent() {
		super(100l, CPD.class, "CPD Representation");
	}

	@Override
	public void close() {
		// The null check makes close harmless after a failed initialize or a second call.
		if (cpdObserver != null) {
			getDevice().getDevice().removeObserver(cpdObserver);
			cpdObserver = null;
		}
	}

	@Override
	public Position getRepresentationDimension() {
		return new Position(widthMax - widthMin, heightMax - heightMin);
	}

	@Override
	public void initialize() {

		try {
			BufferedImage gradientImage = ImageIO.read(this.getClass().getResource("gradient.jpg"));

			colorsNum = gradientImage.getWidth();
			colors = new Color[colorsNum];

			for (int i = 0; i < colorsNum; i++)
				colors[i] = new Color(gradientImage.getRGB(i, 0));

		} catch (IOException e) {
			e.printStackTrace();
			// On a failed image read it returns before the condition is set, so paintComponent
			// finds a null condition and draws nothing.
			return;
		}

		condition = getDevice().getDevice().getCondition();
		cpdObserver = new Observer<CPD.Event<C>>() {
			@Override
			public void notify(Observable<? extends CPD.Event<C>> sender, CPD.Event<C> event, Filter filter) {
				switch (event.getEventType()) {
				case DISTRIBUTION_CHANGED:
					condition = event.getCondition();
					repaint();

					break;

				default:
				}
			}
		};
		getDevice().getDevice().addObserver(cpdObserver);
		repaint();

	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
		super.notify(sender, event, filter);

		if (event instanceof CPDGUIEvent) {
			CPDGUIEvent e = (CPDGUIEvent) event;

			switch (e.getMsg()) {
			case ProbesHeight:
				probesHeight = e.getInt();
				break;

			case ProbesWidth:
				probesWidth = e.getInt();
				break;

			case DensityMax:
				densityMax = e.getDouble();
				break;

			case DensityMin:
				densityMin = e.getDouble();
				break;
			}
			repaint();
		}

	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// The condition is read once into a local, so a whole pass uses one condition even if the
		// observer replaces the field meanwhile.
		C cond = condition;
		if (cond == null)
			return;

		CPD<C, double[]> cpd = null;
		// The device is used only between a successful tryEnsureAvailability and the matching
		// releaseAvailability; when it is unavailable no cells are drawn.
		if (getDevice().tryEnsureAvailability()) {
			cpd = getDevice().getDevice();

			Graphics2D g2d = (Graphics2D) g;
			Composite comori = g2d.getComposite();
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
			g2d.setComposite(composite);

			final int heightPixel = getHeight();
			final int widthPixel = getWidth();
			final double heigthStep = (heightMax - heightMin) / probesHeight;
			final double heightStepHalf = heigthStep / 2.0;
			final double widthStep = (widthMax - widthMin) / probesWidth;
			final double widthStepHalf = widthStep / 2.0;
			// One density band per gradient color spans the range between the two bounds.
			final double densityStep = (densityMax - densityMin) / colorsNum;

			for (int i = 0; i < probesHeight; i++) {

				double probeHeight;
				int cornerY;
				int pixelHeight;
				Color color;

				if (invertHeight) {
					// The probe sits at the cell center, heightMin + (i + 0.5) * step.
					double cornerHeight = heightMin + (i + 1) * heigthStep;
					probeHeight = cornerHeight - heightStepHalf;
					cornerHeight = heightMax - cornerHeight;
					// Pixel edges come from integer division so cells tile with no gaps: with 205
					// pixels and 10 rows, row 0 spans 0 to 20 and row 1 spans 20 to 41; inverted,
					// row 0 starts at 205 - 20 = 185 with height 20.
					cornerY = (i + 1) * heightPixel / probesHeight;
					int cornerTemp = i * heightPixel / probesHeight;
					pixelHeight = cornerY - cornerTemp;
					cornerY = heightPixel - cornerY;
				}
				else {
					double cornerHeight = heightMin + i * heigthStep;
					probeHeight = cornerHeight + heightStepHalf;
					cornerY = i * heightPixel / probesHeight;
					int cornerTemp = (i + 1) * heightPixel / probesHeight;
					pixelHeight = cornerTemp - cornerY;
				}

				for (int j = 0; j < probesWidth; j++) {

					double cornerWidth = widthMin + j * widthStep;
					double probeWidth = cornerWidth + widthStepHalf;
					int cornerX = j * widthPixel / probesWidth;
					int cornerTemp = (j + 1) * widthPixel / probesWidth;
					int pixelWidth = cornerTemp - cornerX;
					double probeDensity = cpd.getP(cond, new double[] { probeWidth, probeHeight });
					if (probeDensity >= densityMax)
						color = colors[0];
					else if (probeDensity <= densityMin)
						color = colors[colorsNum - 1];
					else {
						// Example: with 100 colors, maximum 0.25 and minimum 0.05 the band is
						// 0.002, so a density of 0.15 gives about (0.25 - 0.15) / 0.002 = 50,
						// truncated by the cast to an index.
						double tmp = densityMax - probeDensity;
						tmp /= densityStep;
						color = colors[(int) tmp];
					}

					Rectangle rect = new Rectangle(cornerX, cornerY, pixelWidth, pixelHeight);
					g2d.setColor(color);
					g2d.fill(rect);

				}
			}

			cpd = null;
			getDevice().releaseAvailability();
			// The saved composite is restored so later painting is not drawn half-transparent.
			g2d.setComposite(comori);
		}
	}
}
