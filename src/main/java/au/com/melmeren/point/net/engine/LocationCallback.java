/*
 * A one-method callback taking an android Location, so it can be written as a lambda.
 */
package au.com.melmeren.point.net.engine;

import android.location.Location;

/**
 * Receives the fixes that PointService passes on.
 */
interface LocationCallback {
    void onLocationUpdate(Location location);
}
