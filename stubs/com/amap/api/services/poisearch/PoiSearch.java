// Stand-in for the AMap SDK (com.amap.api.services.poisearch.PoiSearch): keyword search over the place table
// (name or address containing the keyword, places in the query's city first), posted on the main looper to the listener.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceTable;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String query;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        /**
         * The category argument is dropped, whereas the SDK narrows the search to that POI type.
         */
        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Pages count from 1. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Matching runs on the calling thread against the local place table rather than the SDK's
     * online service; only the listener call is posted.
     */
    public void searchPOIAsyn() {
        String keyword = query.query;
        String city = query.city;
        List<PoiItem> all = new ArrayList<>();
        List<PoiItem> elsewhere = new ArrayList<>();
        for (PlaceTable.Place p : PlaceTable.all()) {
            if (keyword != null && !keyword.isEmpty()
                    && (PlaceTable.matches(p.name, keyword) || p.formatAddress().contains(keyword))) {
                boolean inCity = city != null && (PlaceTable.matches(p.city, city) || city.equals(p.cityCode));
                (inCity ? all : elsewhere).add(PlaceTable.poi(p, null));
            }
        }
        all.addAll(elsewhere);
        int from = Math.max(0, (query.pageNum - 1) * query.pageSize);
        List<PoiItem> page = new ArrayList<>(all.subList(Math.min(from, all.size()),
                Math.min(from + query.pageSize, all.size())));
        PoiResult result = new PoiResult(page);
        handler.post(() -> {
            if (listener != null) {
                listener.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
