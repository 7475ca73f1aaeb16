/*
 * Reads SDK settings from the application's manifest meta-data under the prefix
 * au.com.melmeren.point., and a JVM system property of the same name takes precedence. The
 * meta-data bundle is loaded once, when the singleton is first made, which is also when the
 * FILTER_ROUTE setting is handed to LocationFilter. The credentials are read from
 * AuthenticationStore on every call, not from the bundle.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import au.com.melmeren.point.net.engine.provider.LocationFilter;

/**
 * The credentials as stored, the app's version, and the SDK's settings: the application's
 * meta-data named au.com.melmeren.point.NAME, where a system property of the same name stands
 * before it (RULES_URL, the rules server; FALLBACK_ENABLED and FALLBACK_INTERVAL, the fallback
 * location provider; FILTER_ROUTE, the location filter).
 */
final class SdkSettings {
    private static final String PREFIX = "au.com.melmeren.point.";
    private static SdkSettings instance;
    private final Context context;
    private final Bundle metaData;

    private SdkSettings(Context context) {
        this.context = context.getApplicationContext();
        Bundle data = null;
        try {
            ApplicationInfo info = this.context.getPackageManager()
                    .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            data = info.metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A missing package or absent meta-data leaves an empty bundle, so every setting then
        // resolves to its system property or null.
        metaData = data == null ? new Bundle() : data;
        // The route is parsed only here, on the first get, so a later change to the setting isn't
        // seen by LocationFilter.
        LocationFilter.setRoute(getSetting("FILTER_ROUTE"));
    }

    static SdkSettings get(Context context) {
        if (instance == null) {
            instance = new SdkSettings(context);
        }
        return instance;
    }

    String getSetting(String name) {
        Object value = metaData.get(PREFIX + name);
        // Meta-data values of any type are turned into text, so a boolean true becomes "true";
        // that text is only the default, returned when no system property of the name exists.
        return System.getProperty(PREFIX + name, value == null ? null : String.valueOf(value));
    }

    String getApiId() {
        return AuthenticationStore.getInstance(context).getApiId();
    }

    String getAppId() {
        return AuthenticationStore.getInstance(context).getAppId();
    }

    String getAppKey() {
        return AuthenticationStore.getInstance(context).getApiSecret();
    }

    String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // null when the package can't be found.
            return null;
        }
    }

    String getRulesUrl() {
        return getSetting("RULES_URL");
    }

    boolean isFallbackEnabled() {
        // Only a value equal to true, ignoring case, enables the fallback; a missing setting gives
        // false.
        return Boolean.parseBoolean(getSetting("FALLBACK_ENABLED"));
    }

    /**
     * Milliseconds between the fallback provider's fixes.
     */
    long getFallbackConfig() {
        String interval = getSetting("FALLBACK_INTERVAL");
        // 5000 ms when unset; text that isn't a whole number throws NumberFormatException.
        return interval == null ? 5000 : Long.parseLong(interval);
    }
}
