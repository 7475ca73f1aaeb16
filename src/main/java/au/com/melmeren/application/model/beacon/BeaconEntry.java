/*
 * Immutable record of one sighting, which the BLE service builds per scan result and keeps per MAC
 * address.
 */
package au.com.melmeren.application.model.beacon;

import au.com.melmeren.application.model.Proximity;

/**
 * One sighting of a beacon: its signal and how close it is.
 */
public class BeaconEntry {
    private final BeaconModel beacon;
    /**
     * Received signal strength in dBm; proximity derivation treats 0 as no signal.
     */
    private final int rssi;
    private final Proximity proximity;

    public BeaconEntry(BeaconModel beacon, int rssi, Proximity proximity) {
        this.beacon = beacon;
        this.rssi = rssi;
        this.proximity = proximity;
    }

    public BeaconModel getBeacon() {
        return beacon;
    }

    public int getRssi() {
        return rssi;
    }

    public Proximity getProximity() {
        return proximity;
    }
}
