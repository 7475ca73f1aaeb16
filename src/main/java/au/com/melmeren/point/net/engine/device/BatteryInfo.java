/*
 * Reads the battery charge from the sticky battery-changed broadcast, which registering a null
 * receiver returns without subscribing to later broadcasts.
 */
package au.com.melmeren.point.net.engine.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The battery's charge in percent, -1 when unknown.
 */
public final class BatteryInfo {

    public static int getBatteryLevel(Context context) {
        Intent status = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return status == null ? -1 : getBatteryLevel(status);
    }

    public static int getBatteryLevel(Intent status) {
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percent, rounded down: level 37 of scale 50 gives 74; a missing level, or a
        // scale of zero or less, gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }
}
