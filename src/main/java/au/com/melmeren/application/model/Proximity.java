/*
 * Closeness bands that the BLE scan service derives from each sighting's signal loss.
 */
package au.com.melmeren.application.model;

/**
 * How close a sighted beacon is.
 */
public enum Proximity {
    Immediate, Near, Far, Unknown
}
