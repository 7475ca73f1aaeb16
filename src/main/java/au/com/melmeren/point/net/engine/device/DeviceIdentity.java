/*
 * Returns ANDROID_ID when the system has one; otherwise a random UUID kept in its own preferences
 * file, made on the first such call and reused after.
 */
package au.com.melmeren.point.net.engine.device;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device's id: ANDROID_ID, or where there is none an id made once and kept.
 */
public final class DeviceIdentity {

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            android.content.SharedPreferences preferences = context.getSharedPreferences("au.com.melmeren.point.device", Context.MODE_PRIVATE);
            id = preferences.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // apply updates the in-memory preferences at once, so the next call in this
                // process reads the same id.
                preferences.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }
}
