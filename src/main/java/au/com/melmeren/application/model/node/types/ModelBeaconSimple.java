/*
 * A stand-alone root beacon node of a source's tree that also carries the downloaded beacon, which
 * is null until filled.
 */
package au.com.melmeren.application.model.node.types;

import au.com.melmeren.application.model.beacon.BeaconInfo;
import au.com.melmeren.domain.model.node.types.BeaconSimple;

/**
 * A BeaconSimple leaf that carries the downloaded beacon.
 */
public class ModelBeaconSimple extends BeaconSimple {
    private BeaconInfo beacon;

    public BeaconInfo getBeacon() {
        return beacon;
    }
}
