/*
 * Reads and writes the SDK's few persisted values in one private SharedPreferences file through a
 * single lazily made instance; writes use apply, so they show in memory at once and reach disk in
 * the background.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's persisted values: the install reference and the zones that the app disabled. The
 * install reference that the app gives (AuthenticationStore) stands before the one made here.
 */
final class GlobalValueStore {
    static final String PREFERENCES = "au.com.melmeren.point";
    static final String KEY_INSTALL_REF = "install_ref";
    static final String KEY_APP_INSTALL_REF = "app_install_ref";
    private static final String KEY_ZONE_DISABLED = "zone_disabled_";

    private static GlobalValueStore instance;
    private final SharedPreferences preferences;

    private GlobalValueStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static GlobalValueStore getInstance(Context context) {
        if (instance == null) {
            instance = new GlobalValueStore(context);
        }
        return instance;
    }

    String getInstallRef() {
        // install_ref is read only when app_install_ref is absent; with neither key stored the
        // result is null.
        return preferences.getString(KEY_APP_INSTALL_REF, preferences.getString(KEY_INSTALL_REF, null));
    }

    void setInstallRef(String installRef) {
        preferences.edit().putString(KEY_INSTALL_REF, installRef).apply();
    }

    boolean isZoneDisabled(String zoneId) {
        // One key per zone, the prefix followed by the zone id; a zone never written reads as
        // enabled.
        return preferences.getBoolean(KEY_ZONE_DISABLED + zoneId, false);
    }

    void setZoneDisabled(String zoneId, boolean disabled) {
        preferences.edit().putBoolean(KEY_ZONE_DISABLED + zoneId, disabled).apply();
    }
}
