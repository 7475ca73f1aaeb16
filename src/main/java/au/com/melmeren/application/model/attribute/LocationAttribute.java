/*
 * Plain read-only data with no constructor or setters, so until something fills the fields they
 * read false, null and 0.0.
 */
package au.com.melmeren.application.model.attribute;

import au.com.melmeren.domain.model.attribute.BeaconAttribute;

/**
 * A location attribute of a beacon source: a flag, two values and a range in metres.
 */
public class LocationAttribute implements BeaconAttribute {
    private boolean flag;
    private String primaryValue;
    private String secondaryValue;
    private double range;

    public boolean getFlag() {
        return flag;
    }

    public String getPrimaryValue() {
        return primaryValue;
    }

    public String getSecondaryValue() {
        return secondaryValue;
    }

    public double getRange() {
        return range;
    }
}
