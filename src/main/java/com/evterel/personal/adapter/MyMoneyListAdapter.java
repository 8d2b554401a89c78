/*
 * Binds fund flow records to rows, formatting the time, the signed amount with a colour and the
 * balance.
 */
package com.evterel.personal.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evterel.component.utils.CommonUtil;
import com.evterel.component.utils.TimeUtil;
import com.evterel.personal.R;
import com.evterel.personal.entity.MoneyListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Fund flow rows: remark, time, signed amount and the balance after it.
 */
public class MyMoneyListAdapter extends RecyclerView.Adapter<MyMoneyListAdapter.MoneyHolder> {

    private Context context;
    /**
     * Held by reference and redrawn in full on each setList.
     */
    private List<MoneyListBean> list;

    public MyMoneyListAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    /**
     * Kept by reference; the whole list is redrawn.
     */
    public void setList(List<MoneyListBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MoneyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_p_money_list, parent, false);
        return new MoneyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MoneyHolder holder, int position) {
        MoneyListBean bean = list.get(position);
        holder.remarkTv.setText(bean.remark);
        // created is in seconds and becomes milliseconds as a long.
        holder.timeTv.setText(TimeUtil.getTime("yyyy-MM-dd HH:mm", bean.created * 1000L));
        // Income in orange with a plus sign, spending in the plain text colour.
        if (bean.money >= 0) {
            holder.moneyTv.setText("+" + CommonUtil.d2s(bean.money, "0.00"));
            holder.moneyTv.setTextColor(ContextCompat.getColor(context, R.color.colorYellow));
        } else {
            holder.moneyTv.setText(CommonUtil.d2s(bean.money, "0.00"));
            // The colour is set in both branches, so a recycled row does not keep the other
            // colour.
            holder.moneyTv.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        }
        // The balance after this entry is shown with two decimals, so 100 shows as 100.00.
        holder.balanceTv.setText("余额 " + CommonUtil.d2s(bean.balance, "0.00"));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class MoneyHolder extends RecyclerView.ViewHolder {
        TextView remarkTv;
        TextView timeTv;
        TextView moneyTv;
        TextView balanceTv;

        public MoneyHolder(View itemView) {
            super(itemView);
            remarkTv = itemView.findViewById(R.id.money_remark_tv);
            timeTv = itemView.findViewById(R.id.money_time_tv);
            moneyTv = itemView.findViewById(R.id.money_amount_tv);
            balanceTv = itemView.findViewById(R.id.money_balance_tv);
        }
    }
}
