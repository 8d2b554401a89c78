package com.evterel.component.widget.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.evterel.component.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a driving path on the map as one line from the start through every step to the end,
 * optionally with a node marker at each step. Callers draw their own start and end markers.
 */
public class DrivingRouteOverlay {

    private final Context context;
    private final AMap aMap;
    private final DrivePath drivePath;
    private final LatLonPoint start;
    private final LatLonPoint end;
    private final List<LatLonPoint> throughPoints;

    private boolean colorfulLine;
    /**
     * Read at each addToMap; by default every step gets a node marker.
     */
    private boolean nodeIconVisible = true;

    private Polyline polyline;
    /**
     * Markers added by the last addToMap, kept so they can be removed later.
     */
    private final List<Marker> nodeMarkers = new ArrayList<>();

    public DrivingRouteOverlay(Context context, AMap aMap, DrivePath drivePath, LatLonPoint start,
                               LatLonPoint end, List<LatLonPoint> throughPoints) {
        this.context = context;
        this.aMap = aMap;
        this.drivePath = drivePath;
        this.start = start;
        this.end = end;
        this.throughPoints = throughPoints;
    }

    /**
     * Whether traffic would be shown by colour. The route search here carries no traffic data,
     * so the line is drawn in the route colour either way.
     */
    public void setIsColorfulline(boolean colorful) {
        this.colorfulLine = colorful;
    }

    public void setNodeIconVisibility(boolean visible) {
        this.nodeIconVisible = visible;
    }

    public void addToMap() {
        removeFromMap();
        // Without a map or a path nothing is drawn, but the earlier drawing has already been
        // removed.
        if (aMap == null || drivePath == null) {
            return;
        }
        List<LatLng> points = new ArrayList<>();
        if (start != null) {
            points.add(toLatLng(start));
        }
        List<DriveStep> steps = drivePath.getSteps();
        if (steps != null) {
            for (DriveStep step : steps) {
                List<LatLonPoint> stepPoints = step.getPolyline();
                // Steps without points get neither a marker nor line points.
                if (stepPoints == null || stepPoints.isEmpty()) {
                    continue;
                }
                if (nodeIconVisible) {
                    // The icon is anchored at its centre so the marker sits on the line at the
                    // step's first point.
                    nodeMarkers.add(aMap.addMarker(new MarkerOptions()
                            .position(toLatLng(stepPoints.get(0)))
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                                    context.getResources(), R.drawable.ic_route_node)))));
                }
                for (LatLonPoint point : stepPoints) {
                    points.add(toLatLng(point));
                }
            }
        }
        if (end != null) {
            // Order example: start S, steps [[a, b], [c]] and end E give the points S, a, b, c, E.
            points.add(toLatLng(end));
        }
        polyline = aMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .width(18f)
                .color(ContextCompat.getColor(context, R.color.route_line)));
    }

    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        for (Marker marker : nodeMarkers) {
            marker.remove();
        }
        // Cleared so the next addToMap starts with an empty list.
        nodeMarkers.clear();
    }

    private static LatLng toLatLng(LatLonPoint point) {
        // Converts the route search point type into the map's LatLng type.
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
