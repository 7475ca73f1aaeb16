/*
 * Singleton listener on the accelerometer and, when the device has one, the magnetometer. Each
 * accelerometer sample updates a decaying sum of changes in acceleration magnitude and calls the
 * registered MotionListener while that sum exceeds a threshold. Every sample of either sensor then
 * rebuilds a rotation matrix from the latest pair of readings and passes it to OrientationTracker.
 * startListening must come first; stopListening unregisters both sensors and drops the listener.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tracks accelerometer and magnetometer values, reporting the smoothed change of the
 * acceleration magnitude and the current rotation matrix.
 */
final class MotionSensor implements SensorEventListener {
    private static final String TAG = MotionSensor.class.getSimpleName();

    private static MotionSensor instance;
    private Context context;
    private boolean listening;


    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorManager sensorManager;
    private MotionListener listener;
    private boolean available = false;
    private float previousMagnitude;
    private float magnitude;
    private float smoothedDelta;
    private OrientationTracker orientationTracker;
    private float[] accelerometerValues = new float[3];
    private float[] magneticValues = new float[3];
    private float[] rotationMatrix;
    /**
     * Motion is reported when the smoothed delta exceeds this value, in the accelerometer's m/s².
     */
    private float threshold = 0.18f;
    private int sampleCount;

    private MotionSensor(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null) {
            setAvailable(true);
        }
        orientationTracker = OrientationTracker.getInstance(context);
    }

    /**
     * Lazy and not synchronized; the context from the first call is the one kept.
     */
    protected static MotionSensor getInstance(Context context) {
        if (instance == null) {
            instance = new MotionSensor(context);
        }

        return instance;
    }

    protected void stopListening() {
        if (listening) {
            sensorManager.unregisterListener(this);
            listening = false;
            listener = null;
        }
    }

    protected void startListening(MotionListener listener) {
        if (isAvailable() && !listening) {
            smoothedDelta = 0.0f;
            // Starting both magnitudes at standard gravity keeps the first delta near zero for a
            // device at rest, instead of a jump from 0 to about 9.8.
            previousMagnitude = SensorManager.STANDARD_GRAVITY;
            magnitude = SensorManager.STANDARD_GRAVITY;
            sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);

            if (null != magnetometer)
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);

            listening = true;
            sampleCount = 0;
        }
        // The listener is replaced even when already listening, so the latest caller receives the
        // notifications.
        this.listener = listener;
    }

    protected void setAvailable(boolean avail) {
        available = avail;
    }

    protected boolean isAvailable() {
        return available;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // ignore
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Logs on the first sample and then once every 166 samples.
        if(sampleCount % 166 == 0) {
            SdkLogger.log("ME onSensorChanged", context, false, true);
        }
        sampleCount++;
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];
        float delta;
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(sensorEvent.values, 0, accelerometerValues, 0, 3);
            previousMagnitude = magnitude;
            magnitude = (float) Math.sqrt((x * x) +
                    (y * y) +
                    (z * z));
            delta = magnitude - previousMagnitude;
            // Each step keeps 90% of the previous sum and adds the new delta. For example, 0.10
            // followed by a delta of 0.05 gives 0.14, still under the 0.18 threshold. The absolute
            // value then keeps the sum non-negative.
            smoothedDelta = smoothedDelta * 0.90f + delta;
            smoothedDelta = Math.abs(smoothedDelta);

            if (smoothedDelta > threshold && null != listener) {
                listener.onMotionDetected(smoothedDelta);
            }
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(sensorEvent.values, 0, magneticValues, 0, 3);
        }
        // A new array is built each time so that the matrix already passed to OrientationTracker
        // is not overwritten. When getRotationMatrix fails, as it can before both sensors have
        // reported, nothing is passed on.
        rotationMatrix = new float[16];
        boolean success = SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues);
        if (success) {
            orientationTracker.onRotationMatrix(rotationMatrix);
        }
    }
}
