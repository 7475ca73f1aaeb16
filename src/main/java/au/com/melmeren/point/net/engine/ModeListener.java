/*
 * Single callback carrying the chosen mode; PointEngineListener extends it.
 */
package au.com.melmeren.point.net.engine;

/**
 * Told of the tracking mode to use.
 */
interface ModeListener {
    void onModeChanged(Mode mode);
}
