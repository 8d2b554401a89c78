// Stand-in for the AMap SDK (com.amap.api.maps.model.Marker): a marker on the map, holding what it was added with
// and what the code sets on it; remove() takes it off its map, showInfoWindow() shows the map's info window for it.
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.AMap;

public final class Marker {

    private final AMap map;
    private LatLng position;
    private Point pixels;
    private String title;
    private String snippet;
    private Object object;
    private float anchorU;
    private float anchorV;
    private float rotateAngle;
    private final float zIndex;
    private boolean draggable;
    private boolean clickable = true;
    private boolean infoWindowEnable = true;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotateAngle = options.rotateAngle;
        zIndex = options.zIndex;
        draggable = options.draggable;
    }

    public void remove() {
        map.removeOverlay(this);
    }

    public LatLng getPosition() {
        return pixels != null ? map.getProjection().fromScreenLocation(pixels) : position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        this.pixels = null;
        map.overlayChanged();
    }

    /** Pins the marker to a screen point, so it stays there while the camera moves. */
    public void setPositionByPixels(int x, int y) {
        this.pixels = new Point(x, y);
        map.overlayChanged();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * Stored but unused here, while AMap draws the icon and places its info window relative to
     * this anchor.
     */
    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public float getZIndex() {
        return zIndex;
    }

    /**
     * Stored only: no gesture drags a marker here, whereas AMap lets the user long-press and drag
     * a draggable marker.
     */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setInfoWindowEnable(boolean enable) {
        this.infoWindowEnable = enable;
        if (!enable) {
            hideInfoWindow();
        }
    }

    public void showInfoWindow() {
        if (infoWindowEnable) {
            map.setInfoWindowMarker(this);
        }
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.setInfoWindowMarker(null);
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }
}
