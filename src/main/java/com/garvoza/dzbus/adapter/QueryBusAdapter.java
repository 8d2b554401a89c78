/*
 * Renders bus departures for a search between two named stops, with a route header on the first
 * row, an optional struck-through marked price, the price and the ticket count. Each bind decides
 * whether a departure has stopped selling or has no seats, then ChangeItem switches the row
 * between its enabled and disabled look. Stopped sales are judged against a timestamp taken in
 * setData, not at each bind. Clicks hand the bound QueryBusListBean to the listener.
 */
package com.garvoza.dzbus.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterel.component.utils.TimeUtil;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.entity.QueryBusListBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class QueryBusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<QueryBusListBean> list;
    /**
     * The "0.00" pattern always prints two decimals, so 12.5 becomes "12.50".
     */
    private final DecimalFormat format;
    private long currentTime; //  当前时间

    private String startName;
    private String endName;

    public QueryBusAdapter(Context context, String startName, String endName) {
        this.context = context;
        list = new ArrayList<>();
        format = new DecimalFormat("0.00");

        this.startName = startName;
        this.endName = endName;
    }

    public void setData(List<QueryBusListBean> list) {
        // Taken once per data set, so every row in a batch is checked against the same instant in
        // milliseconds.
        currentTime = System.currentTimeMillis();
        this.list = list;
        notifyDataSetChanged();
    }

    private OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_query_bus_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        QueryBusListBean bus = list.get(i);
        ViewHolder viewHolder = (ViewHolder) holder;
        // Only row 0 shows the header; other rows hide it with GONE so a recycled first-row view
        // loses it.
        if (i == 0) {
            viewHolder.queryBusItemFlTop.setVisibility(View.VISIBLE);
            viewHolder.queryBusItemTvTitle.setText("上车点:" + startName + " 下车点:" + endName);
        } else {
            viewHolder.queryBusItemFlTop.setVisibility(View.GONE);
        }
        // Set before ChangeItem because setOnClickListener makes the view clickable again;
        // ChangeItem runs afterwards and can turn clicks off.
        viewHolder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(bus);
            }
        });
        // The marked price is shown unless markingTicket is 2 or the text is empty; INVISIBLE
        // keeps its space so the layout does not shift.
        if (bus.markingTicket != 2 && !TextUtils.isEmpty(bus.markingPrice)) {
            viewHolder.queryBusItemTvMarkPrise.setVisibility(View.VISIBLE);
            viewHolder.queryBusItemTvMarkPrise.setText(bus.markingPrice);
            //添加删除线
            viewHolder.queryBusItemTvMarkPrise.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            viewHolder.queryBusItemTvMarkPrise.setVisibility(View.INVISIBLE);
        }
        // Cut-off in ms: time in seconds plus (waitTime - stopSaleMinute) minutes. Example: time
        // 1000, waitTime 30, stopSaleMinute 10 gives (1000 + 20 * 60) * 1000 = 2,200,000. Status
        // 10 counts as stopped at any time.
        if (currentTime >= (bus.time + (bus.waitTime - bus.stopSaleMinute) * 60) * 1000L || bus.status == 10) { // 停止售票
            viewHolder.queryBusItemTvTicket.setText("0张");
            viewHolder.queryBusItemIvStatus.setImageResource(R.mipmap.c_stop_sale);
            ChangeItem(viewHolder, false);
        } else {
            // restrict 1 shows text instead of a count and keeps the row enabled whatever seats
            // holds.
            if (bus.restrict == 1) {// 余票充足
                viewHolder.queryBusItemTvTicket.setText("余票充足");
                ChangeItem(viewHolder, true);
            } else {
                viewHolder.queryBusItemTvTicket.setText(bus.seats + "张");
                // Zero seats shows the no-ticket icon and disables the row; any other count stays
                // enabled.
                if (bus.seats == 0) {
                    viewHolder.queryBusItemIvStatus.setImageResource(R.mipmap.c_no_ticket);
                    ChangeItem(viewHolder, false);
                } else {
                    ChangeItem(viewHolder, true);
                }
            }
        }
        viewHolder.queryBusItemTvPrise.setText("¥" + format.format(bus.ticket));
        // Formats the same instant used for the cut-off check above.
        viewHolder.queryBusItemTvTime.setText(TimeUtil.getTime("HH:mm", (bus.time + (bus.waitTime - bus.stopSaleMinute) * 60) * 1000L));
    }

    /**
     * Sets clickability, icon visibility and every colour in both states, so a recycled row never
     * keeps the look of its previous bind; the status icon shows only when disabled.
     */
    private void ChangeItem(ViewHolder viewHolder, boolean isEnable) {
        viewHolder.itemView.setClickable(isEnable);
        viewHolder.queryBusItemIvStatus.setVisibility(isEnable ? View.INVISIBLE : View.VISIBLE);
        viewHolder.queryBusItemTvTicket.setTextColor(ContextCompat.getColor(context, isEnable ? R.color.colorGreen : R.color.colorDesc));
        viewHolder.queryBusItemTvTime.setTextColor(ContextCompat.getColor(context, isEnable ? R.color.colorGreen : R.color.colorDesc));
        viewHolder.queryBusItemTvPrise.setTextColor(ContextCompat.getColor(context, isEnable ? R.color.colorRed : R.color.colorDesc));
        viewHolder.queryBusItemTvMarkPrise.setTextColor(ContextCompat.getColor(context, isEnable ? R.color.colorSub: R.color.colorDesc));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView queryBusItemTvMarkPrise;
        ImageView queryBusItemIvStatus;
        FrameLayout queryBusItemFlTop;
        TextView queryBusItemTvTitle;
        TextView queryBusItemTvTime;
        TextView queryBusItemTvTicket;
        TextView queryBusItemTvPrise;

        public ViewHolder(View itemView) {
            super(itemView);
            queryBusItemTvMarkPrise = itemView.findViewById(R.id.query_bus_item_tv_mark_prise);
            queryBusItemIvStatus = itemView.findViewById(R.id.query_bus_item_iv_status);
            queryBusItemFlTop = itemView.findViewById(R.id.query_bus_item_fl_top);
            queryBusItemTvTitle = itemView.findViewById(R.id.query_bus_item_tv_title);
            queryBusItemTvTime = itemView.findViewById(R.id.query_bus_item_tv_time);
            queryBusItemTvTicket = itemView.findViewById(R.id.query_bus_item_tv_ticket);
            queryBusItemTvPrise = itemView.findViewById(R.id.query_bus_item_tv_prise);
        }
    }

    /**
     * Receives the bean bound to the clicked row.
     */
    public interface OnItemClickListener {
        void onClick(QueryBusListBean bus);
    }
}
