/*
 * Holds one immutable speed in metres per second, set at construction.
 */
package au.com.melmeren.point.net.engine;

/**
 * A speed in metres per second.
 */
final class SpeedInfo {
    private final float speed;

    SpeedInfo(float speed) {
        this.speed = speed;
    }

    float getSpeed() {
        return speed;
    }
}
