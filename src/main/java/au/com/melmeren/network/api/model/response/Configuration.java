/*
 * Settings supplied by the server, with initial values of upload off, beacons on, nearDistance 200
 * and farDistance 100 metres; all of them are read-only. ControlEngine.isBeaconEnabled also
 * requires the container's service flag.
 */
package au.com.melmeren.network.api.model.response;

/**
 * The SDK's configuration from the rules server: location upload, beacons, and the distances in
 * metres that the tracking mode is chosen by.
 */
public class Configuration {
    private boolean uploadEnabled = false;
    private boolean beaconEnabled = true;
    private double nearDistance = 200;
    private double farDistance = 100;

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    public boolean isBeaconEnabled() {
        return beaconEnabled;
    }

    public double getNearDistance() {
        return nearDistance;
    }

    public double getFarDistance() {
        return farDistance;
    }
}
