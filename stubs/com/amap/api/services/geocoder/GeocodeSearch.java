// Stand-in for the AMap SDK (com.amap.api.services.geocoder.GeocodeSearch): geocoding and reverse geocoding
// against the place table, with results posted on the main looper to the registered listener.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeocodeSearch {

    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Address of the nearest place, and the places within the query radius as POIs (nearest first). */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        // Unlike the SDK, which asks its online service, this lookup runs at once on the calling
        // thread against the local place table; only the listener call is posted to the main
        // looper.
        LatLonPoint point = query.getPoint();
        int code = point == null ? AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER : AMapException.CODE_AMAP_SUCCESS;
        RegeocodeAddress address = new RegeocodeAddress();
        if (point != null) {
            PlaceTable.Place nearest = PlaceTable.nearest(point.getLatitude(), point.getLongitude());
            if (nearest != null) {
                address.formatAddress = nearest.formatAddress();
                address.province = nearest.province;
                address.city = nearest.city;
                address.cityCode = nearest.cityCode;
                address.district = nearest.district;
                address.township = nearest.township;
            }
            for (PlaceTable.Place p : PlaceTable.all()) {
                PoiItem item = PlaceTable.poi(p, point);
                if (item.getDistance() <= query.getRadius()) {
                    address.pois.add(item);
                }
            }
            Collections.sort(address.pois, (a, b) -> Integer.compare(a.getDistance(), b.getDistance()));
        }
        RegeocodeResult result = new RegeocodeResult(address);
        handler.post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, code);
            }
        });
    }

    /** Places whose name matches the text (or whose address contains it), within the query's city when one is given. */
    public void getFromLocationNameAsyn(GeocodeQuery query) {
        String name = query.getLocationName();
        String city = query.getCity();
        List<GeocodeAddress> list = new ArrayList<>();
        for (PlaceTable.Place p : PlaceTable.all()) {
            boolean inCity = city == null || city.isEmpty() || PlaceTable.matches(p.city, city)
                    || city.equals(p.cityCode) || city.equals(p.adCode);
            if (inCity && name != null && (PlaceTable.matches(p.name, name) || p.formatAddress().contains(name))) {
                list.add(new GeocodeAddress(new LatLonPoint(p.lat, p.lng)));
            }
        }
        int code = name == null || name.isEmpty()
                ? AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER : AMapException.CODE_AMAP_SUCCESS;
        GeocodeResult result = new GeocodeResult(list);
        handler.post(() -> {
            if (listener != null) {
                listener.onGeocodeSearched(result, code);
            }
        });
    }
}
