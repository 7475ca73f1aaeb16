/*
 * A process-wide holder, made lazily from the first context given, through which the engines share
 * the current configuration and two listener lists. The configuration starts as a default
 * Configuration, so getConfig returns null only after setConfig has been given null.
 */
package au.com.melmeren.point.net.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import au.com.melmeren.network.api.model.response.Configuration;
import au.com.melmeren.point.beacon.BeaconListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the engines share: the configuration from the rules server and the listeners of fixes and
 * beacon sightings.
 */
final class SdkContainer {
    private static SdkContainer instance;
    private final Context context;
    /**
     * volatile, so a configuration set on one thread is seen whole by readers on other threads.
     */
    private volatile Configuration config = new Configuration();
    /**
     * Copy-on-write lists let listeners be added or removed while another thread iterates them;
     * callers receive the lists themselves, not copies.
     */
    private final CopyOnWriteArrayList<BeaconListener> beaconListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<LocationCallback> locationCallbacks = new CopyOnWriteArrayList<>();

    private SdkContainer(Context context) {
        this.context = context.getApplicationContext();
    }

    static SdkContainer get(Context context) {
        if (instance == null) {
            instance = new SdkContainer(context);
        }
        return instance;
    }

    Configuration getConfig() {
        return config;
    }

    void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Whether the beacon service can run: the device has Bluetooth and it is on.
     */
    boolean isServiceEnabled() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without Bluetooth gives a null manager or adapter, which counts as off.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    CopyOnWriteArrayList<BeaconListener> getBeaconListeners() {
        return beaconListeners;
    }

    CopyOnWriteArrayList<LocationCallback> getLocationCallbacks() {
        return locationCallbacks;
    }
}
