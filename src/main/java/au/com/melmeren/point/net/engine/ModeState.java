/*
 * A plain holder of one Mode, starting at NONE; isInMode compares by identity, which is exact for
 * enum constants.
 */
package au.com.melmeren.point.net.engine;

/**
 * The tracking mode that PointService is in.
 */
final class ModeState {
    private Mode mode = Mode.NONE;

    void setMode(Mode mode) {
        this.mode = mode;
    }

    Mode getMode() {
        return mode;
    }

    boolean isInMode(Mode mode) {
        return this.mode == mode;
    }
}
