// Stand-in for the AMap SDK (com.amap.api.maps.CameraUpdate): a camera move, worked out against the current
// camera and the map's size in pixels.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int left, right, top, bottom;

    /** Move to target (null keeps it) at zoom (NaN keeps it), or fit bounds inside the given paddings. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int left, int right, int top, int bottom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : current.target,
                    Float.isNaN(zoom) ? current.zoom : Projection.clampZoom(zoom), current.tilt, current.bearing);
        }
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double w = Math.max(1, width - left - right);
        double h = Math.max(1, height - top - bottom);
        float fitZoom = current.zoom;
        if (latSpan > 0 || lngSpan > 0) {
            double ppd = Math.min(lngSpan > 0 ? w / lngSpan : Double.MAX_VALUE, latSpan > 0 ? h / latSpan : Double.MAX_VALUE);
            fitZoom = (float) (Math.log(ppd * 360 / 256) / Math.log(2));
        }
        fitZoom = Projection.clampZoom(fitZoom);
        double ppd = Projection.pixelsPerDegree(fitZoom);
        // the bounds' centre goes to the centre of the padded area
        double dx = (left + width - right) / 2.0 - width / 2.0;
        double dy = (top + height - bottom) / 2.0 - height / 2.0;
        double lat = (bounds.northeast.latitude + bounds.southwest.latitude) / 2 + dy / ppd;
        double lng = (bounds.northeast.longitude + bounds.southwest.longitude) / 2 - dx / ppd;
        return new CameraPosition(new LatLng(lat, lng), fitZoom, current.tilt, current.bearing);
    }
}
