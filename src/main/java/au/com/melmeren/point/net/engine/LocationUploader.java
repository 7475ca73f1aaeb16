/*
 * Batches the pending fixes from DefaultLocationSink into one JSON body and posts it on a single
 * background thread, so uploads run one at a time in the order they were queued. The location
 * argument is not sent itself: a call only sends whatever the sink returns. Both the response code
 * and any IOException are only logged.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.location.Location;

import au.com.melmeren.point.net.engine.location.DefaultLocationSink;
import au.com.melmeren.point.net.engine.location.LocationUpdate;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * While the configuration enables upload, sends the fixes that the location sink took to the
 * rules server's "locations" path, with the install reference.
 */
final class LocationUploader {
    private static LocationUploader instance;
    private final Context context;
    /**
     * With one thread, two calls' posts never overlap and reach the server in the order they were
     * queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private LocationUploader(Context context) {
        this.context = context.getApplicationContext();
    }

    static LocationUploader get(Context context) {
        if (instance == null) {
            instance = new LocationUploader(context);
        }
        return instance;
    }

    void sendLocation(Location location) {
        // Checked before takePending, so while upload is off the sink is not touched.
        if (!SdkContainer.get(context).getConfig().isUploadEnabled()) return;
        final List<LocationUpdate> updates = DefaultLocationSink.takePending();
        if (updates.isEmpty()) return;
        final List<Map<String, Object>> fixes = new ArrayList<>();
        for (LocationUpdate update : updates) {
            // Each fix becomes a flat map of five fields, which Gson writes as one JSON object,
            // with the numbers as JSON numbers.
            Location fix = update.getLocation();
            Map<String, Object> item = new HashMap<>();
            item.put("time", fix.getTime());
            item.put("latitude", fix.getLatitude());
            item.put("longitude", fix.getLongitude());
            item.put("accuracy", fix.getAccuracy());
            item.put("provider", fix.getProvider());
            fixes.add(item);
        }
        final Map<String, Object> body = new HashMap<>();
        // The install reference is read on the calling thread at the time of the call, not when
        // the post runs.
        body.put("installRef", ServiceManager.getInstance(context).getInstallRef());
        body.put("fixes", fixes);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = NetworkTask.post(SdkSettings.get(context).getRulesUrl() + "locations", NetworkTask.GSON.toJson(body));
                    SdkLogger.log("LU uploaded " + fixes.size() + " fixes: " + connection.getResponseCode(), context, true, true);
                    // Only the response code is read; the response body is never consumed before
                    // the connection is disconnected.
                    connection.disconnect();
                } catch (IOException e) {
                    SdkLogger.log("LU upload failed: " + e, context, true, true);
                }
            }
        });
    }
}
