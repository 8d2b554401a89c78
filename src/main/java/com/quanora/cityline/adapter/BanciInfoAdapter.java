/*
 * Shows a list of scheduled trips as cards in a RecyclerView, and greys out the ones that cannot
 * be booked. setBanciInfos swaps in a new list, records the current time once and triggers a
 * redraw. onBindViewHolder then fills each card and works out a cutoff time from the trip's day,
 * hour and minute fields. It picks one of three looks: not for sale, no seats, or bookable.
 * disableItem shares the greyed-out styling between the first two. Taps reach the registered
 * OnBanciItemClickListener only for items whose status is 1.
 */
package com.quanora.cityline.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterel.component.utils.TimeUtil;
import com.quanora.cityline.R;
import com.quanora.cityline.entity.BanciInfo;

import java.util.ArrayList;
import java.util.List;

public class BanciInfoAdapter extends RecyclerView.Adapter<BanciInfoAdapter.ViewHolder> {

    /**
     * Replaced as a whole by setBanciInfos, which keeps the caller's list reference rather than
     * copying it. It starts empty, so getItemCount returns 0 before any data arrives.
     */
    private List<BanciInfo>    banciInfos = new ArrayList<>();
    private OnBanciItemClickListener listener;
    /**
     * Set once per setBanciInfos call, so every row is compared with the moment the data arrived,
     * not the moment the row is bound.
     */
    private long currentTime;
    private Context context;

    public void setListener(OnBanciItemClickListener listener) {
        this.listener = listener;
    }

    public BanciInfoAdapter(Context context) {
        this.context = context;
    }

    public void setBanciInfos(List<BanciInfo> banciInfos) {
        currentTime = System.currentTimeMillis();
        this.banciInfos = banciInfos;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cityline_banci_info
                , viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
        BanciInfo banciInfo = banciInfos.get(i);
        if (banciInfo.showTitle) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(banciInfo.lineName);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        // Attached before the styling below, because setOnClickListener makes the view clickable
        // and disableItem's later setClickable(false) must win. The listener forwards the tap only
        // when status is 1.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null && banciInfo.status == 1) {
                listener.onItemClick(banciInfo);
            }
        });

        holder.outTime.setText(banciInfo.hour);
        // The departure moment is day plus hour, parsed as yyyy-MM-dd HH:mm, and then minute is
        // subtracted as minutes. For example, hour 08:30 with minute 20 gives a cutoff shown as
        // 08:10.
        long acceptTime = TimeUtil.parseTime("yyyy-MM-dd HH:mm", banciInfo.day + " " + banciInfo.hour);
        acceptTime -= banciInfo.minute * 60 * 1000;
        holder.acceptTime.setText(TimeUtil.getTime("HH:mm", acceptTime));
        holder.money.setText(String.valueOf(banciInfo.ticket));
        holder.leftTicket.setText("余票" + banciInfo.seats + "张");
        // Being past the cutoff, or having any status other than 1, takes precedence over the seat
        // count. The early return skips the seat check, so only the not-for-sale image is shown.
        if (currentTime > acceptTime || banciInfo.status != 1) {//不在售卖状态
            disableItem(holder);
            holder.errImg.setImageResource(R.mipmap.ic_not_saling);
            return;
        }
        if (banciInfo.seats == 0) {// 票数为0
            disableItem(holder);
            holder.errImg.setImageResource(R.mipmap.ic_no_tickets);
        } else {
            holder.acceptDot.setImageResource(R.drawable.cy_shape_hollow_circle_yellow);
            holder.outDot.setImageResource(R.drawable.cy_shape_hollow_circle_green);
            holder.acceptTxt.setTextColor(Color.parseColor("#EC8B00"));
            holder.outTxt.setTextColor(Color.parseColor("#079A55"));
            holder.acceptTime.setTextColor(Color.parseColor("#333333"));
            holder.outTime.setTextColor(Color.parseColor("#333333"));
            holder.unit.setTextColor(Color.parseColor("#E15E68"));
            holder.money.setTextColor(Color.parseColor("#E15E68"));
            holder.leftTicket.setTextColor(Color.parseColor("#000000"));
            holder.errImg.setVisibility(View.GONE);
            holder.itemView.setClickable(true);
        }
    }

    /**
     * Greys every label and both dots with colorSub, shows errImg and blocks clicks. Each caller
     * sets the errImg picture itself afterwards.
     */
    private void disableItem(@NonNull ViewHolder holder) {
        holder.acceptDot.setImageResource(R.drawable.cy_shape_hollow_circle_gray);
        holder.outDot.setImageResource(R.drawable.cy_shape_hollow_circle_gray);
        holder.acceptTxt.setTextColor(ContextCompat.getColor(context, R.color.colorSub));
        holder.outTxt.setTextColor(ContextCompat.getColor(context, R.color.colorSub));
        holder.acceptTime.setTextColor(ContextCompat.getColor(context, R.color.colorSub));
        holder.outTime.setTextColor(ContextCompat.getColor(context, R.color.colorSub));
        holder.unit.setTextColor(ContextCompat.getColor(context, R.color.colorSub));
        holder.money.setTextColor(ContextCompat.getColor(context, R.color.colorSub));
        holder.leftTicket.setTextColor(ContextCompat.getColor(context, R.color.colorSub));
        holder.errImg.setVisibility(View.VISIBLE);
        holder.itemView.setClickable(false);
    }

    @Override
    public int getItemCount() {
        return banciInfos.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView title;

        ImageView acceptDot;
        ImageView outDot;
        TextView  acceptTxt;
        TextView  outTxt;

        TextView acceptTime;
        TextView outTime;

        TextView unit;
        TextView money;

        TextView leftTicket;
        ImageView errImg; //不在售卖 / 暂无余票

        /**
         * Looks up the child views once per inflated card, so binding does not search the layout
         * again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            title = itemView.findViewById(R.id.title);
            acceptDot = itemView.findViewById(R.id.accept_dot);
            outDot = itemView.findViewById(R.id.out_dot);
            acceptTxt = itemView.findViewById(R.id.accept_txt);
            outTxt = itemView.findViewById(R.id.out_txt);
            acceptTime = itemView.findViewById(R.id.accept_time);
            outTime = itemView.findViewById(R.id.out_time);
            unit = itemView.findViewById(R.id.unit);
            money = itemView.findViewById(R.id.money);
            leftTicket = itemView.findViewById(R.id.left_ticket);
            errImg = itemView.findViewById(R.id.err_img);
        }
    }
}
