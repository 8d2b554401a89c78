/*
 * Binds a list of AirLine entries to RecyclerView rows that show a start and an end station, and
 * opens the route screen when a row is tapped. setList swaps in a new list and redraws every row.
 * Each bound row captures its own AirLine, so a tap sends that line's start and end station
 * objects plus today's date through ARouter to /pinche/BanciInfoActivity.
 */
package com.garvoza.airline.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.evterel.common.entity.AirLine;
import com.evterel.component.utils.TimeUtil;
import com.garvoza.airline.R;

import java.util.ArrayList;
import java.util.List;

public class AirportLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    private List<AirLine> list;

    private Context context;

    public AirportLineAdapter(Context context) {
        this.context = context;

        // Starting with an empty list lets getItemCount return 0 before setList is first called.
        list = new ArrayList<>();
    }


    public void setList(List<AirLine> list) {
        // Stores the caller's list reference itself, so later changes the caller makes to it
        // appear on the next bind. The list must not be null, because getItemCount calls size() on
        // it.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.main_item, viewGroup, false);
        return new ContentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder creates only ContentViewHolder instances.
        ContentViewHolder contentViewHolder = (ContentViewHolder) holder;

        final AirLine airLine = list.get(position);
        if (airLine.startStation != null) {
            contentViewHolder.mainItemTvStart.setText(airLine.startStation);
        }
        if (airLine.endStation != null) {
            contentViewHolder.mainItemTvEnd.setText(airLine.endStation);
        }
        // The date is computed when the row is tapped, not when it is bound, so it is always the
        // current day in the "MM月dd日" pattern: for example, 3 May gives "05月03日".
        contentViewHolder.itemView.setOnClickListener(
                view -> ARouter.getInstance().build("/pinche/BanciInfoActivity")
                        .withSerializable("startStation", airLine.startStationVo)
                        .withSerializable("endStation", airLine.endStationVo)
                        .withString("day", TimeUtil.getTime("MM月dd日", System.currentTimeMillis()))
                        .navigation());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up both station TextViews once per inflated row so that each bind can set text without
     * repeating findViewById.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {

        TextView mainItemTvStart;

        TextView mainItemTvEnd;

        public ContentViewHolder(View itemView) {
            super(itemView);

            mainItemTvStart = (TextView) itemView.findViewById(R.id.main_item_tv_start);
            mainItemTvEnd = (TextView) itemView.findViewById(R.id.main_item_tv_end);
        }
    }
}
