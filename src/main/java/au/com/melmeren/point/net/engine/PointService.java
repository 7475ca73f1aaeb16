/*
 * Single shared engine that drives location tracking, mode switching, motion detection and BLE
 * beacon discovery. The constructor picks one location source from the settings: the platform
 * LocationManager, or the fallback provider. startHighAccuracy and startLowPower stop the current
 * tracking, request updates with mode-specific settings, record the mode's start time, schedule a
 * 30-second periodic task and start watching for motion. After that, onModeChanged can switch
 * between the modes. Each fix goes through the optional filter, reaches the sink only in HIGH mode
 * with upload enabled, is logged, and is then passed to the uploader, the history and the
 * registered callbacks. release undoes the registrations and clears the singleton.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;

import au.com.melmeren.application.model.beacon.BeaconEntry;
import au.com.melmeren.application.model.beacon.BeaconModel;
import au.com.melmeren.point.beacon.BeaconListener;
import au.com.melmeren.point.beacon.BlueDotBLEService;
import au.com.melmeren.point.net.engine.location.DefaultLocationSink;
import au.com.melmeren.point.net.engine.location.LocationSink;
import au.com.melmeren.point.net.engine.location.LocationUpdate;
import au.com.melmeren.point.net.engine.location.LocationUpdateType;
import au.com.melmeren.point.net.engine.provider.FallbackLocationProvider;
import au.com.melmeren.point.net.engine.provider.LocationFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PointService implements LocationListener, BeaconListener, MotionListener, ModeListener
{
  private static final String LOG_TAG = PointService.class.getSimpleName();
  /**
   * Built on the first getInstance call. Only the context passed at that first call is kept.
   */
  private static PointService instance;
  private BroadcastReceiver batteryReceiver;
  boolean trackingActive = false;
  private MotionSensor motionDetector;
  private boolean motionDetecting;
  Context context;
  private long startTime;
  private LocationFilter locationFilter = null;
  /**
   * Holds -1 while motion is being watched and no motion has been seen yet. Otherwise it is the
   * wall-clock time of the last detected motion.
   */
  long lastMotionTime = -1;
  private DiscoveryListener beaconCallback;
  /**
   * Holds beacons added before the BLE service is bound. The list is created on first use.
   */
  ArrayList<BeaconModel> pendingBeacons;
  BlueDotBLEService bleService;
  private ServiceConnection bleConnection;
  private ScheduledThreadPoolExecutor executor;

  private long lastLocationTime;

  /**
   * Keyed by the mode that was active when each fix arrived. The value is the fix's own time, not
   * the time it was received.
   */
  Map<Mode, Long> lastLocationTimes = new HashMap<>();
  ModeState modeState;

  /**
   * Holds at most the current mode's entry, because each start method clears the map first. The
   * value is lastLocationTime at the moment of the switch, so the mode's age is measured in fix
   * time.
   */
  private Map<Mode, Long> modeTimestamps = new HashMap<>();
  private RunnableScheduledFuture<?> scheduledTask;
  private DeviceIdleReceiver deviceIdleReceiver;
  private FallbackLocationProvider fallbackProvider;
  private LocationManager locationManager;
  private LocationSink locationSink;

  private PointService(Context context)
  {
    bleConnection = new BleConnection(this);
    batteryReceiver = new BatteryReceiver(this);
    deviceIdleReceiver = new DeviceIdleReceiver(this);
    // Seven core threads back the periodic task.
    executor = new ScheduledThreadPoolExecutor(7);
    this.context = context;

    // Exactly one of fallbackProvider and locationManager is set. Later code uses whichever one is
    // non-null to choose how to request updates.
    if (SdkSettings.get(this.context).isFallbackEnabled())
    {
      fallbackProvider = new FallbackLocationProvider(this.context, this);
      fallbackProvider.setConfig(SdkSettings.get(this.context).getFallbackConfig());
    }
    else
    {
      locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    if (LocationFilter.isEnabled())
    {
      // startTime is set only here, and getElapsedTime is only called when locationFilter exists,
      // so the elapsed time always counts from construction.
      startTime = System.currentTimeMillis();
      locationFilter = new LocationFilter();
    }

    this.modeState = new ModeState();
    modeState.setMode(Mode.NONE);
    this.motionDetector = MotionSensor.getInstance(this.context);
    // Each receiver registered here is unregistered in release, with the same SDK_INT check for
    // the device-idle receiver.
    this.context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    this.locationSink = new DefaultLocationSink();

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
    {
      IntentFilter filter = new IntentFilter();
      filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
      this.context.registerReceiver(deviceIdleReceiver, filter);
    }
  }

  /**
   * Creates the service lazily. After release sets instance to null, the next call builds a new
   * one with new receivers and a new executor.
   */
  protected static PointService getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new PointService(context);
    }
    return instance;
  }

  private long getElapsedTime()
  {
    return System.currentTimeMillis() - startTime;
  }

  final void startMotionDetection()
  {
    // The motionDetecting guard stops the listener from being registered twice when a start method
    // runs while detection is already on.
    if (this.motionDetector.isAvailable() && !motionDetecting)
    {
      SdkLogger.log("PS startDetectingMotion()", context, false, true);

      if (this.motionDetector != null)
      {
        // Resets to -1 so that a later value shows motion seen during this detection period.
        lastMotionTime = -1;
        this.motionDetector.startListening(this);
        this.motionDetecting = true;
      }
    }
  }

  /**
   * The task first runs 30 s after scheduling and then every 30 s. Any earlier task is cancelled
   * with interruption and removed from the queue first, so no more than one task is ever
   * scheduled.
   */
  private void schedulePeriodicTask()
  {
    if (this.scheduledTask == null)
    {
      this.scheduledTask = (RunnableScheduledFuture<?>) executor
          .scheduleAtFixedRate(new PeriodicTask(this), 30000, 30000, TimeUnit.MILLISECONDS);
    }
    else
    {
      this.scheduledTask.cancel(true);
      executor.remove(this.scheduledTask);
      this.scheduledTask = (RunnableScheduledFuture<?>) executor
          .scheduleAtFixedRate(new PeriodicTask(this), 30000, 30000, TimeUnit.MILLISECONDS);
    }
  }

  private void stopMotionDetection()
  {
    if (this.motionDetector != null)
    {
      this.motionDetector.stopListening();
    }
    this.motionDetecting = false;
  }

  private void cancelPeriodicTask()
  {
    if (this.scheduledTask != null)
    {
      this.scheduledTask.cancel(true);
      executor.remove(this.scheduledTask);
    }
  }

  private boolean isUploadEnabled()
  {
    return SdkContainer.get(context).getConfig().isUploadEnabled();
  }

  final boolean hasLocationSource()
  {
    // True when the fallback provider is in use, or when the platform manager is in use and the
    // filter is enabled. For example, a platform manager with the filter disabled gives false.
    return (this.locationManager == null && this.fallbackProvider != null) ||
        (this.locationManager != null && this.locationFilter != null);
  }

  /**
   * Measured in fix time, not wall time. Example: the mode switched when lastLocationTime was
   * 100000. A fix at 103000 gives 3000 and one at 106000 gives 6000. With no entry, for instance
   * after stopLocationTracking, the result is -1.
   */
  private long getModeElapsed()
  {
    return this.modeTimestamps.containsKey(modeState.getMode()) ?
           lastLocationTime - this.modeTimestamps.get(modeState.getMode()) : -1;
  }

  /**
   * Returns the lastLocationTime recorded when the mode started, or -1 for any mode that is not
   * current.
   */
  public long getModeTime(Mode mode)
  {
    return this.modeTimestamps.containsKey(mode) ? this.modeTimestamps.get(mode) : -1;
  }

  /**
   * Stops tracking and BLE discovery, unregisters the receivers and shuts down the executor.
   * Clearing instance makes the next getInstance() build a new service.
   */
  protected void release()
  {
    // Tracking is stopped first, so the periodic task is cancelled and motion listening ends
    // before the executor shuts down.
    stopLocationTracking();

    if (SdkContainer.get(context).isServiceEnabled())
    {
      stopBleDiscovery();
      // A non-null bleService means the binding completed, so only then is there a binding to
      // undo.
      if (bleService != null)
      {
        context.unbindService(bleConnection);
      }
    }
    context.unregisterReceiver(this.batteryReceiver);

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
    {
      context.unregisterReceiver(this.deviceIdleReceiver);
    }
    // Interrupts any running task and drops the queued ones, so this instance cannot schedule
    // tasks again.
    executor.shutdownNow();

    instance = null;
  }

  // ====================MotionListener===========================
  @Override
  public void onMotionDetected(double accel)
  {
    SdkLogger.log("PS onMotionDetected() aM=" + String.format("%.2f", accel), context, true, true);
    // Motion is handled once: listening stops here and is turned back on by the next start or
    // restart of tracking.
    stopMotionDetection();

    lastMotionTime = System.currentTimeMillis();
    // If tracking is still active nothing else is needed. Otherwise tracking resumes in the last
    // stored mode, because stopLocationTracking does not reset modeState.
    if (trackingActive) { return; }
    restartTracking();

    if (SdkContainer.get(context).isServiceEnabled())
    {
      resumeBleDiscovery();
    }
  }

  void bindBleService(Context context)
  {
    // BLE discovery needs API 18 or later. On older devices nothing is bound, and beacons stay in
    // pendingBeacons.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      if (bleService == null)
      {
        Intent i = new Intent(this.context, BlueDotBLEService.class);
        this.context.bindService(i, bleConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  //=======================================================BeaconListener=========================================
  void addBeaconInfo(BeaconModel beacon)
  {
    // With no bound service the beacon is queued instead of being lost, and the discovery callback
    // is not told.
    if (bleService != null)
    {
      bleService.addBeacon(beacon);
      if (beaconCallback != null) {beaconCallback.onDiscoveryUpdated();}
    }
    else
    {
      if (pendingBeacons == null) {pendingBeacons = new ArrayList<>();}
      pendingBeacons.add(beacon);
    }
  }

  @Override
  public void onBeaconsFound(Collection<BeaconEntry> beaconEntries, Location loc)
  {
    CopyOnWriteArrayList<BeaconListener> listeners = SdkContainer.get(context).getBeaconListeners();
    // A null location is replaced by the passive provider's last known fix. If that is also null,
    // no listener is told about the found beacons.
    if (loc == null) {loc = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);}
    if (loc != null)
    {
      for (BeaconListener beaconListener : listeners)
      {
        beaconListener.onBeaconsFound(beaconEntries, loc);
      }
    }
  }

  void stopLocationTracking()
  {
    SdkLogger.log("PS stopLocationTracking()", context, true, true);

    if (this.locationManager != null)
    {
      this.locationManager.removeUpdates(this);
    }

    if (this.fallbackProvider != null)
    {
      this.fallbackProvider.stop();
    }

    // Clearing the timestamps makes getModeElapsed return -1, so onModeChanged ignores requests
    // until a start method runs again. modeState itself keeps its value.
    modeTimestamps.clear();
    trackingActive = false;
    stopMotionDetection();
    cancelPeriodicTask();
  }

  @Override
  public void onBeaconAdded(BeaconModel beaconModel)
  {
    if (SdkContainer.get(context).isServiceEnabled())
    {
      addBeaconInfo(beaconModel);
    }
  }

  @Override
  public void onBeaconsUpdated(Collection<BeaconEntry> beaconEntries, Location loc)
  {
    CopyOnWriteArrayList<BeaconListener> listeners = SdkContainer.get(context).getBeaconListeners();
    // Unlike onBeaconsFound, listeners here are called even when no location could be found, and
    // then they receive null.
    if (loc == null) {loc = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);}
    for (BeaconListener beaconListener : listeners) {beaconListener.onBeaconsUpdated(beaconEntries, loc);}
  }

  public boolean isInMode(Mode mode)
  {
    return this.modeState.isInMode(mode);
  }


  //===================================================================ModeListener========================================================
  void startHighAccuracy()
  {
    // Returns at once when the service is already in HIGH mode. Otherwise the previous request is
    // removed first, so the two modes' update requests never overlap.
    if (!modeState.isInMode(Mode.HIGH))
    {
      SdkLogger.log("SDK_Mode_High", context, true, true);
      stopLocationTracking();

      if (locationManager != null)
      {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setBearingRequired(true);
        criteria.setSpeedRequired(true);
        criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);

        // Asks for updates at most once a second with no minimum distance. Callbacks arrive on the
        // main thread.
        this.locationManager.requestLocationUpdates(1000, 0, criteria, this, context.getMainLooper());
      }
      else if (fallbackProvider != null)
      {
        this.fallbackProvider.start(LocationManager.GPS_PROVIDER);
      }
      modeState.setMode(Mode.HIGH);
      this.modeTimestamps.clear();

      // The mode's start is the time of the last fix, which is 0 before any fix has been received.
      this.modeTimestamps.put(Mode.HIGH, this.lastLocationTime);

      trackingActive = true;
      schedulePeriodicTask();
      startMotionDetection();
    }
  }

  @Override
  public void onModeChanged(Mode mode)
  {
    // A request for the current mode does nothing.
    if (mode.equals(modeState.getMode())) { return; }

    // only switch once the current mode has been active for at least 5 seconds
    if (getModeElapsed() < 5000) {return;}

    switch(mode)
    {
      case HIGH : startHighAccuracy(); break;
      case LOW : startLowPower(); break;
      // NONE and any other mode leave tracking as it is.
      default : break;
    }
  }

  void startLowPower()
  {
    if (!modeState.isInMode(Mode.LOW))
    {
      SdkLogger.log("SDK_Mode_Low", context, true, true);
      stopLocationTracking();
      if (locationManager != null)
      {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // At least 10 s and 20 m between updates, using a coarse, low-power provider.
        this.locationManager.requestLocationUpdates(10000, 20, criteria, this, context.getMainLooper());
      }
      else if (fallbackProvider != null)
      {
        this.fallbackProvider.start(LocationManager.NETWORK_PROVIDER);
      }

      modeState.setMode(Mode.LOW);
      this.modeTimestamps.clear();

      this.modeTimestamps.put(Mode.LOW, this.lastLocationTime);

      trackingActive = true;
      schedulePeriodicTask();
      startMotionDetection();
    }
  }

  /**
   * Requests updates again for the stored mode without checking or changing modeState. For NONE
   * nothing is started, and trackingActive stays false.
   */
  void restartTracking()
  {
      Criteria criteria;

      switch(modeState.getMode())
      {
        case HIGH:

          SdkLogger.log("SDK_Mode_High", context, true, true);

          if (locationManager != null)
          {
            criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            criteria.setBearingRequired(true);
            criteria.setSpeedRequired(true);
            criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);

            this.locationManager.requestLocationUpdates(1000, 0, criteria, this, context.getMainLooper());
          }
          else if (fallbackProvider != null)
          {
            this.fallbackProvider.start(LocationManager.GPS_PROVIDER);
          }

          // Resets the mode's start time, so the 5-second hold in onModeChanged counts again from
          // this restart.
          this.modeTimestamps.clear();
          this.modeTimestamps.put(Mode.HIGH, this.lastLocationTime);

          trackingActive = true;
          schedulePeriodicTask();
          startMotionDetection();
          break;

        case LOW:

          SdkLogger.log("SDK_Mode_Low", context, true, true);

          if (locationManager != null)
          {
            criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            this.locationManager.requestLocationUpdates(10000, 20, criteria, this, context.getMainLooper());
          }
          else if (fallbackProvider != null)
          {
            this.fallbackProvider.start(LocationManager.NETWORK_PROVIDER);
          }

          this.modeTimestamps.clear();
          this.modeTimestamps.put(Mode.LOW, this.lastLocationTime);

          trackingActive = true;
          schedulePeriodicTask();
          startMotionDetection();
          break;

        default:
      }
  }

  void stopBleDiscovery()
  {
    if (bleService != null)
    {
      bleService.stopDiscovery();
      if (beaconCallback != null) {beaconCallback.onDiscoveryPaused();}
    }
  }

  void resumeBleDiscovery()
  {
    if (bleService != null)
    {
      bleService.resumeDiscovery();
      if (beaconCallback != null) {beaconCallback.onDiscoveryUpdated();}
    }
  }

  //============================================LocationListener======================================================
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  public void onProviderEnabled(String provider) {}

  @Override
  public void onProviderDisabled(String provider)
  {
  }

  @Override
  public void onLocationChanged(Location location)
  {
    // The filter's output replaces the received fix. The received location is not passed to the
    // filter, so its output alone decides what is used, and a null result drops the update.
    if (this.locationFilter != null)
    {
      location = this.locationFilter.filter(getElapsedTime());
    }

    if (location != null)
    {
      // Recorded for every fix that gets past the filter, bounce fixes included.
      this.lastLocationTimes.put(modeState.getMode(), location.getTime());

      LocationUpdate update = new LocationUpdate(location);
      // Only HIGH-mode fixes reach the sink, and only while upload is enabled in the config.
      if (isUploadEnabled() && this.modeState.isInMode(Mode.HIGH))
      {
        locationSink.accept(update);
      }

      SdkLogger.log("SDK_Location_Update,"
                        + String.format("%.6f,%.6f,%.2f,", location.getLatitude(), location.getLongitude(), location.getAccuracy())
                        + location.getProvider() + "," + update.getType() + ", " + (update.getSource() == null ? "" : update.getSource()) + ","
                        + (location.hasSpeed() ? String.format("%.2f", location.getSpeed()) : "") + ","
                        + (location.hasBearing() ? String.format("%.2f", location.getBearing()) : ""),
                    context, true, true);

      // bounce fixes are only logged; they do not update the last location time
      if (update.getType() != LocationUpdateType.HighAccuracyBounce)
      {
        // This time is the reference that getModeElapsed measures from and that the start methods
        // record.
        this.lastLocationTime = location.getTime();

        // pass the location on to the uploader, the history and the registered callbacks

        CopyOnWriteArrayList<LocationCallback> callbacks = SdkContainer.get(context).getLocationCallbacks();

        // The uploader, the history and the callbacks all receive the location object itself, not
        // the LocationUpdate wrapper.
        LocationUploader.get(context).sendLocation(location);

        LocationHistory.getInstance().record(location);

        for (LocationCallback callback : callbacks)
        {
          callback.onLocationUpdate(location);
        }
      }
    }
  }
}
