/*
 * Lists a route's LineStation entries in line_state_item rows. Each row is tagged by its flag,
 * shows the current-station icon where isCurrent is set, and hides the connector line under the
 * last row. setStations replaces the whole list and rebinds every row, which the last-row check
 * relies on when the list length changes.
 */
package com.garvoza.bus.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvoza.bus.R;
import com.garvoza.bus.entity.LineStation;

import java.util.ArrayList;
import java.util.List;

public class LineStateAdapter extends RecyclerView.Adapter<LineStateAdapter.ViewHolder> {
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.line_state_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LineStation lineStation = stations.get(position);
        holder.station_name.setText(lineStation.stationName);

        // Flag 0 gets the colorAccent label and flag 1 the color_orange label. Any other value
        // clears the label, which also wipes text left over from a recycled row.
        if (lineStation.flag == 0) {
            holder.tag.setText("(上车点)");
            holder.tag.setTextColor(context.getResources().getColor(R.color.colorAccent));
        } else if (lineStation.flag == 1) {
            holder.tag.setText("(下车点)");
            holder.tag.setTextColor(context.getResources().getColor(R.color.color_orange));
        } else {
            holder.tag.setText("");
        }

        if (lineStation.isCurrent) {
            holder.current_station.setVisibility(View.VISIBLE);
        } else {
            holder.current_station.setVisibility(View.GONE);
        }

        // Only the final row loses its connector; with a single station that row is both first and
        // last, so no line shows.
        if (position == (stations.size() - 1)) {
            holder.line.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {


        TextView     station_name;
        TextView     tag;
        View         line;
        ImageView current_station;

        public ViewHolder(View itemView) {
            super(itemView);
            station_name = itemView.findViewById(R.id.station_name);
            tag = itemView.findViewById(R.id.tag);
            line = itemView.findViewById(R.id.line);
            current_station = itemView.findViewById(R.id.current_station);
        }
    }

    private Context               context;
    /**
     * Starts empty so nothing renders before setStations. The given list is held by reference and
     * must not be null.
     */
    private List<LineStation> stations;

    public LineStateAdapter(Context context) {
        this.context = context;
        stations = new ArrayList<>();
    }

    public void setStations(List<LineStation> stations) {
        this.stations = stations;
        notifyDataSetChanged();
    }
}
