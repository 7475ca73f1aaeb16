/*
 * Three-valued tracking mode; NONE is the value ModeState starts with.
 */
package au.com.melmeren.point.net.engine;

/**
 * The tracking mode: none, high accuracy or low power.
 */
enum Mode {
    NONE, HIGH, LOW
}
