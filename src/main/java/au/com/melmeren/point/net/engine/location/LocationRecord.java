/*
 * Stores a fix's time, position as a Point, speed, bearing and provider; the fields are set only
 * by the constructors and read through getters.
 */
package au.com.melmeren.point.net.engine.location;

import android.location.Location;

import au.com.melmeren.model.geo.Point;

/**
 * A fix as the engine keeps it; a speed or bearing of -1 is unknown.
 */
public class LocationRecord {
    private long time;
    private Point point;
    private double speed;
    private double bearing;
    private String provider;

    public LocationRecord(Location location) {
        // Speed falls back to -1 when the Location carries none.
        this(location.getTime(), location.getLatitude(), location.getLongitude(),
                location.hasSpeed() ? location.getSpeed() : -1, location.getProvider());
        // Set after delegating, since the five-argument constructor always resets bearing to -1.
        this.bearing = location.hasBearing() ? location.getBearing() : -1;
    }

    public LocationRecord(long time, double latitude, double longitude, double speed, String provider) {
        this.time = time;
        this.point = new Point(latitude, longitude);
        this.speed = speed;
        this.bearing = -1;
        this.provider = provider;
    }

    public Point getPoint() {
        return point;
    }

    public double getSpeed() {
        return speed;
    }

    public double getBearing() {
        return bearing;
    }

    public long getTime() {
        return time;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Metres between the two fixes.
     */
    public double distanceTo(LocationRecord other) {
        // Delegates to Point.distanceTo on the two points; time, speed and provider play no part.
        return point.distanceTo(other.point);
    }
}
