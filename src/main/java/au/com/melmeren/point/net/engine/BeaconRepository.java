/*
 * A process-wide store of the downloaded beacons, converted from beacon definitions by
 * ZoneManager.beaconsOf, that answers distance queries against a location's point.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.application.model.beacon.BeaconInfo;
import au.com.melmeren.data.api.rules.BeaconDefinition;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.point.net.engine.location.LocationRecord;

import java.util.HashSet;
import java.util.Set;

/**
 * The downloaded beacons, and how far they are from a location.
 */
final class BeaconRepository {
    /**
     * Beacons nearer than this, in metres, are in range.
     */
    static final double NEARBY_METERS = 1000;

    private static BeaconRepository instance;
    /**
     * The field is volatile and replaced whole rather than edited, so a reader on another thread
     * sees either the previous set or the new one.
     */
    private volatile Set<BeaconInfo> beacons = new HashSet<>();
    private volatile boolean updating;

    static BeaconRepository getInstance(Context context) {
        if (instance == null) {
            instance = new BeaconRepository();
        }
        return instance;
    }

    void setUpdating(boolean updating) {
        this.updating = updating;
    }

    void setBeacons(Set<BeaconDefinition> definitions) {
        beacons = ZoneManager.beaconsOf(null, definitions);
    }

    boolean hasBeacons() {
        return !beacons.isEmpty();
    }

    /**
     * Metres to the nearest beacon, -1 when there is none.
     */
    double getDistanceToNearest(LocationRecord location) {
        // -1 marks that no distance has been found yet; the first beacon's distance replaces it,
        // then each smaller one does, so beacons 300 m and 120 m away give 120.
        double nearest = -1;
        if (location == null) return nearest;
        for (BeaconInfo beacon : beacons) {
            double d = distance(beacon, location.getPoint());
            if (nearest == -1 || d < nearest) nearest = d;
        }
        return nearest;
    }

    HashSet<BeaconInfo> getBeaconsNear(LocationRecord location) {
        HashSet<BeaconInfo> near = new HashSet<>();
        if (location == null) return near;
        for (BeaconInfo beacon : beacons) {
            // The test is inclusive, so a beacon exactly NEARBY_METERS away counts as near. Each
            // call returns a new set, which is empty for a null location.
            if (distance(beacon, location.getPoint()) <= NEARBY_METERS) near.add(beacon);
        }
        return near;
    }

    private static double distance(BeaconInfo beacon, Point point) {
        return beacon.getLocation().getPoint().distanceTo(point);
    }
}
