/*
 * The app-facing view of a beacon: its getters are public and its setters package-private, so only
 * the engine package fills it. Its location is a plain Point.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.model.geo.Point;

/**
 * What the app sees of a zone's beacon.
 */
public class BeaconInfo {
    private String id;
    private String name;
    private String description;
    private String macAddress;
    private Point location;
    private double range;
    /**
     * Has the same meaning as the txPower the BLE service uses: the signal at 1 m, in dBm.
     */
    private int txPower;

    public String getId() {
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

    public Point getLocation() {
        return location;
    }

    public double getRange() {
        return range;
    }

    public int getTxPower() {
        return txPower;
    }

    void setId(String id) {
        this.id = id;
    }

    void setName(String name) {
        this.name = name;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    void setLocation(Point location) {
        this.location = location;
    }

    void setRange(double range) {
        this.range = range;
    }

    void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    @Override
    public String toString() {
        // Prints the id, name and MAC only, for example "BeaconInfo b1 Lobby AA:BB:CC:DD:EE:FF";
        // null fields print as "null".
        return "BeaconInfo " + id + " " + name + " " + macAddress;
    }
}
