package au.com.melmeren.model.geo;

/**
 * A shape on the earth's surface.
 */
public abstract class Geometry {
}
