package de.milaro.devices.sensfloor.gui;

import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.Polygon;
import de.milaro.core.base.type.Position;
import de.milaro.devices.sensfloor.message.SensFloorMessage;
import de.milaro.devices.sensfloor.util.SensFloorSensor;
import de.milaro.devices.sensfloor.util.SensFloorUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JPanel;

/**
 * Graphical visualisation of the sensor states.
 * 
 */
public class SensFloorStateVisualiser extends JPanel {

	/**
	 * Outline color for polygons whose active flag is set; it is never null after construction.
	 */
	private Color lineColorActive;

	private Color lineColorInactive;

	/**
	 * Maps a sensor value to its fill color. The value is used directly as the index, so every
	 * value must lie between 0 and the cache length minus one.
	 */
	private Color[] colorCache;

	private SensFloorUtil util;

	/**
	 * Floor width and height in the sensor map's own units. It starts as 1x1 so the scale
	 * computation has a non-zero divisor before a map is set.
	 */
	private Position dimension = new Position(1, 1);

	private Position minimum;

	private Position maximum;

	private boolean drawSensorID;

	public SensFloorStateVisualiser() {
		// Not opaque, so the parent's background shows through the translucent fills.
		setOpaque(false);
		setLineColorActive(null);
		setLineColorInactive(null);
		createColorCache(null);
	}

	/**
	 * Sets the color of the active polygones.
	 * 
	 * @param lineColorActive
	 *            the color of the active polygones or <code>null</code> for the default.
	 */
	public void setLineColorActive(Color lineColorActive) {
		if (lineColorActive == null) {
			// Default is an opaque black outline for active polygons.
			this.lineColorActive = new Color(0, 0, 0, 255);
		} else {
			this.lineColorActive = lineColorActive;
		}
	}

	/**
	 * Sets the color of the inactive polygones.
	 * 
	 * @param lineColorInactive
	 *            the color of the inactive polygones or <code>null</code> for the default.
	 */
	public void setLineColorInactive(Color lineColorInactive) {
		if (lineColorInactive == null) {
			// Default is black with alpha 10, so inactive outlines are barely visible.
			this.lineColorInactive = new Color(0, 0, 0, 10);
		} else {
			this.lineColorInactive = lineColorInactive;
		}
	}

	/**
	 * Sets the map of sensors and computes the bounds of the floor.
	 * 
	 * @param sensorMap
	 *            the map of sensors
	 */
	public void setSensorMap(Map<Integer, SensFloorSensor> sensorMap) {
		// Replaces any previous map; later update calls look sensors up in this map only.
		util = new SensFloorUtil(sensorMap);

		// Bounds over every point of every bounding polygon; they set the origin and extent used
		// by polygonToAWTPolygon.
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for (SensFloorSensor sensor : sensorMap.values()) {
			for (Position point : sensor.getBoundingPolygon().getPoints()) {
				minX = Math.min(minX, point.x);
				maxX = Math.max(maxX, point.x);

				minY = Math.min(minY, point.y);
				maxY = Math.max(maxY, point.y);
			}
		}
		minimum = new Position(minX, minY);
		maximum = new Position(maxX, maxY);
		// Example: points spanning x 1..9 and y 2..6 give minimum (1,2), maximum (9,6) and
		// dimension (8,4).
		dimension = new Position(maxX - minX, maxY - minY);

		repaint();
	}

	/**
	 * Updates the {@link SensFloorSensor#getSensorValues() sensor data} from the message.
	 * 
	 * @param msg
	 *            the message
	 * @throws NullPointerException
	 *             if {@link #setSensorMap(Map)} was not called first
	 */
	public void updateSensorMap(SensFloorMessage msg) {
		if (util == null)
			throw new NullPointerException("the sensorMap must be intialized first using setSensorMap.");

		util.updateSensorMap(msg);
		repaint();
	}

	/**
	 * Updates the {@link SensFloorSensor#getActiveSensorPolygones() active polygones} from the data.
	 * 
	 * @param states
	 *            the data with the keys being the sensor group IDs
	 * @param inactiveValue
	 *            the value to be set to the inactive sensors
	 * @param activeValue
	 *            the value to be set to the active sensors
	 * @throws NullPointerException
	 *             if {@link #setSensorMap(Map)} was not called first
	 * @throws IllegalArgumentException
	 *             if sensor ID was not found in the sensor map
	 */
	public void updateSensorMap(Map<Integer, boolean[]> states, int inactiveValue, int activeValue) {
		if (util == null)
			throw new NullPointerException("the sensorMap must be intialized first using setSensorMap.");

		// Entries are applied in map order. An unknown ID throws after the earlier entries have
		// already been written to their sensors.
		Map<Integer, SensFloorSensor> sensors = util.getSensorMap();

		for (Entry<Integer, boolean[]> e : states.entrySet()) {
			SensFloorSensor sensor = sensors.get(e.getKey());
			if (sensor == null)
				throw new IllegalArgumentException("Sensor id " + e.getKey() + " not found");

			boolean[] s = e.getValue();
			sensor.setActiveSensorPolygones(s);

			// Each state becomes one of two fixed values so the fill color follows the state; the
			// value array has the same length as the state array.
			int values[] = new int[s.length];
			for (int i = 0; i < s.length; i++)
				values[i] = s[i] ? activeValue : inactiveValue;

			sensor.setSensorValues(values);
		}

		repaint();
	}

	/**
	 * Updates the {@link SensFloorSensor#getActiveSensorPolygones() active polygones} from the data.
	 * 
	 * @param values
	 *            the data with the keys being the sensor group IDs
	 * @param threshold
	 *            the threshold where values above are considered active
	 * @throws NullPointerException
	 *             if {@link #setSensorMap(Map)} was not called first
	 * @throws IllegalArgumentException
	 *             if sensor ID was not found in the sensor map
	 */
	public void updateSensorMap(Map<Integer, int[]> values, int threshold) {
		if (util == null)
			throw new NullPointerException("the sensorMap must be intialized first using setSensorMap.");

		Map<Integer, SensFloorSensor> sensors = util.getSensorMap();

		for (Entry<Integer, int[]> e : values.entrySet()) {
			SensFloorSensor sensor = sensors.get(e.getKey());
			if (sensor == null)
				throw new IllegalArgumentException("Sensor id " + e.getKey() + " not found");

			int[] v = e.getValue();
			sensor.setSensorValues(v);

			// A value counts as active only when it is strictly above the threshold; a value equal
			// to it is inactive.
			boolean[] states = new boolean[v.length];
			for (int i = 0; i < v.length; i++)
				states[i] = v[i] > threshold;

			sensor.setActiveSensorPolygones(states);
		}

		repaint();
	}

	/**
	 * Updates the {@link SensFloorSensor#getActiveSensorPolygones() active polygones} from the data.
	 * 
	 * @param values
	 *            the data with the keys being the sensor group IDs
	 * @throws NullPointerException
	 *             if {@link #setSensorMap(Map)} was not called first
	 * @throws IllegalArgumentException
	 *             if sensor ID was not found in the sensor map
	 */
	public void updateSensorMap(Map<Integer, Pair<int[], boolean[]>> values) {
		if (util == null)
			throw new NullPointerException("the sensorMap must be intialized first using setSensorMap.");

		Map<Integer, SensFloorSensor> sensors = util.getSensorMap();

		for (Entry<Integer, Pair<int[], boolean[]>> e : values.entrySet()) {
			SensFloorSensor sensor = sensors.get(e.getKey());
			if (sensor == null)
				throw new IllegalArgumentException("Sensor id " + e.getKey() + " not found");

			// Values and states are stored as given; nothing checks that they agree or have equal
			// lengths.
			sensor.setSensorValues(e.getValue().getFirst());
			sensor.setActiveSensorPolygones(e.getValue().getSecond());
		}

		repaint();
	}

	/**
	 * Gets the dimension of the floor in developer coordinates.
	 */
	public Position getRepresentationDimension() {
		return dimension;
	}

	/**
	 * Sets the gradient image used to color the sensor values.
	 * 
	 * @param gradientFile
	 *            the image as a 1xN pixel image with N being the number of sensor values beginning with inactive.
	 */
	public void setGradientImage(BufferedImage gradientFile) {
		createColorCache(gradientFile);
	}

	/**
	 * Determines if the sensor ID should be drawn over each sensor.
	 * 
	 * @param drawSensorID
	 *            Determines if the sensor ID should be drawn over each sensor
	 */
	public void setDrawSensorID(boolean drawSensorID) {
		this.drawSensorID = drawSensorID;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);

		// Nothing is drawn until a sensor map is set.
		if (util == null)
			return;

		// All sensors are drawn into an off-screen ARGB image first, then copied onto the panel in
		// one call.
		BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

		Graphics g2 = img.getGraphics();

		Map<Integer, SensFloorSensor> sensors = util.getSensorMap();
		for (SensFloorSensor sensor : sensors.values())
			paintSensor(sensor, g2);

		g.drawImage(img, 0, 0, null);
	}

	/**
	 * Paints a sensor including the ID to the specified graphics
	 * 
	 * @param sensor
	 *            the sensor
	 * @param g
	 *            the graphics
	 */
	private void paintSensor(SensFloorSensor sensor, Graphics g) {
		// The value and active arrays are indexed by polygon position, so both must be at least as
		// long as the polygon array.
		Polygon[] sensorPolygones = sensor.getSensorPolygons();
		boolean[] activeSensors = sensor.getActiveSensorRaw();
		int[] sensorValues = sensor.getSensorValues();

		// calculate bounding box for drawing number
		int left = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;

		java.awt.Polygon[] awtPolygons = new java.awt.Polygon[sensorPolygones.length];
		for (int i = 0; i < sensorPolygones.length; i++) {
			java.awt.Polygon p = polygonToAWTPolygon(sensorPolygones[i]);
			awtPolygons[i] = p;

			for (int j = 0; j < p.xpoints.length; j++) {
				if (p.xpoints[j] < left)
					left = p.xpoints[j];
				if (p.ypoints[j] < top)
					top = p.ypoints[j];
				if (p.xpoints[j] > right)
					right = p.xpoints[j];
				if (p.ypoints[j] > bottom)
					bottom = p.ypoints[j];
			}
		}

		// Center of the box around all of this sensor's polygons. It is where the ID text's
		// baseline starts, not the center of the text.
		int centerx = (left + right) / 2;
		int centery = (top + bottom) / 2;

		// Fills go first so the outlines drawn afterwards are not painted over.
		for (int i = 0; i < sensorPolygones.length; i++) {
			g.setColor(colorCache[sensorValues[i]]);
			g.fillPolygon(awtPolygons[i]);
		}
		
		for (int i = 0; i < sensorPolygones.length; i++) {
			g.setColor(activeSensors[i] ? lineColorActive : lineColorInactive);
			g.drawPolygon(awtPolygons[i]);
		}

		if (drawSensorID) {
			g.setColor(Color.BLACK);
			Font f0 = g.getFont();
			Font f = f0.deriveFont(Font.BOLD, 12f);
			g.setFont(f);
			g.drawString(Integer.toString(sensor.getId()), centerx, centery);
			// Restore the previous font so later sensors and the caller keep it.
			g.setFont(f0);
		}
	}

	private void createColorCache(BufferedImage img) {
		if (img != null) {
			// One color per pixel of the first row, with alpha kept; the image width sets how many
			// sensor values are valid.
			colorCache = new Color[img.getWidth()];
			for (int i = 0; i < colorCache.length; i++)
				colorCache[i] = new Color(img.getRGB(i, 0), true);
		} else {
			Color color1 = new Color(255, 255, 255, 80); // White, for inactive - translucent
			Color color2 = new Color(255, 255, 0, 80); // Yellow, for active - translucent

			colorCache = new Color[256];
			for (int i = 0; i < 256; i++) {
				// Value i is faded with weight i/100. So 0 gives translucent white, 50 gives
				// (255,255,127,80), and every value from 100 to 255 gives translucent yellow.
				Color c = fade(color1, color2, ((double) i) / 100);
				colorCache[i] = c;
			}
		}
	}

	/**
	 * A method for fading between two colors.
	 * <ul>
	 * <li>Fading to 0 will return c1.</li>
	 * <li>Fading to 1 (or more) will return c2.</li>
	 * </ul>
	 * 
	 * @param c1
	 *            The color to fade from.
	 * @param c2
	 *            The color to fade to.
	 * @param alpha
	 *            The fader alpha.
	 * @return c1 and c2 alphafaded by amount.
	 */
	private static Color fade(Color c1, Color c2, double alpha) {
		// Only weights above 1 are clamped, so the result there is exactly c2.
		alpha = (alpha > 1) ? 1 : alpha;
		// Components are truncated, not rounded: 0.5*255 + 0.5*0 gives 127.
		int r = (int) ((1 - alpha) * c1.getRed() + alpha * c2.getRed());
		int g = (int) ((1 - alpha) * c1.getGreen() + alpha * c2.getGreen());
		int b = (int) ((1 - alpha) * c1.getBlue() + alpha * c2.getBlue());
		int a = (int) ((1 - alpha) * c1.getAlpha() + alpha * c2.getAlpha());
		Color finalColor = new Color(r, g, b, a);
		return finalColor;
	}

	/**
	 * Converts a polygon of developer points to an AWT polygon by scaling it up to the panel.
	 * 
	 * @param polygon
	 *            the polygon in developer coordinates
	 * @return the AWT polygon in panel coordinates
	 */
	private java.awt.Polygon polygonToAWTPolygon(Polygon polygon) {
		// Taking the smaller axis ratio keeps the floor's aspect ratio and fits it wholly in the
		// panel. Example: a 400x300 panel and dimension 8x4 give scale 50.
		double scale = Math.min(getWidth() / dimension.x, getHeight() / dimension.y);

		java.awt.Polygon awtPolygon = new java.awt.Polygon();
		for (Position position : polygon.getPoints()) {
			double xPos = (position.x - minimum.x) * scale;
			// Y is measured down from the maximum because panel y grows downwards. With the
			// example above, the point (minimum.x + 2, maximum.y - 1) lands at (100, 50).
			double yPos = (maximum.y - position.y) * scale;
			// Coordinates are truncated toward zero, not rounded.
			awtPolygon.addPoint((int) xPos, (int) yPos);
		}

		return awtPolygon;
	}

}
