/*
 * Shows stations with a single marked choice, tracked by the station id in id rather than by
 * position. Clicking a different station stores its id and rebinds every row so the marker moves,
 * and getId returns the current choice. The list is used as passed to the constructor and has no
 * setter.
 */
package com.garvoza.dzbus.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterel.common.StationBean;
import com.garvoza.dzbus.R;

import java.util.List;

public class ScanBuyAdapter extends RecyclerView.Adapter<ScanBuyAdapter.ViewHolder> {

    private List<StationBean> list;
    /**
     * Id of the chosen station; it starts as the constructor value and may match no row.
     */
    private long id;

    public ScanBuyAdapter( long id, List<StationBean> list) {
        this.id = id;
        this.list = list;
    }

    public long getId() {
        return id;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Reuses the station dialog row layout, inflating from the parent's context because no
        // Context is stored.
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dialog_query_station_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        StationBean stationBean = list.get(i);
        viewHolder.dialogQueryStationItemTvTitle.setText(stationBean.name);
        viewHolder.dialogQueryStationItemTvSubtitle.setText(stationBean.describe);
        viewHolder.dialogQueryStationItemRl.setOnClickListener(v -> {
            // A click on the chosen row does nothing; otherwise the whole set is rebound, since
            // the old row's position is not known.
            if (stationBean.id != id) {
                id = stationBean.id;
                notifyDataSetChanged();
            }
        });
        // Matching is by id, so any rows sharing the chosen id all show the marker; other rows
        // clear the image for recycled views.
        if (stationBean.id == id) {
            viewHolder.dialogQueryStationItemIv.setImageResource(R.mipmap.c_down_station);
        } else {
            viewHolder.dialogQueryStationItemIv.setImageBitmap(null);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout dialogQueryStationItemRl;
        TextView dialogQueryStationItemTvTitle;
        TextView dialogQueryStationItemTvSubtitle;
        ImageView dialogQueryStationItemIv;

        public ViewHolder(View itemView) {
            super(itemView);

            dialogQueryStationItemRl = itemView.findViewById(R.id.dialog_query_station_item_rl);
            dialogQueryStationItemTvTitle = itemView.findViewById(R.id.dialog_query_station_item_tv_title);
            dialogQueryStationItemTvSubtitle = itemView.findViewById(R.id.dialog_query_station_item_tv_subtitle);
            dialogQueryStationItemIv = itemView.findViewById(R.id.dialog_query_station_item_iv);
        }
    }
}
