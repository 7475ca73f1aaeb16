/*
 * Read-only attribute giving the zone id that a source's beacons follow; zoneId is null until
 * filled.
 */
package au.com.melmeren.application.model.attribute;

import au.com.melmeren.domain.model.attribute.BeaconAttribute;

/**
 * Names the zone whose rules a beacon source's beacons belong to.
 */
public class RuleSet implements BeaconAttribute {
    private String zoneId;

    public String getZoneId() {
        return zoneId;
    }
}
