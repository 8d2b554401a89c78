// Stand-in for the AMap SDK (com.amap.api.maps.AMap): the map controller of a MapView. Nothing is drawn; it keeps
// the markers, lines and polygons the code adds, the listeners and the camera. Camera moves update the camera at
// once and tell the camera-change listener (onCameraChange, then onCameraChangeFinish) on the main looper; a drag
// on the MapView pans the camera the same way, a tap clicks the marker under it or the map; the info window of a
// marker is the adapter's view shown inside the MapView above the marker.
package com.amap.api.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AMap {

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Object> shapes = new ArrayList<>();
    // the map opens on Beijing at city zoom, as an unset map does
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapLoadedListener mapLoadedListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapTouchListener mapTouchListener;
    private Marker infoWindowMarker;
    private boolean destroyed;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    /** The map counts as loaded as soon as the listener is set: it is told once, on the main looper. */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        this.mapLoadedListener = listener;
        if (listener != null) {
            handler.post(() -> {
                if (!destroyed && mapLoadedListener == listener) {
                    listener.onMapLoaded();
                }
            });
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        this.mapTouchListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update.apply(camera, width(), height()));
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update.apply(camera, width(), height()));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        shapes.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        shapes.add(polygon);
        return polygon;
    }

    /** Removes every marker, line and polygon. */
    public void clear() {
        setInfoWindowMarker(null);
        markers.clear();
        shapes.clear();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    // ---- used by the overlay objects of com.amap.api.maps.model ----

    /** Takes a marker, line or polygon off the map. */
    public void removeOverlay(Object overlay) {
        if (overlay == infoWindowMarker) {
            setInfoWindowMarker(null);
        }
        markers.remove(overlay);
        shapes.remove(overlay);
    }

    /** An overlay moved: the info window follows its marker. */
    public void overlayChanged() {
        view.requestLayout();
    }

    /** Shows the info window of the marker (null hides it): the adapter's window, else its contents, else title and snippet. */
    public void setInfoWindowMarker(Marker marker) {
        infoWindowMarker = null;
        view.hideInfoWindow();
        if (marker == null || !markers.contains(marker)) {
            return;
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && (marker.getTitle() != null || marker.getSnippet() != null)) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle()
                    : marker.getTitle() == null ? marker.getSnippet() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        if (window != null) {
            infoWindowMarker = marker;
            view.showInfoWindow(window);
        }
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    // ---- used by MapView ----

    Point infoWindowAnchor() {
        return infoWindowMarker == null ? null : getProjection().toScreenLocation(infoWindowMarker.getPosition());
    }

    void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    void touch(MotionEvent event) {
        if (mapTouchListener != null) {
            mapTouchListener.onTouch(event);
        }
    }

    boolean isGesturesEnabled() {
        return uiSettings.isGesturesEnabled();
    }

    /** A drag by (dx, dy) pixels: the map follows the finger. */
    void dragBy(float dx, float dy) {
        double ppd = Projection.pixelsPerDegree(camera.zoom);
        camera = new CameraPosition(new LatLng(camera.target.latitude + dy / ppd, camera.target.longitude - dx / ppd),
                camera.zoom, camera.tilt, camera.bearing);
        view.requestLayout();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    void dragEnded() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    /** A tap: the top clickable marker within reach is clicked (its info window shown unless the listener handles it), else the map. */
    void tap(float x, float y) {
        float reach = 32 * view.getResources().getDisplayMetrics().density;
        Projection projection = getProjection();
        List<Marker> order = new ArrayList<>(markers);
        Collections.reverse(order);
        Collections.sort(order, (a, b) -> Float.compare(b.getZIndex(), a.getZIndex()));
        for (Marker marker : order) {
            Point p = projection.toScreenLocation(marker.getPosition());
            if (marker.isClickable() && Math.hypot(p.x - x, p.y - y) <= reach) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    private void changeCamera(CameraPosition position) {
        camera = position;
        view.requestLayout();
        handler.post(() -> {
            if (!destroyed && cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(position);
                cameraChangeListener.onCameraChangeFinish(position);
            }
        });
    }

    private int width() {
        int w = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        return w > 0 ? w : screen().widthPixels;
    }

    private int height() {
        int h = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        return h > 0 ? h : screen().heightPixels;
    }

    private DisplayMetrics screen() {
        return view.getResources().getDisplayMetrics();
    }
}
