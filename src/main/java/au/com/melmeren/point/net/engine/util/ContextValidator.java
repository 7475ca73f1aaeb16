/*
 * True when the context is non-null and returns a non-null application context.
 */
package au.com.melmeren.point.net.engine.util;

import android.content.Context;

/**
 * Whether a context can serve the SDK: it exists and reaches its application.
 */
public final class ContextValidator {

    public static boolean isValid(Context context) {
        return context != null && context.getApplicationContext() != null;
    }
}
