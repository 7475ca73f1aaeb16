/*
 * Holds one position fix (latitude, longitude, speed, bearing and time), built either from raw
 * values or from a LocationRecord. A speed or bearing of -1 marks that value as absent: the
 * has-methods report it, and the getters return 0 in its place.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.net.engine.location.LocationRecord;

public class LocationInfo {
    private double latitude;

    private double longitude;

    private double speed;

    private double bearing;

    private long timeStamp;

    public LocationInfo(double latitude, double longitude, double speed, double bearing, long timeStamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.bearing = bearing;
        this.timeStamp = timeStamp;
    }

    /**
     * Expects a non-null record with a non-null point; a -1 speed or bearing in the record keeps
     * its meaning of absent.
     */
    public LocationInfo(LocationRecord location) {
        this.latitude = location.getPoint().getLatitude();
        this.longitude = location.getPoint().getLongitude();
        this.speed = location.getSpeed();
        this.bearing = location.getBearing();
        this.timeStamp = location.getTime();
    }

    public double getBearing() {
        // A missing bearing reads as 0, so use hasBearing to tell a real 0 from a missing one.
        return bearing == -1 ? 0 : bearing;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed == -1 ? 0 : speed;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean hasBearing() {
        return bearing != -1;
    }

    public boolean hasSpeed() {
        return speed != -1;
    }

    protected void setBearing(double bearing) {
        this.bearing = bearing;
    }

    protected void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    protected void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    protected void setSpeed(double speed) {
        this.speed = speed;
    }

    protected void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
