/*
 * Holds one rule request: the app header, the version, the device info, the point and two
 * thresholds. As with its device part, there are only setters, so the fields are read by
 * reflection. The tests read header, version, info and point back as JSON objects.
 */
package au.com.melmeren.web.api.model.rules;

import au.com.melmeren.model.geo.Point;
import au.com.melmeren.util.Version;
import au.com.melmeren.web.api.model.common.header.AppHeader;

/**
 * A request for the rules of the area around a point.
 */
public class RuleRequest {
    private AppHeader header;
    private Version version;
    private DeviceRequestInfo info;
    private Point point;
    /**
     * Boxed, so both thresholds stay null until their int setters are called.
     */
    private Integer distanceThreshold;
    private Integer timeThreshold;

    public void setHeader(AppHeader header) {
        this.header = header;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public void setInfo(DeviceRequestInfo info) {
        this.info = info;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public void setDistanceThreshold(int distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    public void setTimeThreshold(int timeThreshold) {
        this.timeThreshold = timeThreshold;
    }
}
