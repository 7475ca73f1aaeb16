/*
 * Three maps keyed by upper-cased MAC address hold the added beacons, the latest entry of each
 * beacon in sight, and when each was last seen. Scan results enter through onSighting, which drops
 * unknown addresses and reports first sightings; a sweep on the main looper every SWEEP_MILLIS
 * expires stale beacons and reports the rest. Callers bind, add beacons and set the listener, then
 * call resumeDiscovery; onDestroy stops discovery.
 */
package au.com.melmeren.point.beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.beacon.BeaconEntry;
import au.com.melmeren.application.model.beacon.BeaconModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans for the added beacons with the platform's BluetoothLeScanner while discovery runs. A
 * result whose MAC address is an added beacon's is a sighting: a beacon newly in sight goes to
 * onBeaconsFound; every few seconds the beacons still in sight go to onBeaconsUpdated, and one
 * not seen for LOST_AFTER_MILLIS is out of sight. Both carry the device's last known fix.
 */
public class BlueDotBLEService extends Service {
    static final long SWEEP_MILLIS = 5000;
    /**
     * A beacon last seen at t=0 survives the sweep at 5 s and is dropped by the first sweep at or
     * after 10 s, so it leaves sight 10 to 15 s after its last result.
     */
    static final long LOST_AFTER_MILLIS = 10000;
    /**
     * The signal at 1 m, in dBm, for a beacon whose rules data gives none.
     */
    static final int DEFAULT_TX_POWER = -59;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * ConcurrentHashMap lets the sweep iterate and remove entries while onSighting writes, without
     * ConcurrentModificationException.
     */
    private final Map<String, BeaconModel> beacons = new ConcurrentHashMap<>();
    private final Map<String, BeaconEntry> inSight = new ConcurrentHashMap<>();
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    private BeaconListener listener;
    private boolean discovering;

    public class LocalBinder extends Binder {
        public BlueDotBLEService getService() {
            return BlueDotBLEService.this;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onSighting(result.getDevice().getAddress(), result.getRssi());
        }
    };

    private final Runnable sweep = new Runnable() {
        @Override
        public void run() {
            // The elapsed-realtime clock keeps counting in deep sleep and ignores wall-clock
            // changes, so the ages computed from it stay consistent.
            long now = SystemClock.elapsedRealtime();
            Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> seen = it.next();
                if (now - seen.getValue() >= LOST_AFTER_MILLIS) {
                    inSight.remove(seen.getKey());
                    it.remove();
                }
            }
            // Sends a snapshot copy on every sweep, even when the set is empty or unchanged.
            if (listener != null) listener.onBeaconsUpdated(new ArrayList<>(inSight.values()), lastKnown());
            // The runnable reposts itself, so the sweep repeats until stopDiscovery removes its
            // callbacks.
            handler.postDelayed(this, SWEEP_MILLIS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopDiscovery();
        super.onDestroy();
    }

    public void setBeaconListener(BeaconListener listener) {
        this.listener = listener;
    }

    public void addBeacon(BeaconModel beacon) {
        // The map is keyed by the upper-cased MAC so scan addresses match whatever case the rules
        // data used; a null MAC is dropped, and a repeated MAC replaces the earlier beacon.
        if (beacon.getMacAddress() != null) beacons.put(beacon.getMacAddress().toUpperCase(), beacon);
    }

    public void stopDiscovery() {
        BluetoothLeScanner scanner = getScanner();
        // stopScan runs only when a scan was started and Bluetooth is still usable; the sweep is
        // cancelled either way.
        if (discovering && scanner != null) scanner.stopScan(scanCallback);
        handler.removeCallbacks(sweep);
        discovering = false;
    }

    public void resumeDiscovery() {
        // Repeated calls while scanning do nothing, so the sweep is never posted twice.
        if (discovering) return;
        BluetoothLeScanner scanner = getScanner();
        // If Bluetooth is off or missing, discovering stays false, so a later call can still start
        // the scan.
        if (scanner == null) return;
        scanner.startScan(scanCallback);
        handler.postDelayed(sweep, SWEEP_MILLIS);
        discovering = true;
    }

    void onSighting(String macAddress, int rssi) {
        BeaconModel beacon = beacons.get(macAddress.toUpperCase());
        if (beacon == null) return;
        int txPower = beacon.getTxPower() == 0 ? DEFAULT_TX_POWER : beacon.getTxPower();
        BeaconEntry entry = new BeaconEntry(beacon, rssi, proximity(rssi, txPower));
        lastSeen.put(macAddress.toUpperCase(), SystemClock.elapsedRealtime());
        // put returns the previous entry, and null means the beacon was not in sight, so only that
        // first sighting goes to onBeaconsFound; later sightings just replace the entry that
        // sweeps report.
        if (inSight.put(macAddress.toUpperCase(), entry) == null && listener != null) {
            listener.onBeaconsFound(Collections.singletonList(entry), lastKnown());
        }
    }

    /**
     * From the distance that the signal's loss gives (free space: 10^((txPower - rssi) / 20)
     * metres): under 0.5 m Immediate, under 4 m Near, else Far; no signal (0) is Unknown.
     */
    static Proximity proximity(int rssi, int txPower) {
        if (rssi == 0) return Proximity.Unknown;
        // With txPower -59: rssi -50 gives 10^(-0.45), about 0.35 m, so Immediate; rssi -65 gives
        // 10^0.3, about 2.0 m, so Near; rssi -80 gives 10^1.05, about 11.2 m, so Far.
        double meters = Math.pow(10, (txPower - rssi) / 20.0);
        if (meters < 0.5) return Proximity.Immediate;
        if (meters < 4) return Proximity.Near;
        return Proximity.Far;
    }

    /**
     * The device's last known fix, which goes with each sighting; null when it has none.
     */
    private Location lastKnown() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // PASSIVE_PROVIDER only reads fixes that other requests produced and starts no
            // location work; missing location permission raises SecurityException, which yields
            // null.
            return manager == null ? null : manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    private BluetoothLeScanner getScanner() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }
}
