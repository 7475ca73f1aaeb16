package au.com.melmeren.domain.model.attribute;

/**
 * An attribute of a beacon source.
 */
public interface BeaconAttribute {
}
