/*
 * Builds the content of an AMap marker's info window from the BusStation attached to that marker.
 * It shows the station's name and two buttons that pass the station to the listener as a start (0)
 * or end (1) choice.
 */
package com.garvoza.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.garvoza.bus.R;
import com.garvoza.bus.entity.BusStation;

public class StationInfoWindowAdapter implements AMap.InfoWindowAdapter {

    private BusStation busStation;
    private Context                      context;
    private OnInfowindowBtmClickListener listener;

    public StationInfoWindowAdapter(Context context, OnInfowindowBtmClickListener listener) {
        this.listener = listener;
        this.context = context;
    }


    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame and makes it ask getInfoContents for
        // the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Each marker given to this adapter must carry a BusStation object, or this cast throws.
        busStation = (BusStation) marker.getObject();
        View view = LayoutInflater.from(context).inflate(R.layout.bus_infow_window, null, false);

        TextView station_name = view.findViewById(R.id.station_name);
        TextView set_start = view.findViewById(R.id.set_start);
        TextView set_end = view.findViewById(R.id.set_end);

        station_name.setText(busStation.stationName);

        set_start.setOnClickListener(view1 -> listener.onClick(busStation, 0));
        set_end.setOnClickListener(view12 -> listener.onClick(busStation, 1));

        return view;
    }
}
