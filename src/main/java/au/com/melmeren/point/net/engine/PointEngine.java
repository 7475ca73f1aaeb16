/*
 * Singleton that decides when to download rules and how to react to each location fix. Fixes
 * arrive through ControlEngine, or from the startup check in startLocationEngine, and go through
 * handleLocation. That method starts a paging download near the edge of the page circle, picks a
 * HIGH or LOW mode for listeners and re-reports nearby beacons when needed. Downloads run on a
 * scheduled executor and answer through the synchronized rule callbacks. release stops everything
 * and drops the singleton.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.melmeren.application.model.beacon.BeaconInfo;
import au.com.melmeren.data.api.rules.BeaconDefinition;
import au.com.melmeren.data.api.rules.RuleData;
import au.com.melmeren.geo.algorithm.predicate.IntersectionChecker;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.network.api.model.response.RuleDownloadResult;
import au.com.melmeren.point.BDNetworkError;
import au.com.melmeren.point.RuleDownloadError;
import au.com.melmeren.point.net.engine.location.LocationRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handles location updates, rule downloads and nearby beacons.
 */

final class PointEngine implements RuleUpdateListener, LocationChangeListener {
    private static PointEngine instance;
    /**
     * Non-null while an immediate download is in flight; startRuleDownload refuses to start
     * another until a rule callback sets it back to null.
     */
    NetworkTask ruleDownloadTask;
    /**
     * Shared by immediate downloads, interval downloads and the refresh task; it is shut down for
     * good in release.
     */
    ScheduledThreadPoolExecutor executor;
    private final int minDistanceMeters;
    private RunnableScheduledFuture<?> scheduledDownload;
    private LocationRecord lastLocation = null;
    private LocationRecord lastBeaconLocation = null;
    /**
     * -1 means no beacon distance is known; chooseMode then picks LOW, and getRefreshDelay returns
     * Long.MAX_VALUE.
     */
    private double distanceToNearestBeacon = -1;
    /**
     * Starts true while currentCircle is null, so isReloadRequired makes the first fix always
     * start a download.
     */
    private boolean hasCircle = true;
    private LocationRecord currentLocation = null;
    private Circle currentCircle = null;
    private boolean lastRuleDownloadFailed = false;
    private CopyOnWriteArrayList<PointEngineListener> listeners;
    private Context appContext;
    private boolean notifiedStarted = false;
    private RunnableScheduledFuture<?> refreshFuture;
    private FenceChangeTimestamp fenceChangeTimestamp;
    /**
     * Minimum gap of one minute between the last download start or schedule and a download asked
     * for by sync rules.
     */
    private final long downloadIntervalMillis = 60000;

    BeaconRepository beaconRepository = null;

    private long lastDownloadTime = 0;

    /**
     * Set by release: the answer of a download still in flight at the stop is dropped.
     */
    private boolean released = false;

    /**
     * Private constructor, use {@link #getInstance(Context)}
     */
    private PointEngine(Context context) {
        this.executor = new ScheduledThreadPoolExecutor(7);
        beaconRepository = BeaconRepository.getInstance(context);

        this.listeners = new CopyOnWriteArrayList<PointEngineListener>();
        fenceChangeTimestamp = FenceChangeTimestamp.getInstance(context);
        notifiedStarted = true;
        int minDistance = 500;

        if(context != null) {
            this.appContext = context.getApplicationContext();
            minDistance = SdkPreferences.getInstance(context).getMinDistance();
        }
        minDistanceMeters = minDistance;
    }

    /**
     * Lazy and not synchronized. After release clears instance, the next call builds a fresh
     * engine with a new executor.
     */
    protected static PointEngine getInstance(Context context) {
        if (instance == null) {
            instance = new PointEngine(context);
        }
        return instance;
    }

    /**
     * Queues the interval download, cancelling any pending one so that at most one stays queued;
     * non-positive delays are ignored. The task captures currentLocation as it is at scheduling
     * time. lastDownloadTime is stamped now, not when the task runs, which blocks sync-rule
     * downloads for a minute after each schedule.
     */
    private void scheduleRuleDownload(long milliseconds) {
        SdkLogger.log("PE scheduleRuleDownload()", appContext, true, true);
        if (milliseconds > 0) {
            lastDownloadTime = new Date().getTime();
            if (scheduledDownload == null) {
                scheduledDownload = (RunnableScheduledFuture<?>) executor.schedule(new RuleDownloadTask(appContext, this,
                        currentLocation, -1, minDistanceMeters, RuleDownloadReason.RDI), milliseconds,
                        TimeUnit.MILLISECONDS);
            } else {
                scheduledDownload.cancel(true);
                executor.remove(scheduledDownload);

                scheduledDownload = (RunnableScheduledFuture<?>) executor.schedule(new RuleDownloadTask(appContext, this,
                        currentLocation, -1, minDistanceMeters, RuleDownloadReason.RDI), milliseconds,
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Broadcast errors to any listening Activity
     *
     * @param error the details of the error
     */
    private void broadcastError(BDError error) {
        Intent intent = new Intent(BlueDotPointService.SERVICE_ERROR);
        intent.putExtra(BlueDotPointService.EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Queued by scheduleRefresh two minutes after each immediate download starts, and cancelled by
     * either rule callback.
     */
    private Runnable refreshTask = new RefreshRunnable(this);


    /**
     * Returns at once without a context or while a download is in flight. Otherwise it cancels any
     * pending interval download (a successful answer schedules it again when the rules give an
     * interval) and arms the refresh timer before the task is queued to run immediately.
     */
    private void startRuleDownload(LocationRecord location, RuleDownloadReason reason) {
        if (appContext == null) return;
        if (ruleDownloadTask != null) return;
        SdkLogger.log("PE startRuleDownload()", appContext, true, true);
        lastDownloadTime = new Date().getTime();
        cancelRuleDownload();
        ruleDownloadTask = new RuleDownloadTask(appContext, this,
                location, -1, minDistanceMeters, reason);
        scheduleRefresh();
        executor.schedule(ruleDownloadTask, 0, TimeUnit.MILLISECONDS);

    }

    private void processBeacons(Set<BeaconDefinition> beacons) {
        // The repository is flagged as updating while its beacon set is replaced and listeners are
        // told, and the flag is cleared at the end.
        beaconRepository.setUpdating(true);
        beaconRepository.setBeacons(beacons);

        if (notifiedStarted) {
            notifiedStarted = false;
            Intent intent = new Intent(BlueDotPointService.SERVICE_STARTED_SUCCESSFUL);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        // Uses the most recent fix, while listeners are told about beacons near
        // lastBeaconLocation, the fix of the last beacon check.
        distanceToNearestBeacon = distanceFromBeacons(lastLocation);
        if (beaconRepository.hasBeacons()) {
            PointService.getInstance(appContext).bindBleService(appContext);
        }

        notifyBeaconListeners(lastBeaconLocation);
        beaconRepository.setUpdating(false);
    }

    private boolean intersectsCircles(ArrayList<Circle> circles) {
        boolean intersects = false;
        for (Circle circle : circles) {
            intersects = new IntersectionChecker().intersects(circle, currentCircle);
            if (intersects) break;
        }
        return intersects;
    }

    /**
     * Reads up to ten circles from keys meanLat0..9, meanLon0..9 and radius0..9, but only when
     * "identifier" holds the expected value. An index with a missing or unparsable value is
     * skipped, so indices need not be contiguous. For example, meanLat2, meanLon2 and radius2
     * alone yield one circle. With no valid circle it returns null, not an empty list.
     */
    private ArrayList<Circle> parseCircles(Map<String, String> pairs) {
        ArrayList<Circle> result = null;

        boolean isBlueDotRule = pairs.containsKey("identifier") && pairs.get("identifier").equals("io.bluedot");
        if (isBlueDotRule) {
            for (int n = 0; n < 10; n++) {
                boolean valid = false;
                double lat = 0;
                double lng = 0;
                double radius = 0;

                try {
                    lat = Double.parseDouble(pairs.get("meanLat" + n));
                    lng = Double.parseDouble(pairs.get("meanLon" + n));
                    radius = Double.parseDouble(pairs.get("radius" + n));
                    valid = true;
                } catch (Exception ignored) {
                }

                if (valid) {
                    Circle circle = new Circle(lat, lng, radius);
                    if (result == null) result = new ArrayList<Circle>();
                    result.add(circle);
                }
            }
        }
        return result;
    }

    private double distanceFromBeacons(LocationRecord location) {
        return BeaconRepository.getInstance(appContext).getDistanceToNearest(location);
    }

    /**
     * A distance of -1 gives LOW. Otherwise the safe distance is the near distance plus 30 times
     * the fix's speed. A near distance of 500 and a speed of 10 give 800, so a beacon at 700 gives
     * HIGH and one at 900 gives LOW.
     */
    private Mode chooseMode(double d, LocationRecord location) {
        Mode result;
        if (d == -1) {
            result = Mode.LOW;
        } else {
            double distanceToSafelyGoLow = getNearDistance();
            if (location.getSpeed() != -1) {
                distanceToSafelyGoLow += location.getSpeed() * 30;
            }
            SdkLogger.log("PE getSDKMode(): distanceToSafelyGoLow=" + String.format("%.2f", distanceToSafelyGoLow), appContext, true, true);

            if (d > distanceToSafelyGoLow) {
                result = Mode.LOW;
            } else {
                result = Mode.HIGH;
            }
        }
        return result;
    }

    private void notifyBeaconListeners(LocationRecord location) {
        if (appContext != null && !ControlEngine.getInstance(appContext).isBeaconEnabled()) {
            return;
        }

        HashSet<BeaconInfo> beaconsNearby = BeaconRepository.getInstance(appContext).getBeaconsNear(location);

        if (beaconsNearby != null && beaconsNearby.size() > 0) {
            // Every nearby beacon goes to every listener on each check, so a listener can receive
            // the same beacon many times.
            for (BeaconInfo beacon : beaconsNearby) {
                for (PointEngineListener listener : listeners) {
                    SdkLogger.log("PE calculateDistanceToBeacons() adding " + beacon.getId(), appContext, true, true);
                    listener.onBeaconInRange(beacon);
                }
            }
        }
    }

    /**
     * Seeds the engine with the newer of the passive provider's last fix and the stored location,
     * then subscribes to ControlEngine for later fixes. The stored location is dereferenced, so
     * the preferences must return a non-null record. Without a location service, an error is
     * reported and no listener is added.
     */
    void startLocationEngine() {
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            SdkPreferences preferenceManager = SdkPreferences.getInstance(appContext);
            Location loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            LocationRecord storedLocation = preferenceManager.getLastLocation();
            if (loc != null && loc.getTime() > storedLocation.getTime()) {
                onLocationChanged(loc);
            } else {
                handleLocation(storedLocation);
            }

            ControlEngine.getInstance(appContext).addLocationListener(this);
        } else {
            ControlEngine.getInstance(appContext).reportError(new BDNetworkError("Unable to start location engine Error#9906", true));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        handleLocation(new LocationRecord(location));
    }


    @Override
    public synchronized void onRuleUpdatedSuccess(RuleDownloadResult result) {
        if (released) return;
        SdkLogger.log("SDK_Ruleset_Begin, PE onRuleUpdatedSuccess()", appContext, true, true);

        cancelRefresh();
        lastRuleDownloadFailed = false;
        RuleData data = result.getRuleData();
        // The interval is in seconds: 300 becomes 300000 ms. Zero or a negative value leaves any
        // pending interval download as it is.
        if (data.getSettings() != null && data.getSettings().getRuleDownloadInterval() != null) {
            double rdi = data.getSettings().getRuleDownloadInterval();
            long ms = rdi > 0 ? (long) (rdi * 1000) : 0;
            if (ms > 0) {
                scheduleRuleDownload(ms);
            }
        }

        // Running before onRuleUpdate can reach the app, which may then disable zones.
        BlueDotPointService.isStarted = true;
        // The page must be set before handleSyncRules, which tests the sync circles against it.
        ZoneManager.getInstance(appContext).setZones(data.getZones(), data.getBeacons());
        onPageChanged(data.getPage());
        processBeacons(data.getBeacons());
        // Cleared before the sync rules, which lets the download that they call for start.
        ruleDownloadTask = null;
        handleSyncRules(data.getSyncRules());

        if (result.getConfiguration() != null) {
            ControlEngine.getInstance(appContext).applyConfiguration(result.getConfiguration());
        }
    }

    @Override
    public synchronized void onRuleUpdatedFailure(String reason) {
        if (released) return;
        SdkLogger.log("PE onRuleUpdatedFailure()", appContext, true, true);
        cancelRefresh();
        lastRuleDownloadFailed = true;
        // With hasCircle false, isReloadRequired returns false, so fixes stop starting paging
        // downloads. onNetworkAvailable uses lastRuleDownloadFailed to start a retry.
        hasCircle = false;
        broadcastError(new RuleDownloadError(reason));
        ruleDownloadTask = null;
    }

    /**
     * Only a Circle page is kept. Any other geometry or null clears the page, which stops paging
     * reloads and makes any sync circle count as intersecting. The 0.7 in the log is the reload
     * fraction used by isReloadRequired.
     */
    void onPageChanged(Geometry page) {
        Circle circle = null;

        if (page instanceof Circle) {
            circle = (Circle) page;
        }

        String pageStr = "null";

        if (circle == null) {
            this.hasCircle = false;
            currentCircle = null;
        } else {
            this.hasCircle = true;
            currentCircle = circle;
            pageStr = String.format("%.6f,%.6f,%.1f,%.1f", currentCircle.getCenter().getLatitude(), currentCircle.getCenter().getLongitude(),
                    currentCircle.getRadius(), 0.7);
        }
        SdkLogger.log("SDK_Current_Page, page=" + pageStr, appContext, true, true);
    }

    /**
     * A sync download starts when a parsed sync circle overlaps the page, or when there is no page
     * circle to test, and more than a minute has passed since lastDownloadTime. startRuleDownload
     * still refuses while one is in flight.
     */
    void handleSyncRules(Map<String, String> pairs) {
        ArrayList<Circle> circles = parseCircles(pairs);
        boolean intersects = false;
        if (circles != null && circles.size() > 0) {
            if (hasCircle) {
                intersects = intersectsCircles(circles);
            } else {
                intersects = true;
            }
        }
        if (intersects) {
            long now = new Date().getTime();
            if (now - lastDownloadTime > downloadIntervalMillis) {
                startRuleDownload(currentLocation, RuleDownloadReason.SYNC);
            }
        }
    }

    /**
     * Sets released first, under the same lock as the rule callbacks, so an answer racing with
     * release is either handled in full or dropped.
     */
    protected synchronized void release() {
        released = true;
        if (appContext != null) {
            ControlEngine.getInstance(appContext).removeLocationListener(this);
            cancelRuleDownload();
        }
        // Drops the queued downloads and the refresh; no new task can be scheduled.
        executor.shutdownNow();
        instance = null;
    }

    protected void addListener(PointEngineListener listener) {
        listeners.add(listener);
    }

    /**
     * With hasCircle false there is no reload; with hasCircle true and no circle yet, there always
     * is. Otherwise the fix must be at least 70% of the radius from the centre. With a radius of
     * 1000, a distance of 650 gives no reload and 700 gives one.
     */
    boolean isReloadRequired(LocationRecord location) {
        boolean result = false;
        if (hasCircle) {
            result = true;
            if (currentCircle != null) {
                LocationRecord center = new LocationRecord(0, currentCircle.getCenter().getLatitude(), currentCircle.getCenter().getLongitude(), 0, null);
                double distance = center.distanceTo(location);
                result = distance >= currentCircle.getRadius() * 0.7;
            }
        }
        return result;
    }

    /**
     * On a reload the fix becomes the current, last and beacon-check location and is saved. The
     * network-fix and beacon-distance tests below then compare it with itself.
     */
    void handleLocation(LocationRecord latestLocation) {
        if (isReloadRequired(latestLocation)) {
            SdkLogger.log("PE oLC(): reloadPage()=true", appContext, true, true);
            currentLocation = latestLocation;
            lastLocation = latestLocation;
            lastBeaconLocation = latestLocation;
            startRuleDownload(latestLocation, RuleDownloadReason.PAGING);
            if (appContext != null) {
                SdkPreferences.getInstance(appContext).saveLocation(currentLocation);
            }
        }
        Mode result = Mode.LOW;
        String msg = "PE oLC(): ";

        boolean nearFence = GeofenceChecker.getInstance(appContext).requiresHighAccuracy(latestLocation);
        boolean fencesChanged = fenceChangeTimestamp.isChangeTimestampExpired(latestLocation.getTime());
        // Reads lastLocation before it is overwritten, so the check covers both the previous fix
        // and this one. It is non-null here because the first fix always takes the reload branch
        // above.
        boolean networkFix = lastLocation.getProvider().equals("network") || latestLocation.getProvider().equals("network");
        lastLocation = latestLocation;


        distanceToNearestBeacon = distanceFromBeacons(latestLocation);
        msg += "d=" + String.format("%.2f", distanceToNearestBeacon) + " ";
        if (nearFence) {
            msg += "iGRFCF=" + nearFence;
            result = Mode.HIGH;
        } else {
            result = chooseMode(distanceToNearestBeacon, latestLocation);
        }

        SdkLogger.log(msg, appContext, true, true);

        for (PointEngineListener listener : listeners) {
            listener.onModeChanged(result);
        }

        if(BeaconRepository.getInstance(appContext).hasBeacons()) {
            double distanceFromBeaconCheck = lastBeaconLocation.distanceTo(latestLocation);
            // network fixes never count as too far from the last beacon check
            boolean tooFarFromBeacon = !latestLocation.getProvider().equals("network") && distanceFromBeaconCheck >= getFarDistance();

            SdkLogger.log("PE oLC(): iFSCE=" + fencesChanged + " aNU=" + networkFix + " tFEOG=" + tooFarFromBeacon + "(d=" + distanceFromBeaconCheck + ")", appContext, true, true);

            // Beacons are re-reported when the fence timestamp has expired, when this fix or the
            // previous one came from the network provider, or when a non-network fix has moved at
            // least the far distance since the last check. The fix that triggers it becomes the
            // new check point.
            if (fencesChanged || networkFix || tooFarFromBeacon) {

                lastBeaconLocation = latestLocation;
                notifyBeaconListeners(latestLocation);
            }
        }
    }

    private double getNearDistance() {
        return ControlEngine.getInstance(appContext).getDistanceSettings().getNearDistance();
    }

    private double getFarDistance() {
        return ControlEngine.getInstance(appContext).getDistanceSettings().getFarDistance();
    }

    /**
     * A distance under 1000 gives 30000 ms. Beyond that, each extra unit adds 22.5 ms: 3000 gives
     * 30000 + 2000 × 22.5 = 75000 ms. An unknown distance gives Long.MAX_VALUE.
     */
    long getRefreshDelay() {
        if (distanceToNearestBeacon < 0) {
            return Long.MAX_VALUE;
        } else if (distanceToNearestBeacon < 1000) {
            return 30 * 1000;
        } else {
            return (long) (30000 + (distanceToNearestBeacon - 1000) * 22.5);
        }
    }

    void onNetworkAvailable() {
        SdkLogger.log("PE onNetworkConnectionAvailable() lastRuleDownloadFail=" + lastRuleDownloadFailed, appContext, true, true);

        // Retries only after a failed download, and clears the flag first so that a second network
        // event does not retry again.
        if (lastRuleDownloadFailed) {
            lastRuleDownloadFailed = false;
            startRuleDownload(currentLocation, RuleDownloadReason.RETRY);
        }
    }

    @SuppressWarnings("unchecked")
    void scheduleRefresh() {
        cancelRefresh();
        // Any earlier refresh is cancelled first, so at most one stays pending.
        refreshFuture = (RunnableScheduledFuture<?>) executor.schedule(refreshTask, 120 * 1000, TimeUnit.MILLISECONDS);
    }

    void cancelRefresh() {
        if (refreshFuture != null) {
            refreshFuture.cancel(true);
            executor.remove(refreshTask);
        }
    }

    /**
     * The field keeps the cancelled future, so scheduleRuleDownload takes its replace branch next
     * time.
     */
    private void cancelRuleDownload() {
        if (scheduledDownload != null) {
            scheduledDownload.cancel(true);
            executor.remove(scheduledDownload);
        }
    }
}
