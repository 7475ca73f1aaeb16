/*
 * Holds a fence's id, name and circle for the app; the setters are package-private, so only this
 * package fills it in and the app can only read it.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.model.geo.Circle;

/**
 * What the app sees of a zone's fence.
 */
public class FenceInfo {
    private String id;
    private String name;
    private Circle geometry;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Circle getGeometry() {
        return geometry;
    }

    void setId(String id) {
        this.id = id;
    }

    void setName(String name) {
        this.name = name;
    }

    void setGeometry(Circle geometry) {
        this.geometry = geometry;
    }

    @Override
    public String toString() {
        // The geometry is left out of the text form.
        return "FenceInfo " + id + " " + name;
    }
}
