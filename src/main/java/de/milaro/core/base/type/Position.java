/*
 * A mutable point whose public x, y and z decide both equality and hash code, compared bit by bit
 * through Double.compare and Double.hashCode.
 */
package de.milaro.core.base.type;

/**
 * A point in space; z is 0 for positions on a plane.
 */
public class Position {
	public double x, y, z;
	
	public Position() {
	}
	
	public Position(double x, double y) {
		this(x, y, 0);
	}
	
	public Position(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}
	
	public void setX(double x) {
		this.x = x;
	}
	
	public void setY(double y) {
		this.y = y;
	}
	
	public void setZ(double z) {
		this.z = z;
	}
	
	@Override
	public int hashCode() {
		// The weights 961 (31 * 31) and 31 mix the three coordinate hashes so that swapped
		// coordinates usually hash apart.
		return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Position)) {
			return false;
		}
		
		Position other = (Position)obj;
		
		// Double.compare counts NaN as equal to NaN and 0.0 as unequal to -0.0, which matches
		// Double.hashCode.
		return (Double.compare(x, other.x) == 0) && (Double.compare(y, other.y) == 0) && (Double.compare(z, other.z) == 0);
	}
	
	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
