/*
 * Turns each idle-state broadcast into a call on the PointService given at construction; the
 * receiver keeps no state of its own, so every broadcast is judged afresh.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Stops tracking when the device goes idle, and restarts it in the same mode when it wakes.
 */
final class DeviceIdleReceiver extends BroadcastReceiver {
    private final PointService pointService;

    DeviceIdleReceiver(PointService pointService) {
        this.pointService = pointService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The intent is never read: the idle state is asked of PowerManager at delivery, so any
        // broadcast that reaches this receiver leads to either a stop or a restart.
        if (powerManager.isDeviceIdleMode()) {
            SdkLogger.log("PS device idle", context, true, true);
            pointService.stopLocationTracking();
        } else {
            SdkLogger.log("PS device active", context, true, true);
            pointService.restartTracking();
        }
    }
}
