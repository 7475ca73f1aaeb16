/*
 * Implements both SDK listener interfaces and appends one string per call to events, so tests can
 * assert with count or exact matches. It also keeps the latest zones and the arguments of the
 * latest check-in.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.ServiceStatusListener;
import showcase.adplay.com.adplayshowcase.Host;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records what the SDK tells its listeners, one line per call.
 */
public class Recorder implements ServiceStatusListener, ApplicationNotificationListener {
    /**
     * Copy-on-write because SDK callbacks may add while a test thread streams the list in waitFor
     * or count.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a waiting test thread sees the value a callback thread set; zones stays null
     * until the first rule update.
     */
    public volatile List<ZoneInfo> zones;
    public volatile Object[] last;

    /**
     * Lets a download in flight end before a test stops the service, so that its answer does not
     * reach the next test.
     */
    static void awaitDownloads(Host host) {
        // A null ruleDownloadTask means no download is in flight. The result of the ten-second
        // wait is ignored, so a download still running does not fail the test.
        host.waitFor(() -> PointEngine.getInstance(host.app).ruleDownloadTask == null, 10000);
    }

    /**
     * A prefix match: "beacon in" counts every beacon check-in, while a full line such as "beacon
     * in b-lounge z-lounge Near" counts only that one.
     */
    public long count(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    @Override
    public void onBlueDotPointServiceStartedSuccess() {
        events.add("started");
    }

    @Override
    public void onBlueDotPointServiceStop() {
        events.add("stopped");
    }

    @Override
    public void onBlueDotPointServiceError(BDError error) {
        events.add("error " + error);
    }

    @Override
    public void onRuleUpdate(List<ZoneInfo> zoneInfos) {
        zones = zoneInfos;
        events.add("rules " + zoneInfos.size());
    }

    @Override
    public void onCheckIntoFence(FenceInfo fence, ZoneInfo zone, LocationInfo location, Map<String, String> data, boolean checkOut) {
        last = new Object[]{fence, zone, location, data, checkOut};
        events.add("fence in " + fence.getId() + " " + zone.getZoneId());
    }

    @Override
    public void onCheckedOutFromFence(FenceInfo fence, ZoneInfo zone, int minutes, Map<String, String> data) {
        events.add("fence out " + fence.getId() + " " + minutes);
    }

    @Override
    public void onCheckIntoBeacon(BeaconInfo beacon, ZoneInfo zone, LocationInfo location, Proximity proximity, Map<String, String> data, boolean checkOut) {
        // Proximity takes index 3 here, so the data map sits at index 4, one later than in the
        // fence array.
        last = new Object[]{beacon, zone, location, proximity, data, checkOut};
        events.add("beacon in " + beacon.getId() + " " + zone.getZoneId() + " " + proximity);
    }

    @Override
    public void onCheckedOutFromBeacon(BeaconInfo beacon, ZoneInfo zone, int minutes, Map<String, String> data) {
        events.add("beacon out " + beacon.getId() + " " + minutes);
    }
}
