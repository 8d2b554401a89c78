/*
 * Shows the stops of a route as a vertical timeline, one row per LineDetailListBean, with a clock
 * time, a boarding or alighting marker and the vehicle's position. Callers set bindTime, bindId
 * and setCurrentId and then call setData, which stamps each stop with a running time and redraws.
 * onBindViewHolder reads those stamps and the three ids, so changing an id alone needs a fresh
 * notify to show. startTime is shared state that setData keeps adding to.
 */
package com.garvoza.dzbus.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterel.component.utils.TimeUtil;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.entity.LineDetailListBean;

import java.util.ArrayList;
import java.util.List;

public class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.MyViewHolder> {

    /**
     * Running clock in seconds, scaled by 1000 before formatting. setData advances it and never
     * resets it, so call bindTime before each setData or the times carry on from the previous last
     * stop.
     */
    private long startTime;

    private ArrayList<LineDetailListBean> mDataList;

    /**
     * -1 hides the vehicle on every row, 0 puts it on the first row, and any other value places it
     * on the row with that stop id.
     */
    private long currentId = -1;
    private long startId;
    private long endId;
    private Context mContext;

    public void setCurrentId(long currentId) {
        this.currentId = currentId;
    }

    public void bindId(long startId, long endId) {
        this.startId = startId;
        this.endId = endId;
    }

    public void bindTime(long startTime) {
        this.startTime = startTime;
    }

    public TimerAdapter(Context context) {
        this.mContext = context;
        mDataList = new ArrayList<>();
    }

    public void setData(List<LineDetailListBean> data) {
        mDataList.clear();
        mDataList.addAll(data);
        for (LineDetailListBean bean : mDataList) {
            // Each stop's time is in minutes and adds up cumulatively, so a row shows the start
            // plus the sum up to and including its own stop. Example: bindTime(36000) and times 0,
            // 5, 12.5 give 36000, 36300 and 37050 seconds. The long cast drops any fraction of a
            // second.
            startTime += (long) (bean.getTime() * 60);
            bean.setTimeDesc(TimeUtil.getTime("HH:mm", startTime * 1000));
        }
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.aline_detail_item, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final LineDetailListBean bean = mDataList.get(position);
        if (bean == null) return;
        holder.addressDetail.setText(bean.getName());
        if (!TextUtils.isEmpty(bean.getDescribe())) {
            holder.address.setText(bean.getDescribe());
            holder.address.setVisibility(View.VISIBLE);
        } else {
            holder.address.setVisibility(View.GONE);
        }

        // Reset to grey first because holders are recycled. Only the first and last rows turn
        // green, and a single-row list gets no top or bottom line.
        holder.tv_dot.setBackgroundResource(R.mipmap.c_quanquan_grey);
        holder.tv_time.setText(bean.getTimeDesc());
        if (position == 0) {
            holder.tv_line_top.setVisibility(View.INVISIBLE);
            holder.tv_dot.setBackgroundResource(R.mipmap.c_quanquan_green);
        } else {
            holder.tv_line_top.setVisibility(View.VISIBLE);
        }

        if (position == mDataList.size() - 1) {
            holder.tv_line_bottom.setVisibility(View.INVISIBLE);
            holder.tv_dot.setBackgroundResource(R.mipmap.c_quanquan_green);
        } else {
            holder.tv_line_bottom.setVisibility(View.VISIBLE);
        }

        //上下车点
        if (startId == bean.getId()) { //上车
            // A stop matching both startId and endId shows the boarding icon, because that test
            // comes first.
            holder.iv_station.setVisibility(View.VISIBLE);
            holder.iv_station.setImageResource(R.mipmap.c_up_station);
        } else if (endId == bean.getId()) { //下车
            holder.iv_station.setVisibility(View.VISIBLE);
            holder.iv_station.setImageResource(R.mipmap.c_down_station);
        } else {
            holder.iv_station.setVisibility(View.GONE);
        }

        //司机位置
        if (currentId == -1) {
            holder.iv_car.setVisibility(View.GONE);
        } else {
            // The last stop never shows the vehicle, even when currentId matches it.
            if (position == mDataList.size() - 1) {
                holder.iv_car.setVisibility(View.GONE);
            } else {
                if ((currentId != 0 && currentId == bean.getId()) || (currentId == 0 && position == 0)) {
                    holder.iv_car.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_car.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Caches the row's views once per inflated item, so binding does no lookups.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView addressDetail;
        private TextView address;
        private TextView tv_line_top;
        private TextView tv_dot;
        private TextView tv_line_bottom;
        private ImageView iv_station;
        private TextView tv_time;
        private final ImageView iv_car;

        public MyViewHolder(View itemView) {
            super(itemView);
            addressDetail = itemView.findViewById(R.id.tv_address_detail);
            address = itemView.findViewById(R.id.tv_address);
            tv_line_top = itemView.findViewById(R.id.tv_line_top);
            tv_dot = itemView.findViewById(R.id.tv_dot);
            tv_line_bottom = itemView.findViewById(R.id.tv_line_bottom);
            iv_station = itemView.findViewById(R.id.iv_station);
            tv_time = itemView.findViewById(R.id.tv_time);
            iv_car = itemView.findViewById(R.id.iv_car);
        }
    }
}
