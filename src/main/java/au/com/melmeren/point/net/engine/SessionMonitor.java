/*
 * Measures a session on the elapsed-realtime clock, which changes to the wall clock don't move,
 * and on stop logs its whole seconds as a line that is both kept and printed.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.os.SystemClock;

/**
 * Times the point service's session and logs its length when it ends.
 */
final class SessionMonitor {
    private static SessionMonitor instance;
    private final Context context;
    /**
     * -1 means no session is running; stop without start, or a second stop, logs nothing.
     */
    private long startTime = -1;

    private SessionMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    static SessionMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new SessionMonitor(context);
        }
        return instance;
    }

    void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    void stop() {
        if (startTime >= 0) {
            // Whole seconds, rounded down: 125,900 ms logs s=125.
            SdkLogger.log("SDK_Session_Duration,s=" + (SystemClock.elapsedRealtime() - startTime) / 1000, context, true, true);
            startTime = -1;
        }
    }
}
