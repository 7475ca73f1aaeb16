/*
 * Collects accepted location updates in one static list shared by every instance, which
 * takePending drains.
 */
package au.com.melmeren.point.net.engine.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the accepted fixes until the uploader takes them.
 */
public class DefaultLocationSink implements LocationSink {
    private static final List<LocationUpdate> pending = new ArrayList<>();

    @Override
    public void accept(LocationUpdate update) {
        synchronized (pending) {
            pending.add(update);
        }
    }

    /**
     * The fixes accepted since the last call.
     */
    public static List<LocationUpdate> takePending() {
        synchronized (pending) {
            // Copying and clearing happen under the same lock as accept, so an update added
            // meanwhile lands in this batch or the next and is never lost.
            List<LocationUpdate> taken = new ArrayList<>(pending);
            pending.clear();
            return taken;
        }
    }
}
