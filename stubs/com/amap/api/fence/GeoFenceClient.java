// Stand-in for the AMap SDK (com.amap.api.fence.GeoFenceClient): polygon fences checked by point-in-polygon against
// the device position from Android's LocationManager (the last-known fix when a fence is added, then every
// location update). Entering (GEOFENCE_IN) or leaving (GEOFENCE_OUT), as activated, sends the broadcast of
// createPendingIntent with the extras "event" (GeoFence.STATUS_IN / STATUS_OUT), "fenceid" and "customId".
package com.amap.api.fence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.DPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks polygon fences only against positions from Android's LocationManager: GPS and network
 * updates every 2 s, plus the newest last-known fix when a fence is added. It offers no way to
 * remove fences or stop updates, unlike the SDK's removeGeoFence. Each fence starts unknown, so
 * the first position always sets it in or out and broadcasts that if the action is activated.
 * Transitions before createPendingIntent are dropped. Fences of fewer than 3 points report error 1
 * to the listener on the main thread.
 */
public class GeoFenceClient {

    public static final int GEOFENCE_IN = 1;
    public static final int GEOFENCE_OUT = 2;

    public static final int ADDGEOFENCE_SUCCESS = 0;
    public static final int ERROR_CODE_INVALID_PARAMETER = 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<GeoFence> fences = new ArrayList<>();
    private PendingIntent pendingIntent;
    private GeoFenceListener listener;
    private int activateAction = GEOFENCE_IN;
    private boolean listening;
    private int nextId = 1;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            check(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public GeoFenceClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public PendingIntent createPendingIntent(String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent;
    }

    public void setGeoFenceListener(GeoFenceListener listener) {
        this.listener = listener;
    }

    /** Which transitions are reported: GEOFENCE_IN, GEOFENCE_OUT or both or-ed. */
    public void setActivateAction(int action) {
        this.activateAction = action;
    }

    /** Adds a polygon fence (at least 3 points) and checks the current position against it. */
    public void addGeoFence(List<DPoint> points, String customId) {
        GeoFence fence = null;
        if (points != null && points.size() >= 3) {
            fence = new GeoFence(String.valueOf(nextId++), customId, new ArrayList<>(points));
            fences.add(fence);
        }
        List<GeoFence> added = fence == null ? Collections.<GeoFence>emptyList() : Collections.singletonList(fence);
        int code = fence == null ? ERROR_CODE_INVALID_PARAMETER : ADDGEOFENCE_SUCCESS;
        handler.post(() -> {
            if (listener != null) {
                listener.onGeoFenceCreateFinished(added, code, customId);
            }
        });
        if (fence != null) {
            startListening();
        }
    }

    private void startListening() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!listening) {
                    manager.requestLocationUpdates(provider, 2000, 0, locationListener, Looper.getMainLooper());
                }
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            } catch (RuntimeException e) {
                // no permission or no such provider: that source gives nothing
            }
        }
        listening = true;
        Location position = newest;
        if (position != null) {
            handler.post(() -> check(position));
        }
    }

    private void check(Location location) {
        for (GeoFence fence : fences) {
            int status = fence.contains(location.getLatitude(), location.getLongitude())
                    ? GeoFence.STATUS_IN : GeoFence.STATUS_OUT;
            if (status == fence.status) {
                continue;
            }
            fence.status = status;
            boolean wanted = status == GeoFence.STATUS_IN ? (activateAction & GEOFENCE_IN) != 0
                    : (activateAction & GEOFENCE_OUT) != 0;
            if (wanted && pendingIntent != null) {
                Intent extras = new Intent();
                extras.putExtra(GeoFence.BUNDLE_KEY_FENCESTATUS, status);
                extras.putExtra(GeoFence.BUNDLE_KEY_FENCEID, fence.getFenceId());
                extras.putExtra(GeoFence.BUNDLE_KEY_CUSTOMID, fence.getCustomId());
                try {
                    pendingIntent.send(context, 0, extras);
                } catch (PendingIntent.CanceledException e) {
                    // the receiver side is gone
                }
            }
        }
    }
}
