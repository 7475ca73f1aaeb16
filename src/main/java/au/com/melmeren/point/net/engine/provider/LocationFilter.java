/*
 * Parses a route into a static list shared by all instances; filter then picks the waypoint
 * reached by the given elapsed time and builds a Location from it with provider "filter", accuracy
 * 10 m and the current time.
 */
package au.com.melmeren.point.net.engine.provider;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the device's fixes with a route from the settings (FILTER_ROUTE:
 * "seconds:latitude:longitude;..."): the fix for a time is the last waypoint reached by then, none
 * before the first.
 */
public class LocationFilter {
    private static List<double[]> route;

    public static void setRoute(String setting) {
        if (setting == null || setting.trim().isEmpty()) {
            route = null;
            return;
        }
        List<double[]> points = new ArrayList<>();
        for (String waypoint : setting.split(";")) {
            String[] parts = waypoint.trim().split(":");
            // Each waypoint needs three colon-separated numbers; fewer parts or non-numeric text
            // throws.
            points.add(new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])});
        }
        route = points;
    }

    public static boolean isEnabled() {
        return route != null;
    }

    /**
     * The fix for elapsed milliseconds since tracking began, or null.
     */
    public Location filter(long elapsed) {
        double[] reached = null;
        for (double[] waypoint : route) {
            // Takes the last matching entry in list order and the test includes equality: route
            // "0:1:2;60:3:4" gives the first waypoint at 30000 ms and the second from 60000 ms.
            if (waypoint[0] * 1000 <= elapsed) reached = waypoint;
        }
        if (reached == null) return null;
        Location location = new Location("filter");
        location.setLatitude(reached[1]);
        location.setLongitude(reached[2]);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
