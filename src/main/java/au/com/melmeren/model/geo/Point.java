/*
 * A latitude/longitude pair in degrees, with haversine distance on a spherical earth.
 */
package au.com.melmeren.model.geo;

/**
 * A WGS84 position.
 */
public class Point {
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private double latitude;
    private double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public double distanceTo(Point other) {
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLng = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Clamping sqrt(a) at 1 keeps asin defined when rounding pushes it just above 1 for
        // near-antipodal points; one degree of latitude gives about 111,195 m.
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
