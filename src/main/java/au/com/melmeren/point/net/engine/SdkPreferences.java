/*
 * Wraps one SharedPreferences file, named by GlobalValueStore.PREFERENCES, behind a lazily made
 * singleton. The last location is stored as JSON through NetworkTask.GSON and read back the same
 * way; the minimum distance is only read here.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.SharedPreferences;

import au.com.melmeren.point.net.engine.location.LocationRecord;

/**
 * The engine's persisted values: the last location that rules were downloaded for, and the
 * minimum distance in metres.
 */
final class SdkPreferences {
    private static final String KEY_LAST_LOCATION = "last_location";
    private static final String KEY_MIN_DISTANCE = "min_distance";
    private static SdkPreferences instance;
    private final SharedPreferences preferences;

    private SdkPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(GlobalValueStore.PREFERENCES, Context.MODE_PRIVATE);
    }

    static SdkPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new SdkPreferences(context);
        }
        return instance;
    }

    int getMinDistance() {
        // 500 metres when the key was never written.
        return preferences.getInt(KEY_MIN_DISTANCE, 500);
    }

    /**
     * The saved location, or one at 0,0 from time 0 when none was saved.
     */
    LocationRecord getLastLocation() {
        String saved = preferences.getString(KEY_LAST_LOCATION, null);
        if (saved == null) {
            // Time 0 and speed -1 mark this default, so a real fix has a later time than it.
            return new LocationRecord(0, 0, 0, -1, "passive");
        }
        return NetworkTask.GSON.fromJson(saved, LocationRecord.class);
    }

    void saveLocation(LocationRecord location) {
        // apply makes the value visible in memory at once and writes it to disk in the background.
        preferences.edit().putString(KEY_LAST_LOCATION, NetworkTask.GSON.toJson(location)).apply();
    }
}
