/*
 * Shows orders for invoicing and keeps the tick state by order id, not by position, so ticks
 * survive recycling and list replacement. Tapping a row toggles its id and then calls the callback
 * set with setOnCheckChanged. getChecked maps the ticked ids back to orders in the current list.
 * The static fee is shared with the activity, so the row amounts and the total use the same rule.
 */
package com.evterel.personal.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evterel.component.utils.TimeUtil;
import com.evterel.personal.R;
import com.evterel.personal.entity.MyOrderBean;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Orders that can be invoiced; tapping a row ticks or unticks it.
 */
public class InvoiceOrderAdapter extends RecyclerView.Adapter<InvoiceOrderAdapter.OrderHolder> {

    private Context context;
    /**
     * Held by reference, so the caller's later changes to the same list show up after the next
     * notify.
     */
    private List<MyOrderBean> list;
    /**
     * LinkedHashSet keeps the tick order and ignores duplicates. Ids whose orders left the list
     * stay here, but getChecked skips them.
     */
    private Set<Long> checkedIds = new LinkedHashSet<>();
    private Runnable onCheckChanged;

    public InvoiceOrderAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    public void setList(List<MyOrderBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setOnCheckChanged(Runnable onCheckChanged) {
        this.onCheckChanged = onCheckChanged;
    }

    /**
     * Ticked orders, in the order they were ticked.
     */
    public List<MyOrderBean> getChecked() {
        // For each ticked id it searches the list from the start; ids with no matching order are
        // left out.
        List<MyOrderBean> checked = new ArrayList<>();
        for (Long id : checkedIds) {
            for (MyOrderBean bean : list) {
                if (bean.id == id) {
                    checked.add(bean);
                    break;
                }
            }
        }
        return checked;
    }

    /**
     * Amount to invoice for an order: the real pay when known, else the budget fee.
     */
    public static double fee(MyOrderBean bean) {
        // An order with no fee information counts as 0.
        if (bean.orderFee == null) {
            return 0;
        }
        // A real pay above zero wins; otherwise the budget fee is used. For example, realPay 0
        // with budgetFee 35.5 gives 35.5, and realPay 40 gives 40.
        return bean.orderFee.realPay > 0 ? bean.orderFee.realPay : bean.orderFee.budgetFee;
    }

    @NonNull
    @Override
    public OrderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_p_invoice_order, parent, false);
        return new OrderHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderHolder holder, int position) {
        MyOrderBean bean = list.get(position);
        holder.timeTv.setText(TimeUtil.YearMonHm(bean.created));
        holder.startTv.setText(bean.getStartSite().address);
        holder.endTv.setText(bean.getEndSite().address);
        holder.moneyTv.setText(fee(bean) + "元");
        // Set on every bind because holders are reused, so a recycled row must not keep another
        // order's tick.
        holder.checkBox.setChecked(checkedIds.contains(bean.id));
        holder.itemView.setOnClickListener(v -> {
            // remove returns false when the id was not ticked, and then it is added, so one tap
            // toggles the id.
            if (!checkedIds.remove(bean.id)) {
                checkedIds.add(bean.id);
            }
            // Only this row's box is updated; the list is not notified.
            holder.checkBox.setChecked(checkedIds.contains(bean.id));
            if (onCheckChanged != null) {
                onCheckChanged.run();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class OrderHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView timeTv;
        TextView startTv;
        TextView endTv;
        TextView moneyTv;

        public OrderHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.invoice_order_cb);
            timeTv = itemView.findViewById(R.id.invoice_order_time_tv);
            startTv = itemView.findViewById(R.id.invoice_order_start_tv);
            endTv = itemView.findViewById(R.id.invoice_order_end_tv);
            moneyTv = itemView.findViewById(R.id.invoice_order_money_tv);
        }
    }
}
