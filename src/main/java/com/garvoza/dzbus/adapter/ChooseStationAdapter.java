/*
 * Shows station names, each with a detail line under it, from a list of StationNameBean values;
 * setList swaps in a new list and redraws all rows.
 */
package com.garvoza.dzbus.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvoza.dzbus.R;
import com.garvoza.dzbus.entity.StationNameBean;

import java.util.ArrayList;
import java.util.List;

public class ChooseStationAdapter extends RecyclerView.Adapter<ChooseStationAdapter.ViewHolder> {

    private Context context;
    private List<StationNameBean> list;

    public ChooseStationAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    /**
     * Stores the caller's list reference; it must not be null, because getItemCount reads its
     * size.
     */
    public void setList(List<StationNameBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.choose_start_or_end_address_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StationNameBean bean = list.get(position);

        // A null name or detail skips setText, so a reused row keeps the text it showed before.
        if (bean.name != null) {
            holder.tv_station_name.setText(bean.name);
        }
        if (bean.nameDetail != null) {
            holder.tv_station_name_detail.setText(bean.nameDetail);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the two text views, looked up once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_station_name;
        TextView tv_station_name_detail;

        public ViewHolder(View itemView) {
            super(itemView);
            this.tv_station_name = itemView.findViewById(R.id.tv_station_name);
            this.tv_station_name_detail = itemView.findViewById(R.id.tv_station_name_detail);
        }
    }
}
