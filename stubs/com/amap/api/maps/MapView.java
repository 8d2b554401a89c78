// Stand-in for the AMap SDK (com.amap.api.maps.MapView): the map widget, a FrameLayout that draws no map. It has
// the lifecycle calls, gives its AMap through getMap(), turns drags into camera moves and taps into marker or map
// clicks, and shows the info window of a marker as a child placed above the marker.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private AMap map;
    private View infoWindow;
    private boolean touchInInfoWindow;
    private boolean dragging;
    private float downX, downY, lastX, lastY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    /**
     * These three lifecycle calls do nothing here, while the AMap MapView needs onCreate to build
     * its map and onResume and onPause to run and pause its drawing.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        if (map != null) {
            map.destroy();
        }
    }

    void showInfoWindow(View window) {
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        infoWindow = window;
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Point anchor = infoWindow == null || map == null ? null : map.infoWindowAnchor();
        if (anchor != null) {
            int w = infoWindow.getMeasuredWidth();
            int h = infoWindow.getMeasuredHeight();
            // The window's bottom sits on the marker's own point here, whereas AMap raises the
            // info window above the marker icon.
            infoWindow.layout(anchor.x - w / 2, anchor.y - h, anchor.x - w / 2 + w, anchor.y);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            touchInInfoWindow = infoWindow != null && x >= infoWindow.getLeft() && x < infoWindow.getRight()
                    && y >= infoWindow.getTop() && y < infoWindow.getBottom();
        }
        if (touchInInfoWindow) {
            return super.dispatchTouchEvent(event);
        }
        AMap aMap = getMap();
        aMap.touch(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            // Only one-finger drags move the camera here, while AMap also zooms and rotates the
            // map on pinch and twist gestures.
            case MotionEvent.ACTION_MOVE:
                if (!dragging && aMap.isGesturesEnabled()
                        && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                }
                if (dragging) {
                    aMap.dragBy(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    aMap.dragEnded();
                } else {
                    aMap.tap(x, y);
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    aMap.dragEnded();
                }
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }
}
