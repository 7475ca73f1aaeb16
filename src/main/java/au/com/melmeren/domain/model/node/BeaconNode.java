package au.com.melmeren.domain.model.node;

/**
 * A node of a beacon source's tree: a group or a beacon.
 */
public interface BeaconNode {
}
