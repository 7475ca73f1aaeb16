package au.com.melmeren.domain.model.node.types;

import au.com.melmeren.domain.model.node.Beacon;

/**
 * A beacon leaf of a group.
 */
public class BeaconItem implements Beacon {
}
