/*
 * Passes one message between the Ubisense control and representation components as a GUIEvent. The
 * Message is final and fixed when the event is built. The payload fields are mutable and filled in
 * afterwards by the sender. Fields the sender does not set keep Java's defaults (null, 0, 0.0 or
 * false), so a receiver should read only the fields its message calls for.
 */
package de.milaro.devices.ubisense.gui;

import de.milaro.core.gui.interfaces.event.GUIEvent;

import java.awt.Color;

/**
 * The GUIEvent that UbisenseControlComponent and UbisenseRepresentationComponent send each other.
 * The message says which of the other fields are set.
 */
public class UbiGUIEvent implements GUIEvent {

	public enum Message {
		NewSighting, Reset, RemoveFromFilter, AddToFilter, SetTraceLength, RequestSightings,
		RequestTraceLength, ReceiveTraceLength, ChangeColor, SetAlphas, SetLineWidth
	}

	/**
	 * Set only by the constructor, so an event's kind never changes, while its payload fields can
	 * still be set afterwards.
	 */
	private final Message msg;

	private String id;

	private Color color;

	private int traceLength;

	private double startAlpha;

	private double endAlpha;

	private double lineWidth;

	private boolean showSelected;

	public UbiGUIEvent(Message msg) {
		this.msg = msg;
	}

	public Message getMsg() {
		return msg;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getTraceLength() {
		return traceLength;
	}

	public void setTraceLength(int traceLength) {
		this.traceLength = traceLength;
	}

	public double getStartAlpha() {
		return startAlpha;
	}

	public void setStartAlpha(double startAlpha) {
		this.startAlpha = startAlpha;
	}

	public double getEndAlpha() {
		return endAlpha;
	}

	public void setEndAlpha(double endAlpha) {
		this.endAlpha = endAlpha;
	}

	public double getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	public boolean isShowSelected() {
		return showSelected;
	}

	public void setShowSelected(boolean showSelected) {
		this.showSelected = showSelected;
	}

}
