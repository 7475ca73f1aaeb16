/*
 * Callbacks an app implements to learn of check-ins to and check-outs from fences and beacons.
 * Each call names the zone and passes its custom data; check-ins add the location and an
 * isCheckOut flag, and check-outs add the dwell time in minutes.
 */
package au.com.melmeren.point;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.point.net.engine.BeaconInfo;
import au.com.melmeren.point.net.engine.FenceInfo;
import au.com.melmeren.point.net.engine.LocationInfo;
import au.com.melmeren.point.net.engine.ZoneInfo;

import java.util.Map;

/**
 * Told of check-ins into and check-outs from fences and beacons.
 */
public interface ApplicationNotificationListener {
    void onCheckIntoFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, LocationInfo locationInfo, Map<String, String> customData, boolean isCheckOut);

    void onCheckedOutFromFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, int dwellTimeMinutes, Map<String, String> customData);

    /**
     * Unlike a fence check-in, this call also carries the sighting's Proximity band.
     */
    void onCheckIntoBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, LocationInfo locationInfo, Proximity proximity, Map<String, String> customData, boolean isCheckOut);

    void onCheckedOutFromBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, int dwellTimeMinutes, Map<String, String> customData);
}
