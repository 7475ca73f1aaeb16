/*
 * Extends ModeListener, so one implementer gets both the mode changes and a callback for each
 * beacon in range.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.beacon.BeaconInfo;

/**
 * Told of PointEngine's mode choice and of the beacons in range.
 */
interface PointEngineListener extends ModeListener {
    void onBeaconInRange(BeaconInfo beacon);
}
