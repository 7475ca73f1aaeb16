/*
 * Polls the LocationManager on the main looper: start posts a runnable that reads the provider's
 * last known fix, delivers it only when its time is newer than the last one delivered, then
 * reposts itself after interval. stop removes the pending run and so ends the chain, and the
 * listener is always called on the main thread.
 */
package au.com.melmeren.point.net.engine.provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * A location source for devices where location updates can't be requested: it reads the
 * provider's last known fix every interval and delivers each newer one to the listener.
 */
public class FallbackLocationProvider {
    private final LocationManager locationManager;
    private final LocationListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = 5000;
    /**
     * -1 lets the first fix through; start doesn't reset it, so after a restart a fix no newer
     * than the last delivered is still skipped.
     */
    private long lastTime = -1;
    private String provider;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && location.getTime() > lastTime) {
                    lastTime = location.getTime();
                    listener.onLocationChanged(location);
                }
            } catch (SecurityException ignored) {
            }
            // Reposted even after a SecurityException, so polling goes on without the permission
            // until stop.
            handler.postDelayed(this, interval);
        }
    };

    public FallbackLocationProvider(Context context, LocationListener listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    /**
     * Milliseconds between two reads.
     */
    public void setConfig(long interval) {
        // Takes effect from the next repost, not for the run already pending.
        this.interval = interval;
    }

    public void start(String provider) {
        // Stopping first keeps a single chain; two start calls would otherwise poll twice as
        // often.
        stop();
        this.provider = provider;
        handler.post(poll);
    }

    public void stop() {
        handler.removeCallbacks(poll);
    }
}
