/*
 * Holds one zone's descriptive fields together with its fences and beacons, the type
 * ServiceManager.getZonesAndFences hands to applications. Zones compare equal by zone id with case
 * ignored, and fences and beacons are deduplicated by their ids when added.
 */
package au.com.melmeren.point.net.engine;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ZoneInfo {
    private String zoneId;
    private String zoneName;
    private String description;
    private Set<FenceInfo> fences;
    private Set<BeaconInfo> beacons;
    private boolean enabled = true;
    private boolean checkout = false;

    public ZoneInfo() {}

    public ZoneInfo(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * A linear scan that matches on id rather than on the set's own equality, so two objects with
     * the same id count as duplicates; callers create the set before calling it.
     */
    private boolean containsBeacon(BeaconInfo beacon) {
        for (BeaconInfo item : this.beacons) {
            if (item.getId().equals(beacon.getId())) {
                return true;
            }
        }
        return false;
    }

    private boolean containsFence(FenceInfo fence) {
        for (FenceInfo item : this.fences) {
            if (item.getId().equals(fence.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the set on first use and skips a beacon whose id is already present; addFence does
     * the same for fences.
     */
    protected void addBeacon(BeaconInfo beaconInfo) {
        if (this.beacons == null) this.beacons = new HashSet<>();
        if (!this.containsBeacon(beaconInfo)) beacons.add(beaconInfo);
    }

    protected void addFence(FenceInfo fenceInfo) {
        if (this.fences == null) this.fences = new HashSet<>();
        if (!this.containsFence(fenceInfo)) fences.add(fenceInfo);
    }

    protected void disableZone() {
        this.enabled = false;
    }

    protected void enableZone() {
        this.enabled = true;
    }

    /**
     * Equality is by zone id with case ignored, so ids "A1" and "a1" name the same zone.
     */
    @Override
    public boolean equals(Object obj) {
        return zoneId.equalsIgnoreCase(((ZoneInfo) obj).zoneId);
    }

    @Override
    public int hashCode() {
        // Lowercasing with Locale.ROOT keeps the hash consistent with the case-insensitive equals
        // whatever the device locale.
        return zoneId.toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * Never returns null: a missing set is replaced by an empty one, and later adds go into that
     * same set.
     */
    public Set<BeaconInfo> getBeacons() {
        if (this.beacons == null) this.beacons = new HashSet<>();
        return beacons;
    }

    public String getDescription() {
        return description;
    }

    public Set<FenceInfo> getFences() {
        if (this.fences == null) this.fences = new HashSet<>();
        return fences;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public boolean isCheckOut() {
        return checkout;
    }

    protected boolean isZoneEnabled() {
        return enabled;
    }

    protected void setBeacons(Set<BeaconInfo> beacons) {
        this.beacons = beacons;
    }

    protected void setCheckOut(boolean isCheckedOut) {
        this.checkout = isCheckedOut;
    }

    protected void setDescription(String description) {
        this.description = description;
    }

    protected void setFences(Set<FenceInfo> fences) {
        this.fences = fences;
    }

    protected void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    protected void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }
}
