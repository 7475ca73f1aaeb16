/*
 * Single-method listener; GeofenceChecker implements it to test each fix against the fences.
 */
package au.com.melmeren.point.net.engine;

import android.location.Location;

/**
 * Told of each location fix that the point service receives.
 */
interface LocationChangeListener {
    void onLocationChanged(Location location);
}
