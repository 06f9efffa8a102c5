/*
 * Keeps a polygon's corners in one mutable list, appended in call order by the varargs constructor
 * and by addPoint.
 */
package de.milaro.core.base.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A polygon given by its corner positions in order.
 */
public class Polygon {
	private final List<Position> points = new ArrayList<Position>();
	
	public Polygon() {
	}
	
	public Polygon(Position... points) {
		this.points.addAll(Arrays.asList(points));
	}
	
	public void addPoint(Position point) {
		points.add(point);
	}
	
	/**
	 * Returns the backing list itself, so a caller's edits change this polygon.
	 */
	public List<Position> getPoints() {
		return points;
	}
}
