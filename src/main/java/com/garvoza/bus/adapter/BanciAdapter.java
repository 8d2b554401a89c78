/*
 * Shows each BanciInfo as a ticket_item row with its line name, starting station, distance and
 * fare, and opens LineDetailActivity when a row is tapped. setBanciInfos swaps in the list
 * together with the start and end BusStation pair, then rebinds every row. The click handler reads
 * those two station fields only when tapped, so every row sends the pair from the latest
 * setBanciInfos call.
 */
package com.garvoza.bus.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvoza.bus.R;
import com.garvoza.bus.activity.LineDetailActivity;
import com.garvoza.bus.entity.BanciInfo;
import com.garvoza.bus.entity.BusStation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BanciAdapter extends RecyclerView.Adapter<BanciAdapter.ViewHolder> {


    private Context             context;
    /**
     * Starts empty so getItemCount returns 0 before the first setBanciInfos. The caller's list is
     * kept by reference, not copied, and must not be null.
     */
    private List<BanciInfo>     banciInfos;
    private BusStation          startStation;
    private BusStation          endStation;

    public BanciAdapter(Context context) {
        this.context = context;
        banciInfos = new ArrayList<>();
    }

    public void setBanciInfos(List<BanciInfo> banciInfos, BusStation startStation, BusStation endStation) {
        this.banciInfos = banciInfos;
        this.startStation = startStation;
        this.endStation = endStation;
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ticket_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BanciInfo info = banciInfos.get(position);

        holder.banciName.setText(info.lineName);
        holder.currentStation.setText(info.startStation);
        long dis = info.dis;
        String distance;
        // Above 1000 the distance is shown in kilometres with one decimal, e.g. 1234 becomes 1.234
        // and prints as 1.2km. A value of 1000 or less keeps the raw number with an m suffix.
        if (dis > 1000) {
            // Widening to double keeps the fraction; long division would turn 1500 into 1 instead
            // of 1.5.
            double km = dis;
            distance = "距您" + new DecimalFormat("#.0").format(km / 1000) + "km";
        } else {
            distance = "距您" + dis + "m";

        }
        holder.distance.setText(distance);
        // The concatenation uses Double's string form, so a fare of 12 shows as 12.0.
        holder.money.setText("" + info.money);
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, LineDetailActivity.class);
            intent.putExtra("banciInfo", info);
            intent.putExtra("startStation", startStation);
            intent.putExtra("endStation", endStation);
            context.startActivity(intent);
        });

    }

    @Override
    public int getItemCount() {
        return banciInfos.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView banciName;
        TextView money;
        TextView currentStation;
        TextView distance;
        View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            banciName = itemView.findViewById(R.id.banci_name);
            money = itemView.findViewById(R.id.money);
            currentStation = itemView.findViewById(R.id.current_station);
            distance = itemView.findViewById(R.id.distance);
        }
    }
}
