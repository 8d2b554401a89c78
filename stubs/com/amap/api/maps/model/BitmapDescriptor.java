// Stand-in for the AMap SDK (com.amap.api.maps.model.BitmapDescriptor): a marker icon; the stand-in draws nothing,
// so it only keeps where the image came from (a Bitmap, a resource id or a View).
package com.amap.api.maps.model;

public final class BitmapDescriptor {

    private final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor(" + source + ")";
    }
}
