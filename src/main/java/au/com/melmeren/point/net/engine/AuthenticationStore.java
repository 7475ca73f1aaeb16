/*
 * Wraps the SDK's private SharedPreferences file as a lazily created, process-wide instance; the
 * file is shared with GlobalValueStore through its PREFERENCES name and install-reference key.
 * Writers use apply, so later reads see new values at once while the disk write happens in the
 * background. Getters return null for anything never stored.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The persisted credentials, the install reference that the app gave, and the app's service that
 * the SDK starts when the system restarts the point service.
 */
final class AuthenticationStore {
    private static final String KEY_API_ID = "api_id";
    private static final String KEY_API_SECRET = "api_secret";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_SERVICE_CLASS = "service_class";

    private static AuthenticationStore instance;
    private final SharedPreferences preferences;

    private AuthenticationStore(Context context) {
        // Uses the application context, so the singleton keeps no activity or service context
        // alive.
        preferences = context.getApplicationContext().getSharedPreferences(GlobalValueStore.PREFERENCES, Context.MODE_PRIVATE);
    }

    static AuthenticationStore getInstance(Context context) {
        if (instance == null) {
            instance = new AuthenticationStore(context);
        }
        return instance;
    }

    void setCredentials(String apiId, String apiSecret, String appId) {
        preferences.edit().putString(KEY_API_ID, apiId).putString(KEY_API_SECRET, apiSecret)
                .putString(KEY_APP_ID, appId).apply();
    }

    /**
     * null removes the app's install reference, so the SDK's own one is used.
     */
    void setInstallRef(String installRef) {
        preferences.edit().putString(GlobalValueStore.KEY_APP_INSTALL_REF, installRef).apply();
    }

    void registerServiceClass(Class cls) {
        // Stores the class name, since a Class cannot be persisted; null clears the registration.
        preferences.edit().putString(KEY_SERVICE_CLASS, cls == null ? null : cls.getName()).apply();
    }

    String getApiId() {
        return preferences.getString(KEY_API_ID, null);
    }

    String getApiSecret() {
        return preferences.getString(KEY_API_SECRET, null);
    }

    String getAppId() {
        return preferences.getString(KEY_APP_ID, null);
    }

    /**
     * Starts the service class that the app registered, if any.
     */
    void startRegisteredService(Context context) {
        String name = preferences.getString(KEY_SERVICE_CLASS, null);
        if (name == null) return;
        try {
            // Loads the class by its stored name, so a renamed or removed class fails here and is
            // logged instead of thrown.
            context.startService(new Intent(context, Class.forName(name)));
        } catch (ClassNotFoundException e) {
            SdkLogger.log("AS registered service not found: " + name, context, true, true);
        }
    }
}
