/*
 * Turns location fixes and beacon sightings into check-in and check-out callbacks on the app's
 * notification listeners, using the zones and spatial objects that ZoneManager holds. One instance
 * per process owns checkedIn, the only state shared between the location path (onLocationChanged)
 * and the two beacon paths (onBeaconsFound adds keys, onBeaconsUpdated removes them); a key's
 * presence is what stops a second check-in. Every check-in goes through checkedInto, which starts
 * the zone's disable timer and launches one NotificationTask per action of every rule.
 * requiresHighAccuracy reads the same fences to answer the power question without touching that
 * state.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import au.com.melmeren.application.model.beacon.BeaconEntry;
import au.com.melmeren.application.model.beacon.BeaconModel;
import au.com.melmeren.application.model.data.zone.Fence;
import au.com.melmeren.application.model.data.zone.Zone;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.beacon.BeaconListener;
import au.com.melmeren.point.net.engine.location.LocationRecord;
import au.com.melmeren.rules.model.action.Action;
import au.com.melmeren.rules.model.condition.Rule;
import au.com.melmeren.rules.model.zone.Trigger;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks each fix against the fences, and each beacon sighting against the beacons, of the zones
 * that are enabled and whose triggers hold now: a check-in once on entering, a check-out with the
 * minutes inside on leaving a checkout zone (disabled since or not); the zone's actions run
 * through NotificationTask.
 */
final class GeofenceChecker implements LocationChangeListener, BeaconListener, MessageHandler {
    /**
     * Made on the first getInstance call; the context passed to later calls is ignored.
     */
    private static GeofenceChecker instance;
    private final Context context;
    /**
     * zone id + "/" + fence or beacon id, to the fix time (fences) or elapsed time (beacons) of
     * the check-in.
     */
    private final Map<String, Long> checkedIn = new ConcurrentHashMap<>();

    /**
     * Keeping the application context means this long-lived singleton never holds on to the
     * calling component.
     */
    private GeofenceChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    static GeofenceChecker getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceChecker(context);
        }
        return instance;
    }

    /**
     * True within the near distance of the edge of an enabled zone's fence, or inside it.
     */
    boolean requiresHighAccuracy(LocationRecord location) {
        // Read on every call, so a change to the distance settings applies from the next fix.
        double near = ControlEngine.getInstance(context).getDistanceSettings().getNearDistance();
        ZoneManager zones = ZoneManager.getInstance(context);
        for (ZoneRules rules : zones.getZoneRules()) {
            // Only enablement is checked here, not the trigger conditions that isActive also
            // tests.
            if (!zones.isZoneEnabled(rules.getZone().getId(), location.getTime())) continue;
            for (Fence fence : fencesOf(rules)) {
                // d is the distance past the fence edge. With radius 100 and near 50, a fix 140
                // from the centre gives d = 40, so true; a fix 160 away gives 60 and is not near.
                // Inside the fence d is negative, so it always counts.
                double d = fence.getGeometry().getCenter().distanceTo(location.getPoint()) - fence.getGeometry().getRadius();
                if (d <= near) return true;
            }
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Containment is tested against the record's point, while the raw Location's time is what
        // gets stored and compared.
        LocationRecord record = new LocationRecord(location);
        ZoneManager zones = ZoneManager.getInstance(context);
        for (ZoneRules rules : zones.getZoneRules()) {
            Zone zone = rules.getZone();
            // Computed once per zone; it gates only check-in, so a fence exit is still noticed
            // after the zone is disabled or its triggers stop holding.
            boolean active = isActive(rules, location.getTime());
            for (Fence fence : fencesOf(rules)) {
                // Keyed per fence, so two fences of one zone check in separately, and the zone's
                // actions can run once for each of them.
                String key = zone.getId() + "/" + fence.getID();
                boolean inside = fence.getGeometry().contains(record.getPoint());
                Long since = checkedIn.get(key);
                // since == null keeps a device that stays inside from checking in again on every
                // fix.
                if (inside && active && since == null) {
                    // The fix time stored here is subtracted on exit to give the minutes spent
                    // inside.
                    checkedIn.put(key, location.getTime());
                    // findFence returns null when the zone info lists no fence with this id, and
                    // the listeners then receive null.
                    FenceInfo fenceInfo = findFence(zones.getZoneInfo(zone.getId()), fence.getID());
                    for (ApplicationNotificationListener listener : listeners()) {
                        listener.onCheckIntoFence(fenceInfo, zones.getZoneInfo(zone.getId()), new LocationInfo(record),
                                zone.getCustomData(), zone.isCheckout());
                    }
                    // Runs after the listeners, so the zone's actions start only once the app has
                    // been told of the check-in.
                    checkedInto(rules, location.getTime());
                } else if (!inside && since != null) {
                    checkedIn.remove(key);
                    if (zone.isCheckout()) {
                        // Whole minutes, truncated: a check-in at 0 and an exit fix at 299000 ms
                        // give 299000 / 60000 = 4.
                        int minutes = (int) ((location.getTime() - since) / 60000);
                        FenceInfo fenceInfo = findFence(zones.getZoneInfo(zone.getId()), fence.getID());
                        for (ApplicationNotificationListener listener : listeners()) {
                            listener.onCheckedOutFromFence(fenceInfo, zones.getZoneInfo(zone.getId()), minutes, zone.getCustomData());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBeaconsFound(Collection<BeaconEntry> entries, Location location) {
        ZoneManager zones = ZoneManager.getInstance(context);
        // Beacons form the outer loop, so a beacon listed by several zones checks into each of
        // them.
        for (BeaconEntry entry : entries) {
            for (ZoneRules rules : zones.getZoneRules()) {
                Zone zone = rules.getZone();
                String key = zone.getId() + "/" + entry.getBeacon().getID();
                // A sighting checks in only when the zone lists this beacon, it is not checked in
                // yet, and the zone is active at the current wall-clock time rather than at the
                // location's time.
                if (!holdsBeacon(rules, entry.getBeacon()) || checkedIn.containsKey(key)
                        || !isActive(rules, System.currentTimeMillis())) continue;
                // Beacon check-ins store elapsed realtime rather than wall time, so the minutes in
                // onBeaconsUpdated use the same clock and are not moved by changes to the device
                // clock.
                checkedIn.put(key, SystemClock.elapsedRealtime());
                ZoneInfo zoneInfo = zones.getZoneInfo(zone.getId());
                BeaconInfo beaconInfo = BeaconInfoMapper.toBeaconInfo(entry.getBeacon());
                for (ApplicationNotificationListener listener : listeners()) {
                    listener.onCheckIntoBeacon(beaconInfo, zoneInfo, new LocationInfo(new LocationRecord(location)),
                            entry.getProximity(), zone.getCustomData(), zone.isCheckout());
                }
                // The disable timer is started from wall-clock time even though checkedIn holds
                // elapsed time for this key.
                checkedInto(rules, System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onBeaconAdded(BeaconModel beaconModel) {
    }

    /**
     * entries: the beacons in sight now; a checked-in beacon that is not among them is left.
     */
    @Override
    public void onBeaconsUpdated(Collection<BeaconEntry> entries, Location location) {
        // The ids in sight are gathered first, so each checked-in beacon is tested with a set
        // lookup.
        Set<String> seen = new HashSet<>();
        for (BeaconEntry entry : entries) seen.add(entry.getBeacon().getID());
        ZoneManager zones = ZoneManager.getInstance(context);
        for (ZoneRules rules : zones.getZoneRules()) {
            Zone zone = rules.getZone();
            // Walks every zone's objects rather than the entries, because a beacon that has left
            // is absent from entries and only the zones can still name it.
            for (ISpatialObject object : spatialObjects(rules)) {
                String key = zone.getId() + "/" + object.getID();
                Long since = checkedIn.get(key);
                // Fences are skipped here, since fence exits are handled only in
                // onLocationChanged; what goes on is a checked-in beacon that is out of sight.
                if (!(object instanceof BeaconModel) || since == null || seen.contains(object.getID())) continue;
                // Removed before the checkout test, so a non-checkout zone's beacon can check in
                // again the next time it is seen.
                checkedIn.remove(key);
                if (zone.isCheckout()) {
                    // Elapsed realtime on both sides: a check-in stored at 1000000 and now 1200000
                    // give 200000 / 60000 = 3 minutes.
                    int minutes = (int) ((SystemClock.elapsedRealtime() - since) / 60000);
                    BeaconInfo beaconInfo = BeaconInfoMapper.toBeaconInfo((BeaconModel) object);
                    for (ApplicationNotificationListener listener : listeners()) {
                        listener.onCheckedOutFromBeacon(beaconInfo, zones.getZoneInfo(zone.getId()), minutes, zone.getCustomData());
                    }
                }
            }
        }
    }

    /**
     * Enabled, and every trigger's condition holds at time.
     */
    private boolean isActive(ZoneRules rules, long time) {
        // Enablement is checked first, so the trigger conditions are never evaluated for a
        // disabled zone.
        if (!ZoneManager.getInstance(context).isZoneEnabled(rules.getZone().getId(), time)) return false;
        // The conditions receive a Calendar in the device's default time zone, set to the given
        // time.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(time);
        // Null triggers, an empty list, or a trigger without a condition place no limit, so the
        // zone counts as active.
        if (rules.getTriggers() != null) {
            for (Trigger trigger : rules.getTriggers()) {
                if (trigger.getCondition() != null && !trigger.getCondition().isSatisfied(now)) return false;
            }
        }
        return true;
    }

    private void checkedInto(ZoneRules rules, long time) {
        // The timer starts before the null check, so a zone without rules still gets its disable
        // timer.
        ZoneManager.getInstance(context).startDisableTimer(rules.getZone(), time);
        if (rules.getRules() == null) return;
        for (Rule rule : rules.getRules()) {
            for (Action action : rule.getActions()) {
                // Each action gets its own NotificationTask, started at once, with this checker
                // passed as the MessageHandler.
                new NotificationTask(context, action, this).start();
            }
        }
    }

    /**
     * Matched by id, so a different BeaconModel object carrying the same id still counts.
     */
    private boolean holdsBeacon(ZoneRules rules, BeaconModel beacon) {
        for (ISpatialObject object : spatialObjects(rules)) {
            if (object instanceof BeaconModel && object.getID().equals(beacon.getID())) return true;
        }
        return false;
    }

    private static Set<ISpatialObject> spatialObjects(ZoneRules rules) {
        // An empty set is returned for null, so callers can loop without a null check.
        return rules.getSpatialObjects() == null ? new HashSet<ISpatialObject>() : rules.getSpatialObjects();
    }

    private static Set<Fence> fencesOf(ZoneRules rules) {
        // A new set on each call, holding only the Fence objects among the spatial objects.
        Set<Fence> fences = new HashSet<>();
        for (ISpatialObject object : spatialObjects(rules)) {
            if (object instanceof Fence) fences.add((Fence) object);
        }
        return fences;
    }

    private static FenceInfo findFence(ZoneInfo zoneInfo, String fenceId) {
        // Linear search by id: the first match wins, and null means no fence with that id.
        for (FenceInfo fenceInfo : zoneInfo.getFences()) {
            if (fenceInfo.getId().equals(fenceId)) return fenceInfo;
        }
        return null;
    }

    private Collection<ApplicationNotificationListener> listeners() {
        // Fetched on every call, so listeners added or removed between events are seen at the next
        // event.
        return ServiceManager.getInstance(context).getApplicationNotificationListeners();
    }
}
