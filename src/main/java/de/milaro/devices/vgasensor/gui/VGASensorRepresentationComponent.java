package de.milaro.devices.vgasensor.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.vgasensor.VGASensor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * {@link VGASensorRepresentationComponent} is the representation for
 * {@link VGASensor}
 */
public class VGASensorRepresentationComponent extends AbstractRepresentationComponent<VGASensor> {
	
	private static final long serialVersionUID = -7754593754041322365L;
	/**
	 * State of the connected VGASensor-Inputs
	 */
	protected boolean[] connectedStatus;
	
	/**
	 * Sensor the {@link VGASensorEventListener} is registered on
	 */
	private VGASensor observedSensor;
	
	private final VGASensorEventListener sensorListener = new VGASensorEventListener();
	
	/**
	 * {@link VGASensorEventListener} handles all
	 * changes concerning the state of the connected VGASensor-Inputs
	 * 
	 */
	private class VGASensorEventListener implements Observer<VGASensor.VGAEvent> {

		protected VGASensorEventListener() {
		}

		/**
		 * Uses the blocking ensureAvailability, unlike the try variant used elsewhere. The event's
		 * port must be a valid index into connectedStatus, and repaint runs after the release.
		 */
		public void notify(Observable<? extends VGASensor.VGAEvent> sender,
				VGASensor.VGAEvent event, Filter filter) {
			getDevice().ensureAvailability();
			connectedStatus[event.getPort()] = event.isConnected();
			getDevice().releaseAvailability();
			repaint();
		}

	}

	public VGASensorRepresentationComponent() {
		super(100L, VGASensor.class, "VGASensor Representation");
	}

	public Position getRepresentationDimension() {
		return new Position(0.4, 0.2);
	}
	
	/**
	 * On failure, connectedStatus is set to null so that paint draws only the base content. On
	 * success, the array comes from the sensor and an observer is registered once per sensor.
	 */
	private void refresh() {		
		if (!getDevice().tryEnsureAvailability()) {
			connectedStatus = null;
			repaint();
			return;
		}
		try {
			connectedStatus = new boolean[1];
			VGASensor sensor = getDevice().getDevice();
			connectedStatus = sensor.getInputState();
			if (sensor != observedSensor) {
				sensor.addObserver(sensorListener);
				observedSensor = sensor;
			}
		} finally {
			getDevice().releaseAvailability();
		}
	}

	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event,
			Filter filter) {
		if (!(event instanceof ConnectionStatusEvent)) {
			return;
		}
		refresh();
	}

	public void initialize() {
		setOpaque(false);
		refresh();
	}
	
	
	/**
	 * Draws one circle per input, green when connected and red otherwise, labelled from 1 upward.
	 * connectedStatus needs at least one entry, because a length of 0 divides by zero in
	 * circleWidth. Example: width 400, height 90, 4 inputs gives heighGap 30, widthGap 26,
	 * circleWidth 67, diameter 30 and xOffset 75.
	 */
	public void paint(Graphics g) {
		super.paint(g);		
		if (connectedStatus == null) {
			return;
		}
		int width = this.getWidth();
		int heigth = this.getHeight();
		int heighGap = heigth / 3;
		int widthGap = width / (3 * (connectedStatus.length + 1));
		// Calculate biggest possible circle diameter
		int circleHeight = heigth - 2 * heighGap;
		int circleWidth = (width - widthGap * (connectedStatus.length + 1))
				/ connectedStatus.length;
		int cicleDiameter = Math.min(circleHeight, circleWidth);
		Graphics2D graphic = (Graphics2D) g;
		// Calculate possible font size
		int fontHeight = (int) graphic.getFontMetrics().getStringBounds(
				connectedStatus.length + "",graphic).getHeight();
		// The font is scaled so that the height of the largest label, the input count, is 80% of
		// the diameter.
		float newFontSize = (float) ((double) graphic.getFont().getSize()
				* (double) (cicleDiameter) / (double) fontHeight * 0.8);
		graphic.setFont(graphic.getFont().deriveFont(newFontSize));
		// If font is too big for the circle, we try to make it smaller
		int fontWidth = graphic.getFontMetrics().stringWidth(
				connectedStatus.length + "");
		// If that label is still too wide, the font is rescaled by width instead.
		if (fontWidth * 0.8 > cicleDiameter) {
			newFontSize = (float) ((double) graphic.getFont().getSize()
					* (double) cicleDiameter / (double) fontWidth * 0.8);
			graphic.setFont(graphic.getFont().deriveFont(newFontSize));
		}
		// Measure the text with the final font
		fontHeight = graphic.getFontMetrics().getAscent();
		fontWidth = graphic.getFontMetrics().stringWidth(
				connectedStatus.length + "");
		// Now we can calculate the offset for the font
		int heightOffset = (cicleDiameter - fontHeight) / 2 + fontHeight;
		int widthOffset = (cicleDiameter - fontWidth) / 2;
		// Centres the whole row of circles and gaps horizontally.
		int xOffset = (getWidth() - connectedStatus.length * cicleDiameter - (connectedStatus.length + 1) * widthGap) / 2;
		for (int i = 0; i < connectedStatus.length; i++) {
			graphic.setColor((connectedStatus[i]) ? Color.GREEN : Color.RED);
			graphic.fillOval(xOffset + (i + 1) * widthGap + i
					* cicleDiameter, heighGap, cicleDiameter, cicleDiameter);
			graphic.setColor(Color.BLACK);
			graphic.drawString(i+1 + "", xOffset + (i + 1) * widthGap
					+ i * cicleDiameter + widthOffset, heighGap
					+ heightOffset);
		}		
	}
	
	public void close() {
		if (observedSensor != null)
			observedSensor.removeObserver(sensorListener);
	}

}
