/*
 * The two kinds of location update that LocationUpdate.getType chooses between.
 */
package au.com.melmeren.point.net.engine.location;

/**
 * A usable fix, or one that bounced: too coarse to move the engine.
 */
public enum LocationUpdateType {
    Normal, HighAccuracyBounce
}
