package au.com.melmeren.domain.model.node.types;

import au.com.melmeren.domain.model.node.Beacon;

/**
 * A beacon that stands alone as a source's root.
 */
public class BeaconSimple implements Beacon {
}
