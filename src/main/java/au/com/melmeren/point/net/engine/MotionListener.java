/*
 * Single callback whose one argument, accel, comes from the caller's motion sensing.
 */
package au.com.melmeren.point.net.engine;

/**
 * Told when the device moves.
 */
interface MotionListener {
    void onMotionDetected(double accel);
}
