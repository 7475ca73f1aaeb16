/*
 * A process-wide hub, created lazily and rebuilt after stop. start registers it as the container's
 * location callback and GeofenceChecker as both beacon and location listener, then puts
 * PointService in low power and starts PointEngine's location engine; stop undoes each step.
 * Errors and the stopped state leave as local broadcasts using the point service's action names.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.melmeren.application.model.beacon.BeaconInfo;
import au.com.melmeren.network.api.model.response.Configuration;
import au.com.melmeren.point.net.engine.location.LocationRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates and joins the engines: PointService's fixes go to the location listeners (PointEngine
 * and GeofenceChecker), PointEngine's mode choices and beacons in range go to PointService.
 */
final class ControlEngine implements LocationCallback, PointEngineListener {
    private static ControlEngine instance;
    private final Context context;
    /**
     * Copy-on-write, so dispatch iterates a snapshot and listeners may add or remove themselves
     * during a callback.
     */
    private final CopyOnWriteArrayList<LocationChangeListener> locationListeners = new CopyOnWriteArrayList<>();

    private ControlEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    static ControlEngine getInstance(Context context) {
        if (instance == null) {
            instance = new ControlEngine(context);
        }
        return instance;
    }

    void start() {
        SdkLogger.log("CE start()", context, true, true);
        SessionMonitor.getInstance(context).start();
        SdkContainer container = SdkContainer.get(context);
        GeofenceChecker checker = GeofenceChecker.getInstance(context);
        // addIfAbsent keeps a repeated start from registering the same callback or checker twice.
        container.getLocationCallbacks().addIfAbsent(this);
        container.getBeaconListeners().addIfAbsent(checker);
        addLocationListener(checker);
        PointService.getInstance(context).startLowPower();
        PointEngine engine = PointEngine.getInstance(context);
        engine.addListener(this);
        engine.startLocationEngine();
    }

    void stop() {
        PointEngine.getInstance(context).release();
        PointService.getInstance(context).release();
        SdkContainer container = SdkContainer.get(context);
        container.getLocationCallbacks().remove(this);
        container.getBeaconListeners().remove(GeofenceChecker.getInstance(context));
        locationListeners.clear();
        // Clearing the singleton makes the next getInstance build a fresh engine with an empty
        // listener list.
        instance = null;
        // delivered at once: BlueDotPointService unregisters the receiver right after this
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(BlueDotPointService.SERVICE_STOPPED));
    }

    void addLocationListener(LocationChangeListener listener) {
        locationListeners.addIfAbsent(listener);
    }

    void removeLocationListener(LocationChangeListener listener) {
        locationListeners.remove(listener);
    }

    void reportError(BDError error) {
        Intent intent = new Intent(BlueDotPointService.SERVICE_ERROR);
        intent.putExtra(BlueDotPointService.EXTRA_ERROR, error);
        // Unlike the stop broadcast, this one is delivered asynchronously, with the error as a
        // Parcelable extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    void applyConfiguration(Configuration config) {
        SdkContainer.get(context).setConfig(config);
    }

    Configuration getDistanceSettings() {
        return SdkContainer.get(context).getConfig();
    }

    boolean isBeaconEnabled() {
        // Both the configuration's beacon flag and the container's service flag must be on.
        return getDistanceSettings().isBeaconEnabled() && SdkContainer.get(context).isServiceEnabled();
    }

    /**
     * A rule download by PointEngine's sync rules: a sync circle at the last saved location.
     */
    void syncRules() {
        LocationRecord last = SdkPreferences.getInstance(context).getLastLocation();
        Map<String, String> pairs = new HashMap<>();
        pairs.put("identifier", "io.bluedot");
        pairs.put("meanLat0", String.valueOf(last.getPoint().getLatitude()));
        pairs.put("meanLon0", String.valueOf(last.getPoint().getLongitude()));
        // Uses a radius of 1 around the last saved point, and all values are sent as strings: a
        // point at -37.81, 144.96 gives meanLat0 "-37.81" and meanLon0 "144.96".
        pairs.put("radius0", "1");
        PointEngine.getInstance(context).handleSyncRules(pairs);
    }

    /**
     * Restarts the beacon scan, so that the beacons in sight are reported afresh.
     */
    void forceBeaconSync() {
        PointService service = PointService.getInstance(context);
        // The stop comes first because the BLE service's resumeDiscovery returns at once while a
        // scan is already running.
        service.stopBleDiscovery();
        service.resumeBleDiscovery();
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Every fix goes to each listener in registration order, including the GeofenceChecker
        // that start adds.
        for (LocationChangeListener listener : locationListeners) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onModeChanged(Mode mode) {
        PointService.getInstance(context).onModeChanged(mode);
    }

    @Override
    public void onBeaconInRange(BeaconInfo beacon) {
        // A beacon that PointEngine reports in range is forwarded to PointService as an added
        // beacon.
        PointService.getInstance(context).onBeaconAdded(beacon);
    }
}
