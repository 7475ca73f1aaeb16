/*
 * Read-only beacon record from the rules data, identified for spatial lookups through getID.
 */
package au.com.melmeren.application.model.beacon;

import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.point.net.engine.location.LocationRecord;

/**
 * A beacon as the rules data describes it.
 */
public class BeaconModel implements ISpatialObject {
    private String id;
    private String name;
    private String description;
    /**
     * The BLE service upper-cases this to key its map, so scan results match it regardless of
     * case; a beacon without one is never scanned for.
     */
    private String macAddress;
    private LocationRecord location;
    private double range;
    /**
     * A value of 0 makes the BLE service fall back to DEFAULT_TX_POWER when it derives proximity.
     */
    private int txPower;

    @Override
    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public LocationRecord getLocation() {
        return location;
    }

    public double getRange() {
        return range;
    }

    public int getTxPower() {
        return txPower;
    }
}
