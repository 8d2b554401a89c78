// Stand-in for the AMap SDK (com.amap.api.maps.Projection): converts between coordinates and screen pixels with a
// simple linear mapping around the camera target (256 * 2^zoom pixels per 360 degrees, no rotation or tilt).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class Projection {

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    static double pixelsPerDegree(float zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    public Point toScreenLocation(LatLng latLng) {
        double ppd = pixelsPerDegree(camera.zoom);
        return new Point((int) Math.round(width / 2.0 + (latLng.longitude - camera.target.longitude) * ppd),
                (int) Math.round(height / 2.0 - (latLng.latitude - camera.target.latitude) * ppd));
    }

    public LatLng fromScreenLocation(Point point) {
        double ppd = pixelsPerDegree(camera.zoom);
        return new LatLng(camera.target.latitude - (point.y - height / 2.0) / ppd,
                camera.target.longitude + (point.x - width / 2.0) / ppd);
    }
}
