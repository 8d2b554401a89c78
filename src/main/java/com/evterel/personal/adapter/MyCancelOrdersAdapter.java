/*
 * Lists cancelled orders with a business name, a fixed cancelled label, the time and the route,
 * and hides the amount. Each row's swipe menu has a delete entry that closes the menu and opens a
 * confirmation dialog. Confirming sends deleteOrder, and only after a successful response is the
 * matching order removed from the list shared with the caller and the list redrawn. Orders are
 * found by id, not by position, so the removal hits the right row even if the list moved while the
 * request was pending.
 */
package com.evterel.personal.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterel.common.CommonService;
import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.result.EmResult;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.widget.CommonDialog;
import com.evterel.component.widget.SwipeMenuLayout;
import com.evterel.personal.R;
import com.evterel.personal.entity.MyOrderBean;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Cancelled orders, in the same row as the order list. Every row can be swiped to delete; the row
 * goes only after the user confirms and the server agrees.
 */
public class MyCancelOrdersAdapter extends RecyclerView.Adapter<MyCancelOrdersAdapter.OrderHolder> {

    private Context context;
    private List<MyOrderBean> list;

    public MyCancelOrdersAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    /**
     * Kept by reference, so a delete also removes the row from the caller's list.
     */
    public void setList(List<MyOrderBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public OrderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_p_my_order_list, parent, false);
        return new OrderHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderHolder holder, int position) {
        MyOrderBean data = list.get(position);
        holder.orderBusinessTypeTv.setText(businessName(data));
        holder.orderTypeTv.setText("已取消");
        // INVISIBLE rather than GONE keeps the space, so the row keeps the layout of the order
        // list row.
        holder.orderMoneyTv.setVisibility(View.INVISIBLE);
        holder.orderTimeTv.setText(TimeUtil.YearMonHm(data.created));
        holder.orderStartTv.setText(data.getStartSite().address);
        holder.orderEndTv.setText(data.getEndSite().address);
        // Enabled on every bind because holders are reused.
        holder.orderBusinessSml.setSwipeEnable(true);
        holder.orderTvDel.setOnClickListener(v -> {
            // The menu closes before the dialog opens, so the row does not stay swiped open.
            holder.orderBusinessSml.smoothClose();
            // The id comes from the bound order, not the holder position.
            createDialog(data.id);
        });
    }

    private String businessName(MyOrderBean data) {
        // A null serviceType becomes an empty string because a switch on a null String throws.
        // Types not listed get an empty label.
        String serviceType = data.serviceType == null ? "" : data.serviceType;
        switch (serviceType) {
            case "special":
                return "专车";
            case "cityline":
                return "城际专线";
            case "taxi":
                return "出租车";
            case "chartered":
                return "定制包车";
            case "rental":
                return "包车租车";
            case "country":
                // "country" orders are split by orderType: "custom" gets one label, and any other
                // value, including null, gets the other.
                return TextUtils.equals(data.orderType, "custom") ? "定制班车" : "客运班车";
            case "carpool":
                return "城际拼车";
            default:
                return "";
        }
    }

    /**
     * The dialog layout comes from this module's R, but its button ids come from the common
     * module's R.
     */
    private void createDialog(long id) {
        new CommonDialog(context, R.layout.dialog_del) {
            @Override
            public void initData(View view) {
                TextView dialogDelPos = view.findViewById(com.evterel.common.R.id.dialog_del_pos);
                TextView dialogDelNega = view.findViewById(com.evterel.common.R.id.dialog_del_nega);
                dialogDelNega.setOnClickListener(v -> dismiss());
                dialogDelPos.setOnClickListener(v -> {
                    // The request is only started here, and the dialog closes without waiting for
                    // the response.
                    deleteData(id);
                    dismiss();
                });
            }
        }.show();
    }

    private void deleteData(long id) {
        ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .deleteOrder(id)
                .filter(new HttpResultFunc<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<EmResult>(context, true, false, new NoErrSubscriberListener<EmResult>() {
                    @Override
                    public void onNext(EmResult result) {
                        // The loop breaks right after the remove, so the iteration does not go on
                        // over the changed list, which would throw
                        // ConcurrentModificationException.
                        for (MyOrderBean bean : list) {
                            if (bean.id == id) {
                                list.remove(bean);
                                notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class OrderHolder extends RecyclerView.ViewHolder {
        TextView orderTvDel;
        LinearLayout orderBusinessLl;
        TextView orderBusinessTypeTv;
        TextView orderTypeTv;
        TextView orderTimeTv;
        TextView orderStartTv;
        TextView orderEndTv;
        TextView orderMoneyTv;
        SwipeMenuLayout orderBusinessSml;

        public OrderHolder(View itemView) {
            super(itemView);
            orderBusinessLl = itemView.findViewById(R.id.order_business_ll);
            orderBusinessSml = itemView.findViewById(R.id.order_business_sml);
            orderTvDel = itemView.findViewById(R.id.order_tv_del);
            orderBusinessTypeTv = itemView.findViewById(R.id.order_business_type_tv);
            orderTypeTv = itemView.findViewById(R.id.order_type_tv);
            orderTimeTv = itemView.findViewById(R.id.order_time_tv);
            orderStartTv = itemView.findViewById(R.id.order_start_tv);
            orderEndTv = itemView.findViewById(R.id.order_end_tv);
            orderMoneyTv = itemView.findViewById(R.id.order_money_tv);
        }
    }
}
