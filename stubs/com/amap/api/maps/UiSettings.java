// Stand-in for the AMap SDK (com.amap.api.maps.UiSettings): map controls and gestures. The stand-in draws no
// controls, so only the gesture switch matters (it stops dragging the map).
package com.amap.api.maps;

public final class UiSettings {

    private boolean gesturesEnabled = true;

    UiSettings() {
    }

    boolean isGesturesEnabled() {
        return gesturesEnabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        this.gesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setGestureScaleByMapCenter(boolean enabled) {
    }
}
