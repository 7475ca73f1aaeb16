/*
 * Forwards each broadcast to the ServiceManager it was built with, storing the intent in
 * receivedIntent first so that the field already holds it when handleIntent is called.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the point service's status broadcasts to ServiceManager.
 */
final class ServiceStatusReceiver extends BroadcastReceiver {
    private final ServiceManager serviceManager;

    ServiceStatusReceiver(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        serviceManager.receivedIntent = intent;
        serviceManager.handleIntent();
    }
}
