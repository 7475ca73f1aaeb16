/*
 * Logs the battery level of each broadcast it receives, which BatteryInfo reads from the intent,
 * through SdkLogger using the owning PointService's context.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.melmeren.point.net.engine.device.BatteryInfo;

/**
 * Logs the battery level as it changes.
 */
final class BatteryReceiver extends BroadcastReceiver {
    private final PointService pointService;

    BatteryReceiver(PointService pointService) {
        this.pointService = pointService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The label and the level are joined by a comma into one log line.
        SdkLogger.log("SDK_Device_Battery_Level," + BatteryInfo.getBatteryLevel(intent), pointService.context, true, true);
    }
}
