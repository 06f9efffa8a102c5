package de.milaro.devices.ubisense.gui;

import de.milaro.core.base.type.Position;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

/**
 * Represents the UbiPanel which displays the tags.
 * 
 */
public class UbisenseVisualisationPanel extends JPanel {
	
	/**
	 * Scales the error radius into pixels for the head. For example, error 0.3 gives a head 12
	 * pixels across.
	 */
	private static final double posSize = 20;
	private static final int stdTraceLength = 15;
	
	// TODO currently unused; could be used for the GUI if needed.
	private static final HashMap<String,Color> colorTranslationMap = new HashMap<String, Color>();
	static
	{
		colorTranslationMap.put("red",Color.red);
		colorTranslationMap.put("blue",Color.blue);
		colorTranslationMap.put("green",Color.green);
		colorTranslationMap.put("yellow",Color.yellow);
		colorTranslationMap.put("cyan",Color.cyan);
		colorTranslationMap.put("magenta",Color.magenta);
		colorTranslationMap.put("orange",Color.orange);
		colorTranslationMap.put("dark gray",Color.darkGray);
		colorTranslationMap.put("light gray",Color.lightGray);
		colorTranslationMap.put("black",Color.black);
	}
	
	private int traceLength = stdTraceLength;
	
	private HashMap<String, UbiTag> tags = new HashMap<String, UbiTag>();
	private boolean showDefault;
	private Map<String, Color> colorMap = new HashMap<String, Color>();

	private int width; // dimension of the current UbiPanel
	private int height; // dimension of the current UbiPanel
	private double smartlabWidth = 1; // physically given width
	private double smartlabHeight = 1; // physically given height
	
	private double tagTraceStartAlpha = 1.0;
	private double tagTraceEndAlpha = 0.0;
	private double tagTraceLineWidth = 2.0;
	
	/**
	 * Represents the panel on which tags and traces will be drawn.
	 */
	public UbisenseVisualisationPanel(boolean showDefault) {
		super();
		this.showDefault = showDefault;
		setOpaque(false);
		
		width = 400;
		height = 400;
		
		setPreferredSize(new Dimension(width, height));
	}
	
	/**
	 * Sets the dimension of the represented room.
	 * 
	 * @param roomDimension The dimension of the room.
	 */
	public void setRoomDimension(Position roomDimension) {
		this.smartlabWidth = roomDimension.getX();
		this.smartlabHeight = roomDimension.getY();
	}
	
	/**
	 * Returns the colorMap of this panel.
	 * 
	 * @return The colorMap of this panel.
	 */
	public Map<String, Color> getColorMap() {
		return colorMap;
	}

	/**
	 * Sets the colorMap for this panel.
	 * 
	 * @param colorMap The new colorMap.
	 */
	public void setColorMap(Map<String, Color> colorMap) {
		this.colorMap = colorMap;
		repaint();
	}

	/**
	 * Returns the trace length.
	 * 
	 * @return The trace length.
	 */
	public int getTraceLength() {
		return traceLength;
	}

	/**
	 * Sets the trace length.
	 * 
	 * @param traceLength The trace length.
	 */
	public void setTraceLength(int traceLength) {
		this.traceLength = traceLength;
		repaint();
	}
	
	/**
	 * Returns the start alpha value for the tag trace.
	 * 
	 * @return The start alpha value for the tag trace.
	 */
	public double getTagTraceStartAlpha() {
		return tagTraceStartAlpha;
	}
	
	/**
	 * Sets the start alpha value for colored trace lines.
	 * 
	 * @param tagTraceStartAlpha The alpha value for colored trace lines.
	 */
	public void setTagTraceStartAlpha(double tagTraceStartAlpha) {
		this.tagTraceStartAlpha = tagTraceStartAlpha;
		repaint();
	}

	/**
	 * Returns the end alpha value for colored trace lines.
	 * 
	 * @return The end alpha value for colored trace lines.
	 */
	public double getTagTraceEndAlpha() {
		return tagTraceEndAlpha;
	}

	/**
	 * Sets the end alpha value for colored trace lines.
	 * 
	 * @param tagTraceEndAlpha The alpha value for colored trace lines.
	 */
	public void setTagTraceEndAlpha(double tagTraceEndAlpha) {
		this.tagTraceEndAlpha = tagTraceEndAlpha;
		repaint();
	}

	/**
	 * Returns the trace line width.
	 * 
	 * @return The trace line width.
	 */
	public double getTagTraceLineWidth() {
		return tagTraceLineWidth;
	}

	/**
	 * Sets the trace line width.
	 * 
	 * @param tagTraceLineWidth The trace line width.
	 */
	public void setTagTraceLineWidth(double tagTraceLineWidth) {
		this.tagTraceLineWidth = tagTraceLineWidth;
		repaint();
	}
	
	/**
	 * Adds an id to the set of displayed tags.
	 * 
	 * @param id The tag id.
	 */
	public void addToFilter(String id) {
		synchronized (tags)
		{
			UbiTag tag = tags.get(id);
			if (tag != null)
				tag.show = true;
		}
		
		repaint();
	}

	/**
	 * Removes an id from the set of displayed tags.
	 * 
	 * @param id The tag id.
	 */
	public void removeFromFilter(String id) {
		synchronized (tags)
		{
			UbiTag tag = tags.get(id);
			if (tag != null) tag.show = false;
		}
		
		repaint();
	}
	
	/**
	 * Returns the set of sighted tag ids.
	 * 
	 * @return The set of sighted tag ids.
	 */
	public Set<String> getSightings() {
		// Returns a copy, so callers can iterate while tags keeps changing.
		synchronized (tags) {
			return new HashSet<String>(tags.keySet());
		}
	}

	/**
	 * The tag with the identifier <code>id</code> is displayed at position <code>(x, y)</code> by next round.
	 * 
	 * @param id A String identifier for a tag
	 * @param x The x-position of the tag
	 * @param y The y-position of the tag
	 * @param error The error radius of the tag
	 * @return Returns true, if the tag with id <code>id</code> has not been sighted before
	 */
	public boolean nextPoint(String id, double x, double y, double error) {
		// Room coordinates become panel pixels. For example, with a 400 pixel panel and room width
		// 8, x = 2 becomes 100. Stored points stay in pixels and are rescaled in paint when the
		// panel size changes.
		
		boolean result;
		// The tags map and the UbiTag fields are shared with paint, so every access holds this
		// monitor.
		synchronized (tags)
		{
			x *= width/smartlabWidth; // scale to panel width
			y *= height/smartlabHeight;// scale to panel height
			UbiTag tag = tags.get(id);
			result = (tag == null);
			// A first sighting records only a position, so no trace line is drawn until the second
			// point.
			if (tag == null) 
			{
				UbiTag newTag = new UbiTag(id, x, y, error);
				// A tag is shown from the start if it has a configured color; otherwise the
				// panel's showDefault applies.
				if (colorMap.containsKey(id))
					newTag.show = true;
				tags.put(id, newTag);
			}
			else
			{
				tag.error = error;
				ArrayDeque<Line2D> ls = tag.trace;
				Point2D pos = tag.position;
				
				// remove extra elements from the queue
				if (ls.size() > traceLength)
					ls.removeFirst();
				ls.add(new Line2D.Double(pos.getX(), pos.getY(), x, y));
				
				pos.setLocation(x,y);
			}
		}
		
		repaint();
		return result;
	}
	
	/**
	 * Resets the panel.
	 */
	public void reset() {
		synchronized (tags) {
			tags.clear();
		}
		
		// Only the tags and the trace length are reset. Colors, alphas and line width are kept.
		traceLength = stdTraceLength;
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		
		Graphics2D g2d = (Graphics2D) g;
		// This stroke applies to the trace lines and to the head outline alike.
		g2d.setStroke(new BasicStroke((float) tagTraceLineWidth));

		synchronized (tags) {
			
			// if size of panel has changed, scale trace lines!
			if (getWidth() != width || getHeight() != height)
			{
				double fx = (double) getWidth() / (double) width;
				double fy = (double) getHeight() / (double) height;
				
				for (UbiTag tag: tags.values())
					tag.scale(fx, fy);
				
				width = getWidth();
				height = getHeight();
			}
			
			// flip the y-axis so that the origin lies in the bottom left corner
			g2d.translate(0,getHeight());
			g2d.scale(1,-1);
			
			for (UbiTag tag: tags.values()) 
				tag.paint(g2d);
		}
	}

	/** UbiTag represents the trace of a tag in all its internal aspects.
	 * 
	 *
	 */
	private class UbiTag {
		public ArrayDeque<Line2D> trace = new ArrayDeque<Line2D>();
		public Point2D position;
		public double error;
		public boolean show = showDefault;
		private String tagID;
		
		public UbiTag(String tagID, double x, double y, double error) {
			position = new Point2D.Double(x, y);
			this.error = error;
			this.tagID = tagID;
		}

		/**
		 * Scales the tag by the given arguments. Afterwards, the entire trace
		 * and the position is scaled by the given factors.
		 * 
		 * @param fx The factor multiplied onto the x-coordinate.
		 * @param fy The factor multiplied onto the y-coordinate.
		 */
		public void scale(double fx, double fy) {
			for (Line2D l: trace)
				l.setLine(fx * l.getX1(), fy * l.getY1(),
						fx * l.getX2(), fy * l.getY2());
			
			// The head is scaled with its trace so it stays at the trace's end.
			position.setLocation(fx * position.getX(), fy * position.getY());
		}
		
		public void paint(Graphics2D g2d) {
			if (!show)
				return;
			
			AlphaComposite posTransparency = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
			
			// This trims fully even after the trace length has been lowered. A trace length of 0
			// draws no trace.
			while (traceLength < trace.size()) {
				trace.removeFirst(); // remove extreme elements from queue
			}
			
			Color color = colorMap.get(tagID);
			if (color == null)
				color = Color.LIGHT_GRAY;
			
			g2d.setColor(color); // set trace color
			
			// draw track
			Composite orig = g2d.getComposite();
			
			int j = 0;
			for (Line2D l : trace) {
				j++;

				// alpha value according to position in trace
				double fac = (double) j / trace.size();
				// j runs from 1 to n, so the newest line gets the start alpha and the oldest gets
				// nearly the end alpha. For example, with n = 4, start 1.0 and end 0.0, the alphas
				// are 0.25, 0.5, 0.75 and 1.0. AlphaComposite rejects alphas outside 0 to 1.
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (fac  * tagTraceStartAlpha + (1 - fac) * tagTraceEndAlpha)));
				g2d.draw(l);
			}
			
			// reset alpha
			g2d.setComposite(orig);
			
			/*
			 *  draw head -----------------------------------------------------------------
			 */
			orig = g2d.getComposite();
			g2d.setComposite(posTransparency); // transparency for the head
			Ellipse2D e1 = new Ellipse2D.Double();
			
			// The frame corner lies error * posSize from the center, so the radius is in fixed
			// pixels and is not scaled with the panel.
			e1.setFrameFromCenter(position.getX(), position.getY(),
					position.getX() + error * posSize,
					position.getY() + error * posSize);
			// draw tag
			g2d.setColor(color);
			g2d.fill(e1);
			g2d.setColor(Color.black);
			g2d.draw(e1);
			g2d.setComposite(orig);
		}
	}
}
