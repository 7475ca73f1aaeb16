/*
 * One-method receiver for location updates chosen for upload.
 */
package au.com.melmeren.point.net.engine.location;

/**
 * Takes the fixes that are to be uploaded.
 */
public interface LocationSink {
    void accept(LocationUpdate update);
}
