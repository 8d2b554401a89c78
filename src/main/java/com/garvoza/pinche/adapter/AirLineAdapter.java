/*
 * Shows a list of AirLine routes in a RecyclerView, one row per route with its start and end
 * station names. The caller supplies rows through setLines, which swaps in the new list and
 * redraws every row. A caller may also register an OnAirLineItemClickListener, which receives the
 * route whose row was tapped.
 */
package com.garvoza.pinche.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evterel.common.entity.AirLine;
import com.garvoza.pinche.R;

import java.util.ArrayList;
import java.util.List;

public class AirLineAdapter extends RecyclerView.Adapter<AirLineAdapter.ViewHolder> {
    private Context context;

    private List<AirLine> lines;

    OnAirLineItemClickListener listener;

    public void setListener(OnAirLineItemClickListener listener) {
        this.listener = listener;
    }

    public AirLineAdapter(Context context) {
        this.context = context;
        lines = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so it must not be null, and later edits
     * to it need another notify call before they appear.
     */
    public void setLines(List<AirLine> lines) {
        this.lines = lines;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AirLineAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_air_line, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AirLineAdapter.ViewHolder holder, int position) {
        AirLine line = lines.get(position);
        holder.startStation.setText(line.startStation);
        holder.endStation.setText(line.endStation);
        // The listener is read at click time, not bind time, so a listener set after the rows are
        // drawn still receives clicks; the lambda keeps the route bound here.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(line);
            }
        });
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView startStation, endStation;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            startStation = itemView.findViewById(R.id.start_station);
            endStation = itemView.findViewById(R.id.end_station);
        }
    }

}
