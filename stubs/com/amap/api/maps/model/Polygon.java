// Stand-in for the AMap SDK (com.amap.api.maps.model.Polygon): a polygon on the map; contains() tests a point
// by ray casting over its vertices, remove() takes it off its map.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final AMap map;
    private final List<LatLng> points;

    public Polygon(AMap map, PolygonOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
    }

    public boolean contains(LatLng point) {
        return contains(points, point.latitude, point.longitude);
    }

    /** Ray casting: a point is inside when a ray from it crosses the polygon's edges an odd number of times. */
    private static boolean contains(List<LatLng> vertices, double lat, double lng) {
        boolean inside = false;
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            LatLng a = vertices.get(i);
            LatLng b = vertices.get(j);
            if ((a.latitude > lat) != (b.latitude > lat)
                    && lng < (b.longitude - a.longitude) * (lat - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}
