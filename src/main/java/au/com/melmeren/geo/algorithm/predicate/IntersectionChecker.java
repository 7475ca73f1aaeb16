/*
 * Two circles overlap when the distance between their centres is at most the sum of their radii,
 * so touching counts: radii of 100 and 50 with centres 150 m apart give true.
 */
package au.com.melmeren.geo.algorithm.predicate;

import au.com.melmeren.model.geo.Circle;

/**
 * Whether two shapes share a point.
 */
public class IntersectionChecker {

    public boolean intersects(Circle a, Circle b) {
        return a.getCenter().distanceTo(b.getCenter()) <= a.getRadius() + b.getRadius();
    }
}
