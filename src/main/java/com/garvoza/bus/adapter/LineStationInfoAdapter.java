package com.garvoza.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.garvoza.bus.R;

/**
 * Info window of a station on a line's map: shows the station name, which the screens keep as the
 * marker's title.
 */
public class LineStationInfoAdapter implements AMap.InfoWindowAdapter {

    private Context context;

    public LineStationInfoAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // null keeps the map's default window frame; getInfoContents fills it.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(context).inflate(R.layout.bus_line_station_window, null, false);
        TextView stationName = view.findViewById(R.id.station_name);
        stationName.setText(marker.getTitle() == null ? "" : marker.getTitle());
        return view;
    }
}
