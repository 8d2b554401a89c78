// Stand-in for the AMap SDK (com.amap.api.services.district.DistrictSearch): looks the keyword up as a city,
// else a district, else a province of the place table and posts the result on the main looper to the listener.
package com.amap.api.services.district;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DistrictSearch {

    public interface OnDistrictSearchListener {
        void onDistrictSearched(DistrictResult result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DistrictSearchQuery query;
    private OnDistrictSearchListener listener;

    public DistrictSearch(Context context) {
    }

    public void setQuery(DistrictSearchQuery query) {
        this.query = query;
    }

    public void setOnDistrictSearchListener(OnDistrictSearchListener listener) {
        this.listener = listener;
    }

    public void searchDistrictAsyn() {
        String keywords = query == null ? null : query.getKeywords();
        List<DistrictItem> items = new ArrayList<>();
        // city -> its districts; district alone; province -> its cities
        items.addAll(group(keywords, 1));
        if (items.isEmpty()) {
            items.addAll(group(keywords, 2));
        }
        if (items.isEmpty()) {
            items.addAll(group(keywords, 0));
        }
        DistrictResult result = new DistrictResult(items,
                new AMapException("success", AMapException.CODE_AMAP_SUCCESS));
        handler.post(() -> {
            if (listener != null) {
                listener.onDistrictSearched(result);
            }
        });
    }

    /** Items of the given level (0 province, 1 city, 2 district) whose name matches, with the next level below. */
    private static List<DistrictItem> group(String keywords, int level) {
        Map<String, List<PlaceTable.Place>> byName = new LinkedHashMap<>();
        for (PlaceTable.Place p : PlaceTable.all()) {
            String name = name(p, level);
            if (PlaceTable.matches(name, keywords)) {
                if (!byName.containsKey(name)) {
                    byName.put(name, new ArrayList<>());
                }
                byName.get(name).add(p);
            }
        }
        List<DistrictItem> items = new ArrayList<>();
        for (List<PlaceTable.Place> places : byName.values()) {
            DistrictItem item = item(places, level);
            if (level < 2) {
                Map<String, List<PlaceTable.Place>> below = new LinkedHashMap<>();
                for (PlaceTable.Place p : places) {
                    String name = name(p, level + 1);
                    if (!below.containsKey(name)) {
                        below.put(name, new ArrayList<>());
                    }
                    below.get(name).add(p);
                }
                for (List<PlaceTable.Place> sub : below.values()) {
                    item.subDistrict.add(item(sub, level + 1));
                }
            }
            items.add(item);
        }
        return items;
    }

    private static String name(PlaceTable.Place p, int level) {
        return level == 0 ? p.province : level == 1 ? p.city : p.district;
    }

    /** An item centred on the mean position of its places; city and province codes derive from the first one's adcode. */
    private static DistrictItem item(List<PlaceTable.Place> places, int level) {
        PlaceTable.Place first = places.get(0);
        double lat = 0, lng = 0;
        for (PlaceTable.Place p : places) {
            lat += p.lat;
            lng += p.lng;
        }
        String adcode = level == 2 ? first.adCode
                : first.adCode.substring(0, level == 1 ? 4 : 2) + (level == 1 ? "00" : "0000");
        return new DistrictItem(level == 0 ? "" : first.cityCode, adcode,
                new LatLonPoint(lat / places.size(), lng / places.size()));
    }
}
