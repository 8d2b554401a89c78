/*
 * Lists refund detail rows in a RecyclerView, each showing a bean's key as the title and its value
 * as the subtitle. setData replaces the whole list by reference and redraws every row.
 */
package com.evterel.common.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evterel.common.R;
import com.evterel.common.entity.RefundDetailListBean;

import java.util.ArrayList;
import java.util.List;

public class RefundDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Starts empty so getItemCount returns zero before setData is called.
     */
    private List<RefundDetailListBean> dataList = new ArrayList<>();

    public RefundDetailAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<RefundDetailListBean> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the adapter's context and does not attach to the parent; the RecyclerView
        // adds the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_refund_detail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates this ViewHolder type.
        ViewHolder h = (ViewHolder) holder;
        h.activity_refund_detail_item_tv_subtitle.setText(dataList.get(position).getValue());
        h.activity_refund_detail_item_tv_title.setText(dataList.get(position).getKey());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    /**
     * Looks up the two TextViews once per inflated row so each bind reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView activity_refund_detail_item_tv_title;
        TextView activity_refund_detail_item_tv_subtitle;

        public ViewHolder(View itemView) {
            super(itemView);
            activity_refund_detail_item_tv_title = itemView.findViewById(R.id.activity_refund_detail_item_tv_title);
            activity_refund_detail_item_tv_subtitle = itemView.findViewById(R.id.activity_refund_detail_item_tv_subtitle);
        }
    }


}
