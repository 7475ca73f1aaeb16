/*
 * Converts a rotation matrix into three angles through SensorManager.getOrientation, writing them
 * into one shared array.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.hardware.SensorManager;

/**
 * The device's orientation (azimuth, pitch, roll in radians) from the latest rotation matrix.
 */
final class OrientationTracker {
    private static OrientationTracker instance;
    private final float[] orientation = new float[3];

    static OrientationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new OrientationTracker();
        }
        return instance;
    }

    void onRotationMatrix(float[] rotationMatrix) {
        // The write happens under the array's own lock, so a reader locking the same array sees
        // all three angles from one matrix.
        synchronized (orientation) {
            SensorManager.getOrientation(rotationMatrix, orientation);
        }
    }
}
