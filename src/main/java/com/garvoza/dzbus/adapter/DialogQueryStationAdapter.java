/*
 * Shows stations in a dialog and lets the user pick one boarding or alighting point, depending on
 * the mode set through setIsTop. Each click is checked against the mode's unavailable onOff value
 * and the minPosition floor. An accepted click clears the flag on the previously chosen bean,
 * toggles the flag on the clicked one, records choosePosition and reports it to
 * OnItemClickListener. setMinPosition raises the floor and drops a chosen point at or below it, so
 * rows up to the floor render greyed and ignore clicks.
 */
package com.garvoza.dzbus.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterel.common.StationBean;
import com.garvoza.dzbus.R;

import java.util.ArrayList;

public class DialogQueryStationAdapter extends RecyclerView.Adapter<DialogQueryStationAdapter.ViewHolder> {

    private Context context;
    /**
     * Selects the mode: true works on StationBean.isTop and treats onOff == 2 as unavailable,
     * while false works on isDown and treats onOff == 1 as unavailable.
     */
    private boolean isTop;
    private int choosePosition = -1; // 选中最后的上下车点
    private int minPosition = -1; // 最小的上车点
    private ArrayList<StationBean> list;
    private OnItemClickListener onItemClickListener;

    public DialogQueryStationAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    public void setChoosePosition(int choosePosition) {
        this.choosePosition = choosePosition;
    }

    public int getChoosePosition() {
        return choosePosition;
    }

    public void setData(ArrayList<StationBean> list) {
        // The list reference is stored as given, and clicks later write isTop/isDown straight into
        // these beans; choosePosition is not reset here.
        this.list = list;
        notifyDataSetChanged();
    }

    public void setIsTop(boolean isTop) {
        this.isTop = isTop;
    }

    public void setMinPosition(int minPosition) {
        this.minPosition = minPosition;
        // Example: minPosition 5 and choosePosition 3 give 5 >= 3, so row 3's isDown is cleared
        // and the choice resets; with no choice (-1) nothing changes. isDown is cleared in either
        // mode.
        if (this.minPosition >= choosePosition && choosePosition > -1) {
            list.get(choosePosition).isDown = false; // 取消已选的下车点
            choosePosition = -1; // 将位置修改为默认值
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.dialog_query_station_item, viewGroup, false));
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        StationBean stationBean = list.get(i);
        // The click lambda below captures this position and stationBean, so it acts on the row as
        // it was when bound.
        final int position = viewHolder.getAdapterPosition();
        // A row is greyed when its onOff value is unavailable in this mode or it lies at or below
        // the floor; minPosition 2 greys rows 0 to 2, and -1 greys none by position.
        if ((isTop && stationBean.onOff == 2) || (!isTop && stationBean.onOff == 1) || minPosition >= position) {
            viewHolder.dialogQueryStationItemTvTitle.setTextColor(ContextCompat.getColor(context, R.color.colorDesc));
            viewHolder.dialogQueryStationItemTvSubtitle.setTextColor(ContextCompat.getColor(context, R.color.colorDesc));
        } else {
            viewHolder.dialogQueryStationItemTvTitle.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
            viewHolder.dialogQueryStationItemTvSubtitle.setTextColor(ContextCompat.getColor(context, R.color.colorSub));
        }
        viewHolder.dialogQueryStationItemTvTitle.setText(stationBean.name);
        viewHolder.dialogQueryStationItemTvSubtitle.setText(stationBean.describe);
        viewHolder.dialogQueryStationItemRl.setOnClickListener(v -> {
            if ((isTop && stationBean.onOff == 2) || (!isTop && stationBean.onOff == 1)) { // 当前模式下不可选的点位不能点击
                return;
            }
            if (position <= minPosition) { // 小于或者等于最小位置的点位不能选择
                return;
            }
            if (choosePosition == position) { // 如果当前点击的点位和被保存的点位相同
                return;
            }
            if (choosePosition > -1) { // 修改选中位置
                if (isTop) {
                    list.get(choosePosition).isTop = false; // 上车点置为false
                } else {
                    list.get(choosePosition).isDown = false; // 下车点置为false
                }
                // Rebinding the old row makes the icon check below clear its marker.
                notifyItemChanged(choosePosition);
            }
            if (isTop) {
                stationBean.isTop = !stationBean.isTop; // 切换当前点位的选中状态
            } else {
                stationBean.isDown = !stationBean.isDown; // 切换当前点位的选中状态
            }
            notifyItemChanged(position);
            choosePosition = position; // 重新选中点位
            if (onItemClickListener != null) {
                // Fires only for accepted clicks, with the newly stored index.
                onItemClickListener.getMinPosition(choosePosition);
            }
        });
        // The marker shows only when the mode's flag is set and the row is above the floor;
        // otherwise the image is cleared so a recycled view does not keep an old marker.
        if (((isTop && stationBean.isTop) || (!isTop && stationBean.isDown)) && minPosition < position) {
            viewHolder.dialogQueryStationItemIv.setImageResource(isTop ? R.mipmap.c_up_station : R.mipmap.c_down_station);
        } else {
            viewHolder.dialogQueryStationItemIv.setImageBitmap(null);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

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

    /**
     * Receives the index of each accepted selection.
     */
    public interface OnItemClickListener {
        void getMinPosition(int position);
    }
}
