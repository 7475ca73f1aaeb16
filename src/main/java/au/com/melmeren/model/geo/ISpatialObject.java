/*
 * The id accessor shared by fences and beacon models.
 */
package au.com.melmeren.model.geo;

/**
 * Something of a zone that has a place: a fence or a beacon.
 */
public interface ISpatialObject {
    String getID();
}
