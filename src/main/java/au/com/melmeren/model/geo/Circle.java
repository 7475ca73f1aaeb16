/*
 * A circle measured in metres around a latitude/longitude centre; contains uses great-circle
 * distance and counts the boundary as inside.
 */
package au.com.melmeren.model.geo;

/**
 * A circle of a radius in metres around a centre.
 */
public class Circle extends Geometry {
    private Point center;
    private double radius;

    public Circle(double latitude, double longitude, double radius) {
        this.center = new Point(latitude, longitude);
        this.radius = radius;
    }

    public Point getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public boolean contains(Point point) {
        // For example, with radius 100 a point exactly 100 m away is contained.
        return center.distanceTo(point) <= radius;
    }
}
