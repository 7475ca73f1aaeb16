/*
 * Holds one rule download: the page geometry, the zones, the beacon sources, the sync rules as
 * string pairs, and settings such as the interval until the next download.
 */
package au.com.melmeren.data.api.rules;

import au.com.melmeren.application.model.data.zone.Zone;
import au.com.melmeren.model.geo.Geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The downloaded rules: the zones and beacons of the page (the area they were chosen for), the
 * sync rules and the download settings.
 */
public class RuleData {
    private Settings settings;
    private Geometry page;
    private List<Zone> zones = new ArrayList<>();
    /**
     * Neither BeaconDefinition nor BeaconSource overrides equals, so the set keeps every distinct
     * object, and its iteration order is unspecified.
     */
    private Set<BeaconDefinition> beacons = new HashSet<>();
    private Map<String, String> syncRules = new HashMap<>();

    public static class Settings {
        /**
         * Seconds until the next download.
         */
        private Double ruleDownloadInterval;

        /**
         * The value is boxed, so null means the data gave no interval.
         */
        public Double getRuleDownloadInterval() {
            return ruleDownloadInterval;
        }
    }

    public Settings getSettings() {
        return settings;
    }

    public Geometry getPage() {
        return page;
    }

    public List<Zone> getZones() {
        return zones;
    }

    public Set<BeaconDefinition> getBeacons() {
        return beacons;
    }

    public Map<String, String> getSyncRules() {
        return syncRules;
    }
}
