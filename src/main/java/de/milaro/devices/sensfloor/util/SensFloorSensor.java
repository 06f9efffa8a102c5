/*
 * Models one SensFloor module as a 0.5 by 0.5 square centred on its midpoint and rotated by its
 * angle, together with the latest state and value of each of its eight sensors. The constructor
 * converts the angle to radians and builds the rotated bounding square once, while
 * getSensorPolygons rebuilds the eight sensor wedges on every call; both pass their corners
 * through rotatePoint. Readings arrive through the two setters, which replace the arrays
 * wholesale. Equality and hashing rest on the hardware id alone.
 */
package de.milaro.devices.sensfloor.util;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.type.Polygon;
import de.milaro.core.base.type.Position;

import java.util.Arrays;

/**
 * Describes a sensor of the SensFloor (a module). Includes dimensions, position and sensor readings.
 */
@TypeName("sensfloor-sensor")
public class SensFloorSensor {

    /**
     * Hardware and runtime ids; only id takes part in equals, hashCode and toString.
     */
    private final int id, idr;

    private final Position midPoint;

    /**
     * angle keeps the degrees as given, for serialization; orientation holds the same value in
     * radians for rotatePoint, so 90 becomes about 1.5708.
     */
    private final double angle;
    private final double orientation;

    /**
     * Built once in the constructor; midPoint and orientation are final, so it stays consistent
     * with them.
     */
    private Polygon boundingPolygon;

    /**
     * One entry per sensor, indexed like getSensorPolygons; the setters swap in the caller's
     * arrays, so the length eight here is only the starting size.
     */
    private boolean[] activeSensors = new boolean[8];
    private int sensorValues[] = new int[8];

    /**
     * Constructor.
     * @param id            Unique hardware ID.
     * @param idr           Unique runtime ID.
     * @param midPoint      Middlepoint in coordinates of floor.
     * @param angle         Rotation angle in degrees.
     */
    @DeserializationConstructor
    public SensFloorSensor(@P("Id") int id, @P("IdR") int idr, @P("MidPoint") Position midPoint, @P("Angle") double angle) {
        Arrays.fill(activeSensors, false);
        Arrays.fill(sensorValues, 0);

        this.id = id;
        this.idr = idr;
        this.midPoint = midPoint;
        this.angle = angle;
        orientation = (angle * Math.PI) / 180.0;

        // Corners of the 0.5 by 0.5 square, taken in one direction around it and each rotated
        // about the midpoint; with angle 0 and midpoint (1, 1) they are (0.75, 0.75), (0.75,
        // 1.25), (1.25, 1.25) and (1.25, 0.75).
        boundingPolygon = new Polygon(
            rotatePoint(new Position(midPoint.x - 0.25, midPoint.y - 0.25)),
            rotatePoint(new Position(midPoint.x - 0.25, midPoint.y + 0.25)),
            rotatePoint(new Position(midPoint.x + 0.25, midPoint.y + 0.25)),
            rotatePoint(new Position(midPoint.x + 0.25, midPoint.y - 0.25)));
    }

    public int getId() {
        return id;
    }

    public int getIdR() {
        return idr;
    }

    public Position getMidPoint() {
        return midPoint;
    }

    public double getAngle() {
        return angle;
    }

    @NoProperty
    public Polygon getBoundingPolygon() {
        return boundingPolygon;
    }

    /**
     * Returns the stored array itself, so writes through it change this sensor's state;
     * getSensorValues shares its array the same way.
     */
    @NoProperty
    public boolean[] getActiveSensorRaw() {
        return activeSensors;
    }

    @NoProperty
    public int[] getSensorValues() {
        return sensorValues;
    }

    /**
     * Set active sensor polygones. Array index corresponds with sensor ID of getSensorPolygons.
     */
    public void setActiveSensorPolygones(boolean[] activeSensors) {
        // Keeps the given reference rather than a copy, so the caller's later writes to the array
        // show through; null is stored as is.
        this.activeSensors = activeSensors;
    }

    /**
     * Set sensor value readings.
     */
    public void setSensorValues(int[] sensorValues) {
        this.sensorValues = sensorValues;
    }

    /**
     * Return polygones for each SensFloor sensor (sensor "areas") of this module. Useful for drawing.
     */
    @NoProperty
    public Polygon[] getSensorPolygons() {
        // The sensor area spans 0.24 either side of the midpoint, just inside the 0.25 bounding
        // square, and each wedge starts 0.02 from the centre, leaving a small central area
        // uncovered.
        double xm = midPoint.x,  ym = midPoint.y;
        double left = xm - 0.24, right = xm + 0.24, top = ym + 0.24, bottom = ym - 0.24;

        Polygon sensorPolygones[] = new Polygon[8];
        for (int i = 0; i < sensorPolygones.length; i++) {
            Position[] points = new Position[0];
            // Before rotation, y grows towards top: sensor 0 is the wedge right of the vertical
            // axis up to the top-right diagonal, and the indexes go clockwise through the eight
            // half-quadrants, so 2 lies right of centre below the horizontal axis and 7 left of
            // the vertical axis above the centre.
            switch (i) {
                case 0:
                    points = new Position[]{
                            new Position(xm + 0.02, ym + 0.02),
                            new Position(xm, ym + 0.02),
                            new Position(xm, top),
                            new Position(right, top)
                    };
                    break;
                case 1:
                    points = new Position[]{
                            new Position(xm + 0.02, ym),
                            new Position(xm + 0.02, ym + 0.02),
                            new Position(right, top),
                            new Position(right, ym)
                    };
                    break;
                case 2:
                    points = new Position[]{
                            new Position(xm + 0.02, ym - 0.02),
                            new Position(xm + 0.02, ym),
                            new Position(right, ym),
                            new Position(right, bottom)
                    };
                    break;
                case 3:
                    points = new Position[]{
                            new Position(  xm,  ym - 0.02),
                            new Position(xm + 0.02, ym - 0.02),
                            new Position(right, bottom),
                            new Position(xm, bottom)
                    };
                    break;
                case 4:
                    points = new Position[]{
                            new Position(xm - 0.02, ym - 0.02),
                            new Position(xm, ym - 0.02),
                            new Position(xm, bottom),
                            new Position(left, bottom)
                    };
                    break;
                case 5:
                    points = new Position[]{
                            new Position(xm - 0.02, ym),
                            new Position(xm - 0.02, ym - 0.02),
                            new Position(left, bottom),
                            new Position(left, ym)
                    };
                    break;
                case 6:
                    points = new Position[]{
                            new Position(xm - 0.02, ym + 0.02),
                            new Position(xm - 0.02, ym),
                            new Position(left, ym),
                            new Position(left, top)
                    };
                    break;
                case 7:
                    points = new Position[]{
                            new Position(xm, ym + 0.02),
                            new Position(xm - 0.02, ym + 0.02),
                            new Position(left, top),
                            new Position(xm, top)
                    };
                    break;
            }
            Polygon sensorPolygon = new Polygon();
            // Each corner is rotated about the module midpoint, so the wedges turn together with
            // the bounding square.
            for (Position point: points) {
                sensorPolygon.addPoint(rotatePoint(point));
            }

            sensorPolygones[ i ] = sensorPolygon;
        }
        return sensorPolygones;
    }

    /**
     * Create a point by rotating a given point $p around this SensFloorSensor's midpoint.
     */
    private Position rotatePoint(Position p) {
        // Rotates the offset from the midpoint by minus orientation in the usual y-up sense, that
        // is clockwise: with angle 90 the point (mx + 0.25, my) maps to about (mx, my - 0.25).
        double alpha = orientation;
        double x = (p.x - midPoint.x) * Math.cos(alpha) + (p.y - midPoint.y) * Math.sin(alpha) + midPoint.x;
        double y = (p.y - midPoint.y) * Math.cos(alpha) - (p.x - midPoint.x) * Math.sin(alpha) + midPoint.y;

        return new Position(x, y);
    }

    @Override
    public String toString() {
        return getClass().getName() + '#' + getId() + " @" + getMidPoint();
    }

    @Override
    public boolean equals(Object obj) {
        // Two sensors with the same hardware id are equal even if idr, position or angle differ,
        // which matches hashCode returning id.
        if (this == obj) return true;
        if (!(obj instanceof SensFloorSensor)) return false;

        return ((SensFloorSensor) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
