/*
 * The beacon model the engine hands on, adding getId as an alias for getID.
 */
package au.com.melmeren.application.model.beacon;

/**
 * A downloaded beacon that the engine hands on.
 */
public class BeaconInfo extends BeaconModel {

    public String getId() {
        return getID();
    }
}
