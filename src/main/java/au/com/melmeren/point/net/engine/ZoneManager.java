/*
 * Builds one ZoneRules and one ZoneInfo per zone from each rule download, keyed by zone id in
 * download order, and answers whether a zone is enabled. setZones replaces both maps, applies the
 * app's disabled flags from GlobalValueStore, hands the ZoneInfo list to ServiceManager and later,
 * on the main thread, to each listener. A zone counts as enabled only when the app has not
 * disabled it and no check-in timer is pending; setZones, setZoneDisabled and a started timer each
 * reset FenceChangeTimestamp. The two maps are guarded by the instance's lock, while disableTimers
 * is a concurrent map used without it.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import au.com.melmeren.application.model.attribute.RuleSet;
import au.com.melmeren.application.model.beacon.BeaconInfo;
import au.com.melmeren.application.model.data.zone.Fence;
import au.com.melmeren.application.model.data.zone.Zone;
import au.com.melmeren.application.model.node.types.ModelBeaconItem;
import au.com.melmeren.application.model.node.types.ModelBeaconSimple;
import au.com.melmeren.data.api.rules.BeaconDefinition;
import au.com.melmeren.domain.model.node.BeaconNode;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.rules.model.condition.Rule;
import au.com.melmeren.rules.model.zone.Trigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the downloaded zones, one ZoneRules each, and the public ZoneInfo list; keeps the zones
 * that the app disabled (GlobalValueStore) and the restart times of zones that a check-in
 * disabled for a while.
 */
final class ZoneManager {
    private static ZoneManager instance;
    private final Context context;
    /**
     * LinkedHashMap keeps the download's order, which the ZoneInfo list and getZoneRules follow.
     */
    private final Map<String, ZoneRules> zoneRules = new LinkedHashMap<>();
    private final Map<String, ZoneInfo> zoneInfos = new LinkedHashMap<>();
    /**
     * Zone id to the time, in the units of the now argument, at which the zone restarts;
     * concurrent because startDisableTimer and isZoneEnabled change it without the instance lock.
     */
    private final Map<String, Long> disableTimers = new ConcurrentHashMap<>();

    private ZoneManager(Context context) {
        this.context = context.getApplicationContext();
    }

    static ZoneManager getInstance(Context context) {
        if (instance == null) {
            instance = new ZoneManager(context);
        }
        return instance;
    }

    /**
     * Takes the zones of a rule download and the beacons, which name their zone by a RuleSet;
     * tells ServiceManager and each ServiceStatusListener (on the main thread).
     */
    synchronized void setZones(List<Zone> zones, Set<BeaconDefinition> beacons) {
        // Both maps are emptied first, so a zone missing from this download disappears; its
        // disable timer and its app-disabled flag stay.
        zoneRules.clear();
        zoneInfos.clear();
        GlobalValueStore store = GlobalValueStore.getInstance(context);
        for (Zone zone : zones) {
            ZoneRules rules = new ZoneRules();
            ZoneInfo info = new ZoneInfo(zone.getId());
            rules.setZone(zone);
            info.setZoneName(zone.getName());
            info.setDescription(zone.getDescription());
            info.setCheckOut(zone.isCheckout());
            for (Fence fence : zone.getFences()) {
                rules.addSpatialObject(fence);
                FenceInfo fenceInfo = new FenceInfo();
                fenceInfo.setId(fence.getID());
                fenceInfo.setName(fence.getName());
                fenceInfo.setGeometry(fence.getGeometry());
                info.addFence(fenceInfo);
            }
            for (BeaconInfo beacon : beaconsOf(zone.getId(), beacons)) {
                rules.addSpatialObject(beacon);
                info.addBeacon(BeaconInfoMapper.toBeaconInfo(beacon));
            }
            for (Rule rule : zone.getRules()) rules.addRule(rule);
            for (Trigger trigger : zone.getTriggers()) rules.addTrigger(trigger);
            zoneRules.put(zone.getId(), rules);
            zoneInfos.put(zone.getId(), info);
            // Applied after both maps hold the zone, because applyEnabled skips ids it can't find.
            applyEnabled(zone.getId(), !store.isZoneDisabled(zone.getId()));
        }
        // The list is copied once and that same object goes to ServiceManager and to the posted
        // runnable; the identity check below relies on it.
        final ArrayList<ZoneInfo> list = new ArrayList<>(zoneInfos.values());
        ServiceManager.getInstance(context).setZoneInfos(list);
        FenceChangeTimestamp.getInstance(context).resetChangeTimestamp();
        // Listeners run later on the main thread, after setZones has returned and released the
        // lock.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Zones that a stop has cleared since are not handed on.
                if (ServiceManager.getInstance(context).getZonesAndFences() != list) return;
                for (ServiceStatusListener listener : ServiceManager.getInstance(context).getServiceStatusListeners()) {
                    listener.onRuleUpdate(list);
                }
            }
        });
    }

    /**
     * Collects the beacons whose RuleSet names zoneId; a null zoneId takes every definition's
     * beacons, even those without a RuleSet, and null beacons give an empty set. Only
     * ModelBeaconItem and ModelBeaconSimple nodes yield a beacon, other node kinds are skipped,
     * and the HashSet merges beacons that BeaconInfo's equals treats as the same.
     */
    static Set<BeaconInfo> beaconsOf(String zoneId, Set<BeaconDefinition> beacons) {
        Set<BeaconInfo> result = new HashSet<>();
        if (beacons == null) return result;
        for (BeaconDefinition definition : beacons) {
            RuleSet ruleSet = BeaconInfoMapper.findRuleSet(definition);
            if (zoneId == null || (ruleSet != null && zoneId.equals(ruleSet.getZoneId()))) {
                for (BeaconNode node : BeaconInfoMapper.extractBeaconSet(definition)) {
                    if (node instanceof ModelBeaconItem) result.add(((ModelBeaconItem) node).getBeacon());
                    if (node instanceof ModelBeaconSimple) result.add(((ModelBeaconSimple) node).getBeacon());
                }
            }
        }
        return result;
    }

    /**
     * Saved in GlobalValueStore first, so the flag outlives the next setZones, which rereads it;
     * then the loaded zone, if any, is updated.
     */
    synchronized void setZoneDisabled(String zoneId, boolean disabled) {
        GlobalValueStore.getInstance(context).setZoneDisabled(zoneId, disabled);
        applyEnabled(zoneId, !disabled);
        FenceChangeTimestamp.getInstance(context).resetChangeTimestamp();
    }

    /**
     * A check-in into a zone with disableMinutes disables it until then.
     */
    void startDisableTimer(Zone zone, long now) {
        if (zone.getDisableMinutes() > 0) {
            // Zero or negative disableMinutes sets no timer. Example: 15 minutes at now 1,000,000
            // gives a restart at 1,000,000 + 900,000 = 1,900,000; a second check-in replaces the
            // earlier time.
            disableTimers.put(zone.getId(), now + zone.getDisableMinutes() * 60000L);
            FenceChangeTimestamp.getInstance(context).resetChangeTimestamp();
        }
    }

    /**
     * Enabled: not disabled by the app, and no disable timer pending at now.
     */
    boolean isZoneEnabled(String zoneId, long now) {
        Long restart = disableTimers.get(zoneId);
        // A timer whose time has come is removed on read: with restart 1,900,000, now 1,899,999
        // gives disabled, while now 1,900,000 gives enabled and drops the entry.
        if (restart != null && restart <= now) {
            disableTimers.remove(zoneId);
            restart = null;
        }
        return restart == null && !GlobalValueStore.getInstance(context).isZoneDisabled(zoneId);
    }

    private void applyEnabled(String zoneId, boolean enabled) {
        ZoneRules rules = zoneRules.get(zoneId);
        ZoneInfo info = zoneInfos.get(zoneId);
        if (rules != null) rules.setEnabled(enabled);
        if (info != null) {
            if (enabled) info.enableZone();
            else info.disableZone();
        }
    }

    /**
     * Returns a copy so callers can iterate while setZones replaces the map; the ZoneRules objects
     * themselves are shared.
     */
    synchronized Collection<ZoneRules> getZoneRules() {
        return new ArrayList<>(zoneRules.values());
    }

    synchronized ZoneInfo getZoneInfo(String zoneId) {
        return zoneInfos.get(zoneId);
    }

    /**
     * The triggers of all zones, or null before the first download.
     */
    synchronized Set<Trigger> getZoneTriggers() {
        // An empty map means no download yet or a download with no zones; both give null, not an
        // empty set.
        if (zoneRules.isEmpty()) return null;
        Set<Trigger> triggers = new HashSet<>();
        for (ZoneRules rules : zoneRules.values()) {
            if (rules.getTriggers() != null) triggers.addAll(rules.getTriggers());
        }
        return triggers;
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect isZoneEnabled.
     */
    Map<String, Long> getDisableTimers() {
        return disableTimers;
    }
}
