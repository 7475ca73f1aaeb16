/*
 * Wraps an Android Location, classifies it by its accuracy and reads its source from the
 * location's provider.
 */
package au.com.melmeren.point.net.engine.location;

import android.location.Location;

/**
 * A fix that PointService received, with its kind and source (the provider).
 */
public class LocationUpdate {
    /**
     * A fix less accurate than this, in metres, bounced.
     */
    static final float BOUNCE_ACCURACY = 500;

    private final Location location;

    public LocationUpdate(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public LocationUpdateType getType() {
        // A fix without accuracy counts as Normal, as does one of exactly 500 m; 650 m gives
        // HighAccuracyBounce.
        return location.hasAccuracy() && location.getAccuracy() > BOUNCE_ACCURACY
                ? LocationUpdateType.HighAccuracyBounce : LocationUpdateType.Normal;
    }

    public String getSource() {
        return location.getProvider();
    }
}
