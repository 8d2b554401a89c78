/*
 * Map geometry helpers: the haversine distance between two points, and a bounding box over a list
 * of points plus the user's position.
 */
package com.evterel.component.utils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.evterel.component.entity.EmLoc;

import java.util.List;

public class MapUtil {

    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * Straight-line (great-circle) distance in metres.
     */
    public static double getLineDistance(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine formula; min(1, …) keeps rounding from pushing asin out of its domain. Two
        // points one degree of latitude apart give about 111,319 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Bounds holding all the points and the user's own position.
     */
    public static LatLngBounds getBounds(List<LatLng> points, LatLng myLoc) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // A null list and a null position are skipped, so only the points that are given shape the
        // bounds.
        if (points != null) {
            for (LatLng point : points) {
                builder.include(point);
            }
        }
        if (myLoc != null) {
            builder.include(myLoc);
        }
        return builder.build();
    }

    public static LatLngBounds getBounds(List<LatLng> points, EmLoc myLoc) {
        // Converts the stored location to a LatLng and passes null through.
        return getBounds(points, myLoc == null ? null : new LatLng(myLoc.latitude, myLoc.longitude));
    }
}
