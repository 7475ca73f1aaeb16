/*
 * A group-leaf node of a source's tree that also carries the downloaded beacon, which is null
 * until filled.
 */
package au.com.melmeren.application.model.node.types;

import au.com.melmeren.application.model.beacon.BeaconInfo;
import au.com.melmeren.domain.model.node.types.BeaconItem;

/**
 * A BeaconItem leaf that carries the downloaded beacon.
 */
public class ModelBeaconItem extends BeaconItem {
    private BeaconInfo beacon;

    public BeaconInfo getBeacon() {
        return beacon;
    }
}
