/*
 * Builds the contents of AMap marker info windows from the marker itself: the snippet fills the
 * distance label and the title fills the time label. Both are rendered as HTML.
 */
package com.quanora.cityline.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.quanora.cityline.R;

public class LeftWindowAdapter implements AMap.InfoWindowAdapter {
    private Context context;

    public LeftWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame, so AMap calls getInfoContents for
        // the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        String s = marker.getSnippet();
        String time = marker.getTitle();
        View view = LayoutInflater.from(context).inflate(R.layout.zhuanche_left_info_window, null, false);
        TextView leftDis = view.findViewById(R.id.left_dis);
        TextView leftTime = view.findViewById(R.id.left_time);
        // A null snippet or title shows as empty text instead of being passed to Html.fromHtml.
        leftDis.setText(s == null ? "" : Html.fromHtml(s));
        leftTime.setText(time == null ? "" : Html.fromHtml(time));
        return view;
    }
}
