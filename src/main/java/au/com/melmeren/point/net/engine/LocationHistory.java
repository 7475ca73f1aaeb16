/*
 * Keeps only one value, the speed of the latest fix that reported one; as an eager singleton it
 * needs no context.
 */
package au.com.melmeren.point.net.engine;

import android.location.Location;

/**
 * The recent fixes; keeps the last known speed.
 */
final class LocationHistory {
    private static final LocationHistory instance = new LocationHistory();
    /**
     * volatile, so a speed recorded on one thread is seen by readers on another.
     */
    private volatile SpeedInfo lastSpeed;

    static LocationHistory getInstance() {
        return instance;
    }

    void record(Location location) {
        if (location.hasSpeed()) {
            lastSpeed = new SpeedInfo(location.getSpeed());
        }
    }

    /**
     * The speed of the last fix that had one, or null.
     */
    SpeedInfo getLastSpeed() {
        return lastSpeed;
    }
}
