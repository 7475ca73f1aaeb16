/*
 * A circular fence, identified through getID, whose circle gives the centre and the radius in
 * metres that containment and overlap tests use.
 */
package au.com.melmeren.application.model.data.zone;

import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.ISpatialObject;

/**
 * A fence of a zone.
 */
public class Fence implements ISpatialObject {
    private String id;
    private String name;
    private Circle geometry;

    @Override
    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Circle getGeometry() {
        return geometry;
    }
}
