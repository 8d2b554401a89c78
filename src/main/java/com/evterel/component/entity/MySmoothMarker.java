package com.evterel.component.entity;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

/**
 * A map marker that glides to a new position instead of jumping. It is added to the map when
 * constructed. After destory() the marker is off the map; a later startMove puts it back at the
 * new position.
 */
public class MySmoothMarker {

    private final AMap aMap;
    private final MarkerOptions options;
    private Marker marker;
    private boolean destroyed;
    private ValueAnimator animator;

    public MySmoothMarker(AMap aMap, MarkerOptions options) {
        this.aMap = aMap;
        this.options = options;
        this.marker = aMap.addMarker(options);
    }

    /**
     * Moves the marker to the given position over duration milliseconds; with smooth false it
     * jumps there.
     */
    public void startMove(LatLng to, long duration, boolean smooth) {
        stopAnimation();
        if (destroyed || marker == null) {
            options.position(to);
            marker = aMap.addMarker(options);
            destroyed = false;
            return;
        }
        LatLng from = marker.getPosition();
        if (!smooth || from == null || duration <= 0) {
            marker.setPosition(to);
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            if (marker != null && !destroyed) {
                marker.setPosition(new LatLng(from.latitude + (to.latitude - from.latitude) * f,
                        from.longitude + (to.longitude - from.longitude) * f));
            }
        });
        animator.start();
    }

    public Marker getMarker() {
        return marker;
    }

    /**
     * Stops any movement and takes the marker off the map.
     */
    public void destory() {
        stopAnimation();
        if (marker != null) {
            marker.remove();
        }
        destroyed = true;
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
