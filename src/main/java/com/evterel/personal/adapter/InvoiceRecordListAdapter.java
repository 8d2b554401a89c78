/*
 * Binds invoice application records to rows, replacing the whole list on setList and formatting
 * each record's title, time, amount and status.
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
import com.evterel.personal.entity.InvoiceRecordBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Invoice application rows: title, time, amount and status (1 pending, else issued).
 */
public class InvoiceRecordListAdapter extends RecyclerView.Adapter<InvoiceRecordListAdapter.RecordHolder> {

    private Context context;
    /**
     * Held by reference and redrawn in full on each setList.
     */
    private List<InvoiceRecordBean> list;

    public InvoiceRecordListAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    public void setList(List<InvoiceRecordBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_p_invoice_record, parent, false);
        return new RecordHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordHolder holder, int position) {
        InvoiceRecordBean bean = list.get(position);
        holder.riseTv.setText(bean.invoiceRise);
        // created is in seconds and becomes milliseconds as a long, so 1600000000 becomes
        // 1600000000000.
        holder.timeTv.setText(TimeUtil.getTime("yyyy-MM-dd HH:mm", bean.created * 1000L));
        // Shown with two decimals, so 12.5 shows as 12.50.
        holder.moneyTv.setText(CommonUtil.d2s(bean.money, "0.00") + "元");
        // Only status 1 is pending; every other value, including 0, shows as issued.
        holder.statusTv.setText(bean.status == 1 ? "待开票" : "已开票");
        // The colour is set on every bind for both cases, so a recycled row does not keep the
        // previous record's colour.
        holder.statusTv.setTextColor(ContextCompat.getColor(context, bean.status == 1 ? R.color.colorYellow : R.color.colorDesc));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class RecordHolder extends RecyclerView.ViewHolder {
        TextView riseTv;
        TextView timeTv;
        TextView moneyTv;
        TextView statusTv;

        public RecordHolder(View itemView) {
            super(itemView);
            riseTv = itemView.findViewById(R.id.invoice_rise_tv);
            timeTv = itemView.findViewById(R.id.invoice_time_tv);
            moneyTv = itemView.findViewById(R.id.invoice_money_tv);
            statusTv = itemView.findViewById(R.id.invoice_status_tv);
        }
    }
}
