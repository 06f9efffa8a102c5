/*
 * Draws one circle per pen holder, red when the pen is taken and green when it is inserted, with
 * the holder number inside. refresh reads the four states from the sensor under
 * tryEnsureAvailability and attaches a PenSensorEventListener, whose events then flip entries of
 * the same array and trigger a repaint. A ConnectionStatusEvent triggers refresh again. If the
 * device is unavailable, the array is set to null and paint draws nothing. close detaches the
 * listener from the last observed sensor.
 */
package de.milaro.devices.pensensor2.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.pensensor2.PenSensor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * This class provides a representation of the different pen holders of the
 * pen sensors. It is able to display the pens taken/not taken of each pen
 * holder.
 */
public class PenSensorRepresentationComponent extends
		AbstractRepresentationComponent<PenSensor> {
	private static final long serialVersionUID = -7754593754041322365L;

	/**
	 * Index i is true while pen i is taken; null means no state is known and nothing is drawn.
	 */
	protected boolean[] penTakenStatus;

	/**
	 * The sensor the listener is attached to, compared in refresh to avoid registering twice and
	 * used in close to detach.
	 */
	private transient PenSensor observedSensor;

	private transient PenSensorEventListener sensorListener;

	/**
	 * Creates a new PenSensor representation component.
	 */
	public PenSensorRepresentationComponent() {
		super(100, PenSensor.class, "PenSensor Representation");
	}

	@Override
	public Position getRepresentationDimension() {
		return new Position(0.4, 0.2);
	}

	/**
	 * Refreshes the display.
	 */
	private void refresh() {
		if (!this.getDevice().tryEnsureAvailability()) {
			// Clearing the array also makes the listener ignore events until the next successful
			// refresh.
			this.penTakenStatus = null;
			this.repaint();
			return;
		}
		try {
			PenSensor sensor = this.getDevice().getDevice();

			this.penTakenStatus = new boolean[4];
			for (int i = 0; i < 4; i++) {
				this.penTakenStatus[i] = sensor.isPenTaken(i);
			}
			// The listener updates the status array in place between refreshes. The observer is
			// registered only once per sensor.
			if (sensor != this.observedSensor) {
				this.sensorListener = new PenSensorEventListener();
				sensor.addObserver(this.sensorListener);
				this.observedSensor = sensor;
			}
		} finally {
			this.getDevice().releaseAvailability();
		}
	}

	@Override
	public void notify(
			Observable<? extends GUIEvent> sender,
			GUIEvent event,
			Filter filter) {
		if (!(event instanceof ConnectionStatusEvent)) {
			return;
		}

		this.refresh();
	}

	@Override
	public void initialize() {
		this.setOpaque(false);
		this.refresh();
	}

	private class PenSensorEventListener implements Observer<PenSensor.Event> {
		protected PenSensorEventListener() {
		}

		@Override
		public void notify(Observable<? extends PenSensor.Event> sender,
				PenSensor.Event event, Filter filter) {
			// Reads the field once, so the null check and the writes use the same array.
			boolean[] status = PenSensorRepresentationComponent.this.penTakenStatus;
			if (status == null) {
				return;
			}
			// Event types other than inserted and taken leave the array unchanged but still cause
			// a repaint.
			if (event.getEventType() == PenSensor.Event.Type.PENINSERTED) {
				status[event.getIndex()] = false;
			} else if (event.getEventType() == PenSensor.Event.Type.PENTAKEN) {
				status[event.getIndex()] = true;
			}
			PenSensorRepresentationComponent.this.repaint();
		}
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);

		if (this.penTakenStatus == null) {
			return;
		}

		// For a 400 by 150 component with four pens: vertical gap 50, horizontal gap 400/15 = 26,
		// circle bounds 50 high and (400 - 130)/4 = 67 wide, so the diameter is 50.
		int width = this.getWidth() / 1;
		int heigth = this.getHeight() / 1;
		int heighGap, widthGap;
		heighGap = heigth / 3;
		widthGap = width / (3 * (this.penTakenStatus.length + 1));
		int circleHeight = heigth - 2 * heighGap;
		int circleWidth = (width - widthGap * (this.penTakenStatus.length + 1))
				/ this.penTakenStatus.length;

		int cicleDiameter = Math.min(circleHeight, circleWidth);
		Graphics2D graphic = (Graphics2D) g;

		int fontHeight = (int) graphic.getFontMetrics()
				.getStringBounds(this.penTakenStatus.length + "", graphic)
				.getHeight();
		// Scales the font so the sample label's height is 80% of the diameter, e.g. size 12 with a
		// 15 pixel tall label and a 50 pixel circle gives 32. The sample is the pen count as text,
		// one digit for four pens.
		float newFontSize = (float) ((double) graphic.getFont().getSize()
				* cicleDiameter / fontHeight * 0.8);
		graphic.setFont(graphic.getFont().deriveFont(newFontSize));
		// shrink the font again if the label is too wide for the circle
		int fontWidth = graphic.getFontMetrics().stringWidth(
				this.penTakenStatus.length + "");
		if (fontWidth * 0.8 > cicleDiameter) {
			newFontSize = (float) ((double) graphic.getFont().getSize()
					* cicleDiameter / fontWidth * 0.8);
			graphic.setFont(graphic.getFont().deriveFont(newFontSize));
		}

		fontHeight = graphic.getFontMetrics().getAscent();
		fontWidth = graphic.getFontMetrics().stringWidth(
				this.penTakenStatus.length + "");
		// Places the baseline so the ascent is centred vertically inside the circle, and the text
		// is centred horizontally.
		int heightOffset = (cicleDiameter - fontHeight) / 2 + fontHeight;
		int widthOffset = (cicleDiameter - fontWidth) / 2;

		// Centres the row of circles: with the numbers above, (400 - 200 - 130)/2 = 35, so circle
		// i starts at 35 + (i+1)*26 + i*50.
		int xOffset = (this.getWidth() - this.penTakenStatus.length
				* cicleDiameter - (this.penTakenStatus.length + 1) * widthGap) / 2;

		for (int i = 0; i < this.penTakenStatus.length; i++) {
			// Pens are drawn in reverse order, so the leftmost circle shows the highest index.
			graphic.setColor(this.penTakenStatus[this.penTakenStatus.length - i
					- 1] ? Color.RED : Color.GREEN);
			graphic.fillOval(xOffset + (i + 1) * widthGap + i * cicleDiameter,
					heighGap,
					cicleDiameter,
					cicleDiameter);
			graphic.setColor(Color.BLACK);
			graphic.drawString(
					this.penTakenStatus.length - i - 1 + "",
					xOffset + (i + 1) * widthGap + i * cicleDiameter
							+ widthOffset,
					heighGap + heightOffset);
		}
	}

	@Override
	public void close() {
		// Only the most recently observed sensor is detached.
		if (this.observedSensor != null) {
			this.observedSensor.removeObserver(this.sensorListener);
			this.observedSensor = null;
		}
	}
}
