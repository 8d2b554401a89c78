/*
 * Shows a user's coupons, each as a discount or a fixed deduction with its validity dates. Only
 * coupons with status 1 are drawn as usable. A tap reaches the listener only when a service type
 * was given to the constructor and a listener has been set.
 */
package com.evterel.personal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterel.common.entity.CouonListBean;
import com.evterel.component.utils.CommonUtil;
import com.evterel.component.utils.TimeUtil;
import com.evterel.personal.R;

import java.util.ArrayList;
import java.util.List;

public class CouponsAdapter extends RecyclerView.Adapter<CouponsAdapter.NotifityHolder> {

    private Context context;
    private List<CouonListBean> list;
    private String serviceType;
    private OnItemClickListener listener;

    public CouponsAdapter(Context context, String serviceType) {
        this.context = context;
        this.serviceType = serviceType;
        this.list = new ArrayList<>();
    }

    /**
     * Replaces the list reference itself, not a copy, and redraws every row.
     */
    public void setList(List<CouonListBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public NotifityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.p_coupon_item_2, parent, false);
        return new NotifityHolder(view);
    }

    /**
     * Sets every colour and the expire badge in both branches, because recycled holders keep
     * whatever state the previous coupon left on them.
     */
    private void setEnable(NotifityHolder holder, boolean enable) {
        if (enable) {
            holder.rootView.setClickable(true);
            holder.expire.setVisibility(View.GONE);
            holder.couponTypeTv.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
            holder.couponNumberTv.setTextColor(Color.parseColor("#FF9220"));
            holder.typeTv.setTextColor(Color.parseColor("#FF9220"));
        } else {
            holder.rootView.setClickable(false);
            holder.expire.setVisibility(View.VISIBLE);
            holder.couponTypeTv.setTextColor(ContextCompat.getColor(context, R.color.colorSub));
            holder.couponNumberTv.setTextColor(ContextCompat.getColor(context, R.color.colorSub));
            holder.typeTv.setTextColor(ContextCompat.getColor(context, R.color.colorSub));
        }
    }

    @Override
    public void onBindViewHolder(NotifityHolder holder, final int position) {
        CouonListBean couon = list.get(position);

        holder.rootView.setOnClickListener(v -> {
            // Three conditions must all hold: a listener is set, serviceType is non-empty, and the
            // coupon's status is 1. An empty serviceType turns the whole list into display only.
            if (listener != null && !TextUtils.isEmpty(serviceType) && couon.status == 1) {
                listener.onClick(couon);
            }
        });

        setEnable(holder, couon.status == 1);
        // Type 1 shows the discount value with the unit 折; any other type shows the deductible
        // amount with 元.
        if (couon.couponType == 1) {
            holder.couponNumberTv.setText(CommonUtil.d2s(couon.discount));
            holder.typeTv.setText("折");
        } else {
            holder.couponNumberTv.setText(CommonUtil.d2s(couon.deductible));
            holder.typeTv.setText("元");
        }

        holder.couponTypeTv.setText(couon.name);
        // created is in seconds and is scaled to milliseconds. The end date adds termOfValidity
        // days, cast to long first so the product cannot overflow int: 30 days is 30 × 86,400,000
        // = 2,592,000,000 ms, which is above Integer.MAX_VALUE.
        holder.useCouponDateTv.setText(TimeUtil.getTime("yyyy-MM-dd", couon.created * 1000L) +
                " 至 " +
                TimeUtil.getTime("yyyy-MM-dd", (couon.created * 1000L + (long)couon.termOfValidity * 24 * 60 * 60 * 1000)));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class NotifityHolder extends RecyclerView.ViewHolder {
        TextView couponNumberTv, typeTv;
        TextView useCouponDateTv, couponTypeTv;
        View rootView;
        ImageView expire;

        public NotifityHolder(View itemView) {
            super(itemView);

            couponNumberTv = itemView.findViewById(R.id.coupon_value);
            typeTv = itemView.findViewById(R.id.unit);
            couponTypeTv = itemView.findViewById(R.id.coupon_type);
            useCouponDateTv = itemView.findViewById(R.id.date);
            rootView = itemView;
            expire = itemView.findViewById(R.id.expire);
        }
    }

    /**
     * Receives the tapped coupon; it is called only for coupons that pass the checks in
     * onBindViewHolder.
     */
    public interface OnItemClickListener {
        void onClick(CouonListBean coupon);
    }
}
