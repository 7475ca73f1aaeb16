/*
 * Callbacks for beacon sightings. The BLE service sends onBeaconsFound one new entry at a time and
 * onBeaconsUpdated the full in-sight set on every sweep, both with the last known fix or null;
 * onBeaconAdded names an added beacon.
 */
package au.com.melmeren.point.beacon;

import android.location.Location;

import au.com.melmeren.application.model.beacon.BeaconEntry;
import au.com.melmeren.application.model.beacon.BeaconModel;

import java.util.Collection;

/**
 * Told of beacon sightings: newly found ones, added beacons, and the set in sight.
 */
public interface BeaconListener {
    void onBeaconsFound(Collection<BeaconEntry> beaconEntries, Location location);

    void onBeaconAdded(BeaconModel beaconModel);

    void onBeaconsUpdated(Collection<BeaconEntry> beaconEntries, Location location);
}
