package de.milaro.utilities.pds.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.Position;
import de.milaro.core.config.Config;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.interfaces.NonclickablePanel;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.utilities.pds.PD;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// TODO: Unterscheidung zwischen gewichteten und nicht gewichteten PD's im GUI (farblich)
// TODO: Probability Density beim Bildschirm ( siehe Presentation des k-Means-Clustering Algorithmus )
// TODO: Representation Component in Control mit den Default-Werten f체r PD's

/**
 * Representation component for a PD device class. Displays circles where the modes are located with the
 * corresponding density.
 *
 */
public class PDRepresentationComponent extends AbstractRepresentationComponent<PD<double[]>> implements
		NonclickablePanel {
	private static final Logger LOGGER = LogManager.getLogger(PDRepresentationComponent.class);
	/**
	 * Caps each walk in printHeight at 100 steps, so a contour point lies at most 100 * 0.1 = 10
	 * room units from the mode before clamping.
	 */
	private static final int STEPMAX = 100;
	/**
	 * Coarse outward step, in room units, used to overshoot the half-density line.
	 */
	private static final double STEPSTART = 0.1;
	/**
	 * Fine inward step; the contour point ends within 0.01 of the half-density line.
	 */
	private static final double STEPEND = 0.01;

	public PDRepresentationComponent() {
		super(50, PD.class, "Probability Density Representation");
	}

	@Override
	public void close() {}

	@Override
	public Position getRepresentationDimension() {
		return new Position(Config.ROOM_DIMENSION.x, Config.ROOM_DIMENSION.y);
	}

	@Override
	public void initialize() {
		repaint();
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {

		// only fire for PD events
		if (!(event instanceof PDGUIEvent)) {
			// Other GUI events are ignored.
			return;
		}

		// cast for message
		PDGUIEvent event2 = (PDGUIEvent) event;

		switch (event2.getMessage()) {
		case Repaint:
			repaint();
			break;
		// Reached only if Message gains values that are not handled above.
		default:
			LOGGER.warn("Type unhandled: " + event2.getMessage());
		}

	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D) g;

		// store the original alpha composite
		Composite orginal = g2d.getComposite();

		// set the new alpha composite
		AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		// Half alpha keeps overlapping modes and contours visible. The original composite is
		// restored at the end so later painting is unaffected.
		g2d.setComposite(composite);

		if (getDevice().tryEnsureAvailability()) {

			PD<double[]> pd = getDevice().getDevice();

			for (Pair<double[], Double> mode : pd.getModes()) {

				printHeight(g2d, pd, mode.getFirst(), mode.getSecond());
			}

			// Released only after every mode has been painted.
			getDevice().releaseAvailability();

		} else {
			LOGGER.warn("Device is not availabile; nothing to paint.");
		}

		// restore the original composite
		g2d.setComposite(orginal);

	}

	/**
	 * calculate the amount of pixel which represents the value meter relativly to pixel/maxPixelMeter;
	 */
	private double meterToPixel(double meter, int maxPixel, double maxPixelMeter) {
		// Scales linearly. For example, 2.5 m in a 5 m room on a 400 px wide panel gives 2.5 * 400
		// / 5 = 200 px.
		return meter * maxPixel / maxPixelMeter;
	}

	/**
	 * Prints a line with the same Density
	 */
	private void printHeight(Graphics2D g2d, PD<double[]> pd, double[] mode, double density) {
		// Traces, in eight directions, where the density falls to half the mode's density, then
		// outlines those points around a dot at the mode.
		int width = getWidth();
		int height = getHeight();
		short xdir = 0;
		short ydir = 0;

		double[] xms = new double[8];
		double[] yms = new double[8];
		// For example, a mode of density 0.8 gives a contour at 0.4.
		double half = (density / 2);

		Ellipse2D.Double circle = new Ellipse2D.Double(meterToPixel(mode[0], width, Config.ROOM_DIMENSION.x),
				meterToPixel(mode[1], height, Config.ROOM_DIMENSION.y), 5, 5);
		g2d.fill(circle);

		// Directions go around the mode in order, so consecutive points form the outline in
		// sequence.
		for (int i = 0; i < 8; i++) {

			switch (i) {
			case 0: // links oben
				xdir = -1;
				ydir = 1;
				break;
			case 1: // mitte oben
				xdir = 0;
				ydir = 1;
				break;
			case 2: // rechts oben
				xdir = 1;
				ydir = 1;
				break;
			case 3: // rechts mitte
				xdir = 1;
				ydir = 0;
				break;
			case 4: // rechts unten
				xdir = 1;
				ydir = -1;
				break;
			case 5: // mitte unten
				xdir = 0;
				ydir = -1;
				break;
			case 6: // links unten
				xdir = -1;
				ydir = -1;
				break;
			case 7: // links mitte
				xdir = -1;
				ydir = 0;
				break;
			}
			xms[i] = mode[0];
			yms[i] = mode[1];
			double curden = density;

			// curden starts at the mode's density, so at least one step is taken; the walk stops
			// at the first point below half.
			for (int j = 0; j < STEPMAX; j++) {

				// Go down from the position with a big step
				if (curden < half) {
					break;
				}
				xms[i] += (xdir * STEPSTART);
				yms[i] += (ydir * STEPSTART);
				curden = pd.getP(new double[] { xms[i], yms[i] });
			}

			// Walks back toward the mode until the density exceeds half again, refining the coarse
			// overshoot.
			for (int j = 0; j < STEPMAX; j++) {

				// Go up from the position with a small step
				if (curden > half) {
					break;
				}

				xms[i] += -1 * (xdir * STEPEND);
				yms[i] += -1 * (ydir * STEPEND);
				curden = pd.getP(new double[] { xms[i], yms[i] });
			}

			// clamps the x and y position to the room dimension
			if (xms[i] < 0) {
				xms[i] = 0;
			} else if (xms[i] > Config.ROOM_DIMENSION.x) {
				xms[i] = Config.ROOM_DIMENSION.x;
			}
			if (yms[i] < 0) {
				yms[i] = 0;
			} else if (yms[i] > Config.ROOM_DIMENSION.y) {
				yms[i] = Config.ROOM_DIMENSION.y;
			}

		}

		Path2D.Double path = new Path2D.Double();
		path.moveTo(meterToPixel(xms[0], width, Config.ROOM_DIMENSION.x),
				meterToPixel(yms[0], height, Config.ROOM_DIMENSION.y));

		for (int i = 0; i < 7; i++) {
			path.lineTo(meterToPixel(xms[i + 1], width, Config.ROOM_DIMENSION.x),
					meterToPixel(yms[i + 1], height, Config.ROOM_DIMENSION.y));
		}
		// Returns to the first point to close the eight-sided outline.
		path.lineTo(meterToPixel(xms[0], width, Config.ROOM_DIMENSION.x),
				meterToPixel(yms[0], height, Config.ROOM_DIMENSION.y));

		g2d.draw(path);
	}

}
