/*
 * Buffers SDK log lines in memory, each prefixed with the epoch milliseconds and a comma, and can
 * also echo them to logcat. log fills a static queue capped at MAX_LINES, getDiagnostics reads its
 * newest entries, and flush appends the queue to a file and empties it; all three use the queue's
 * lock. flush needs an application context, which any earlier log call with a non-null context
 * supplies.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * The SDK's log: kept lines (keep) are held for getDiagnostics and written by flush to
 * point_sdk.log in the app's files folder; printed lines (print) go to logcat while
 * ServiceManager.DEBUG_MODE is on.
 */
final class SdkLogger {
    private static final String TAG = "BDPoint";
    private static final int MAX_LINES = 200;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    /**
     * Remembered from the latest log call that passed a context; a null context keeps the earlier
     * one.
     */
    private static Context appContext;

    static void log(String message, Context context, boolean keep, boolean print) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        if (print && ServiceManager.DEBUG_MODE) {
            Log.d(TAG, message);
        }
        if (keep) {
            synchronized (lines) {
                // When the queue is full the oldest line is dropped, so at most 200 are held.
                if (lines.size() == MAX_LINES) lines.removeFirst();
                lines.addLast(System.currentTimeMillis() + "," + message);
            }
        }
    }

    /**
     * The last count kept lines, oldest first.
     */
    static String getDiagnostics(int count) {
        StringBuilder result = new StringBuilder();
        synchronized (lines) {
            Iterator<String> it = lines.descendingIterator();
            for (int i = 0; i < count && it.hasNext(); i++) {
                // Iterating newest-first and inserting at the front gives oldest-first: with lines
                // A to E and count 3 the result is C, D, E; a count of 0 or less gives an empty
                // string.
                result.insert(0, it.next() + "\n");
            }
        }
        return result.toString();
    }

    /**
     * Appends the kept lines to the log file and lets them go.
     */
    static void flush() {
        if (appContext == null) return;
        synchronized (lines) {
            try (FileWriter writer = new FileWriter(new File(appContext.getFilesDir(), "point_sdk.log"), true)) {
                for (String line : lines) writer.write(line + "\n");
                // Cleared only after every line was written; if writing fails the lines stay
                // queued for the next flush.
                lines.clear();
            } catch (IOException e) {
                Log.w(TAG, "flush failed", e);
            }
        }
    }
}
