package au.com.melmeren.domain.model.node;

/**
 * A leaf of a beacon source's tree.
 */
public interface Beacon extends BeaconNode {
}
