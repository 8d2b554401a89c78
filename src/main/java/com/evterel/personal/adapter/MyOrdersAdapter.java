/*
 * Renders a mixed RecyclerView list of order cards and a header entry, choosing each row's layout
 * from the item's IType code. Code 100000 gives the header, which opens the cancelled-order list.
 * Every other code gives an order card. Binding an order card maps its serviceType and numeric
 * status to a label, a fare line, whether swipe-to-delete is offered, and which routed screen a
 * tap opens. Deleting goes through createDialog and then deleteData, whose successful response
 * removes the matching order from the shared list and redraws it. setList replaces that list
 * wholesale, and every adapter callback reads it, so it must not be null.
 */
package com.evterel.personal.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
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
import com.evterel.personal.activity.MyCancelOrderListActivity;
import com.evterel.personal.entity.MyOrderBean;
import com.evterel.personal.interfaces.IType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyOrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds header and order items in display order. setList stores the caller's list object
     * itself, so removals made in deleteData also change that caller's list.
     */
    private List<IType> list;
    private Context context;

    /**
     * Starts with an empty list so getItemCount returns 0 before setList is called. The context is
     * kept for starting activities, building the delete dialog and creating the network
     * subscriber.
     */
    public MyOrdersAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    /**
     * Replaces the whole data set and redraws every row. No per-item change notifications are
     * sent.
     */
    public void setList(List<IType> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * The item's own IType code is used as the view type, so onCreateViewHolder and
     * onBindViewHolder branch on 100000 and 100001 rather than on position.
     */
    @Override
    public int getItemViewType(int position) {
        return list.get(position).getIType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //100000：头部（取消订单入口）
        if (viewType == 100000) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_my_orders_header, parent, false);
            return new HeaderHolder(view);
        } else {
            // Any view type other than 100000 gets the order card layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_p_my_order_list, parent, false);
            return new NotifityHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        IType iType = list.get(position);
        // A null entry is skipped without binding anything.
        if (iType == null) {
            return;
        }
        //100001：订单
        if (holder.getItemViewType() == 100001) {
            MyOrderBean data = (MyOrderBean) iType;
            NotifityHolder notifityHolder = (NotifityHolder) holder;
            // Holders are recycled, so swipe is turned off first and re-enabled below only for
            // finished orders. Without this reset, a reused row could keep the delete menu of the
            // order it showed before.
            notifityHolder.orderBusinessSml.setSwipeEnable(false);//默认不显示右滑可删除键
            // Each known serviceType sets its own label and passes the same key to getStatus. A
            // non-null type that matches none of the branches sets neither text view.
            if (data.serviceType != null) {
                //业务类型
                if (data.serviceType.equals("special")) {
                    notifityHolder.orderBusinessTypeTv.setText("专车");
                    notifityHolder.orderTypeTv.setText(getStatus("special", data.status));
                } else if (data.serviceType.equals("cityline")) {
                    notifityHolder.orderBusinessTypeTv.setText("城际专线");
                    notifityHolder.orderTypeTv.setText(getStatus("cityline", data.status));
                } else if (data.serviceType.equals("taxi")) {
                    notifityHolder.orderBusinessTypeTv.setText("出租车");
                    notifityHolder.orderTypeTv.setText(getStatus("taxi", data.status));
                } else if (data.serviceType.equals("chartered")) {
                    notifityHolder.orderBusinessTypeTv.setText("定制包车");
                    notifityHolder.orderTypeTv.setText(getStatus("chartered", data.status));
                } else if (data.serviceType.equals("rental")) {
                    notifityHolder.orderBusinessTypeTv.setText("包车租车");
                    notifityHolder.orderTypeTv.setText(getStatus("rental", data.status));
                } else if (data.serviceType.equals("country")) {
                    // Country orders are split by orderType: "custom" gets one label, and any
                    // other value, including null, gets the other. TextUtils.equals tolerates a
                    // null orderType without an explicit check.
                    if (TextUtils.equals(data.orderType, "custom")) {
                        notifityHolder.orderBusinessTypeTv.setText("定制班车");
                    } else {
                        notifityHolder.orderBusinessTypeTv.setText("客运班车");
                    }
                    notifityHolder.orderTypeTv.setText(getStatus("country", data.status));
                } else if (data.serviceType.equals("carpool")) {
                    notifityHolder.orderBusinessTypeTv.setText("城际拼车");
                    notifityHolder.orderTypeTv.setText(getStatus("carpool", data.status));
                }
            } else {
                notifityHolder.orderBusinessTypeTv.setText("");
            }
            // A null serviceType becomes an empty string so the equals checks below cannot throw.
            // The click lambda can also capture this effectively final value.
            String serviceType = data.serviceType == null ? "" : data.serviceType;
            if (serviceType.equals("special") || serviceType.equals("taxi")) {
                // For special and taxi, status 30 and above (arrived, settled, evaluated and
                // cancelled in getStatus) shows the paid amount and allows deleting. For example,
                // status 35 enables swipe and shows realPay, while status 25 hides the fare with
                // INVISIBLE so the row keeps its height.
                if (data.status >= 30) {//已到达目的地
                    notifityHolder.orderBusinessSml.setSwipeEnable(true);//左滑可删除
                    //金额
                    notifityHolder.orderMoneyTv.setVisibility(View.VISIBLE);
                    // The fare text is set only when orderFee is present.
                    if (data.orderFee != null) {
                        notifityHolder.orderMoneyTv.setText("支付金额：" + data.orderFee.realPay + "元");
                    }
                } else {
                    notifityHolder.orderMoneyTv.setVisibility(View.INVISIBLE);
                }
            } else if (serviceType.equals("cityline") || serviceType.equals("carpool")) {
                //金额
                notifityHolder.orderMoneyTv.setVisibility(View.VISIBLE);
                if (data.orderFee != null) {
                    notifityHolder.orderMoneyTv.setText("支付金额：" + data.orderFee.budgetFee + "元");
                }
                if (serviceType.equals("cityline")) {
                    // In getStatus these cityline codes are the evaluated and refunded states, the
                    // only ones that offer deleting.
                    if (data.status == 30 || data.status == 35) {
                        notifityHolder.orderBusinessSml.setSwipeEnable(true);//左滑可删除
                    }
                } else {
                    // Carpool rows are deletable at 40 (evaluated), 45 (cancelled) and 55.
                    // getStatus has no label for 55, so such a row shows an empty status.
                    if (data.status == 40 || data.status == 45 || data.status == 55) {
                        notifityHolder.orderBusinessSml.setSwipeEnable(true);//左滑可删除
                    }
                }
            } else if (serviceType.equals("country")) {
                notifityHolder.orderMoneyTv.setVisibility(View.INVISIBLE);
                // Country orders never show a fare. They are deletable at 25, 30 and 35: 25 and 30
                // are the evaluated and cancelled states in getStatus, and 35 has no label there.
                if (data.status == 25 || data.status == 30 || data.status == 35) {
                    notifityHolder.orderBusinessSml.setSwipeEnable(true);//左滑可删除
                }
            } else if (serviceType.equals("chartered") || serviceType.equals("rental")) {
                // Chartered and rental orders hide the fare and never enable swipe-to-delete.
                notifityHolder.orderMoneyTv.setVisibility(View.INVISIBLE);
            }
            //时间
            notifityHolder.orderTimeTv.setText(TimeUtil.YearMonHm(data.created));
            //起点
            notifityHolder.orderStartTv.setText(data.getStartSite().address);
            //终点
            notifityHolder.orderEndTv.setText(data.getEndSite().address);
            //item点击事件
            notifityHolder.orderBusinessLl.setOnClickListener(v -> {
                // The target is chosen from the status captured at bind time. For special and
                // taxi, 35 (settled) opens the evaluation screen. Any other status opens the
                // service's own screen with the whole order serialized to JSON by Gson.
                if (serviceType.equals("special") || serviceType.equals("taxi")) {
                    if (data.status == 35) {//已结算，跳转到评价
                        // The evaluation route receives the order id and driver name, with an
                        // empty driver photo.
                        ARouter.getInstance()
                                .build("/common/EvaActivity")
                                .withLong("orderId", data.id)
                                .withString("driverPhoto", "")
                                .withString("driverName", data.driverName)
                                .navigation();
                    } else {
                        if (serviceType.equals("special")) {
                            ARouter.getInstance()
                                    .build("/zhuanche/ZhuancheActivity")
                                    .withString("zhuancheOrder", new Gson().toJson(data))
                                    .navigation();
                        } else {
                            ARouter.getInstance()
                                    .build("/taxi/TaxiActivity")
                                    .withString("taxiOrder", new Gson().toJson(data))
                                    .navigation();
                        }
                    }
                } else if (serviceType.equals("cityline")) {
                    // Cityline uses status 25 (arrived) for evaluation, unlike the 35 used by
                    // special, taxi, chartered and rental.
                    if (data.status == 25) {//已到达，跳转到评价
                        ARouter.getInstance()
                                .build("/common/EvaActivity")
                                .withLong("orderId", data.id)
                                .withString("driverPhoto", "")
                                .withString("driverName", data.driverName)
                                .navigation();
                    } else {
                        ARouter.getInstance()
                                .build("/cityline/CitylineActivity")
                                .withString("citylineOrder", new Gson().toJson(data))
                                .navigation();
                    }
                } else if (serviceType.equals("chartered") || serviceType.equals("rental")) {
                    // Chartered and rental rows respond to a tap only at status 35; at any other
                    // status the tap does nothing.
                    if (data.status == 35) {//已结算，跳转到评价
                        ARouter.getInstance()
                                .build("/common/EvaActivity")
                                .withLong("orderId", data.id)
                                .withString("driverPhoto", "")
                                .withString("driverName", data.driverName)
                                .navigation();
                    }
                } else if (serviceType.equals("country")) {
                    // Status 1 is the unpaid state in getStatus. Country orders at 1 open the
                    // confirmation screen by id with type 1, and all others open the bus screen
                    // with the full order as JSON.
                    if (data.status == 1) {
                        //带支付
                        ARouter.getInstance()
                                .build("/dzbus/DZBusConfirmOrderActivity")
                                .withLong("order_id", data.id)
                                .withInt("type", 1)
                                .navigation();
                    } else {
                        ARouter.getInstance()
                                .build("/dzbus/BusActivity")
                                .withString("busOrder", new Gson().toJson(data))
                                .navigation();
                    }
                } else if (serviceType.equals("carpool")) {
                    // Likewise, carpool orders at status 1 open the create-info screen by id, and
                    // all others get the JSON order.
                    if (data.status == 1) {
                        //带支付
                        ARouter.getInstance()
                                .build("/pinche/CreateInfoActivity")
                                .withLong("orderId", data.id)
                                .navigation();
                    } else {
                        ARouter.getInstance()
                                .build("/pinche/PincheActivity")
                                .withString("pincheOrder", new Gson().toJson(data))
                                .navigation();
                    }
                }
            });
            notifityHolder.orderTvDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete button sits in the swipe menu, which is closed before the
                    // confirmation dialog appears.
                    notifityHolder.orderBusinessSml.smoothClose();
                    createDialog(data.id);
                }
            });
        } else {
            ((HeaderHolder) holder).orderBusinessTvCancelList.setOnClickListener(v -> {
                // Every non-order row is bound as the header, and its link opens the
                // cancelled-order list through an explicit Intent.
                Intent intent = new Intent(context, MyCancelOrderListActivity.class);
                context.startActivity(intent);
            });
        }
    }

    /**
     * Shows a confirmation dialog for one order id. The positive button calls deleteData and
     * dismisses at once, without waiting for the server's reply, while the negative button only
     * dismisses.
     */
    private void createDialog(long id) {

        new CommonDialog(context, R.layout.dialog_del) {

            @Override
            public void initData(View view) {
                // The button ids come from the common module's R class, while the inflated layout
                // is this module's dialog_del.
                TextView dialogDelPos = view.findViewById(com.evterel.common.R.id.dialog_del_pos);
                TextView dialogDelNega = view.findViewById(com.evterel.common.R.id.dialog_del_nega);
                dialogDelNega.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                dialogDelPos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteData(id);
                        dismiss();
                    }
                });
            }
        }.show();

    }

    /**
     * Sends the delete request for the id on the io scheduler and handles the reply on the Android
     * main thread. The main thread is needed because onNext changes the list and notifies the
     * adapter. HttpResultFunc is applied as a filter, so only results that pass it reach onNext,
     * the only callback overridden here.
     */
    private void deleteData(long id) {
        ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .deleteOrder(id)
                .filter(new HttpResultFunc<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<EmResult>(context, true, false, new NoErrSubscriberListener<EmResult>() {
                    @Override
                    public void onNext(EmResult result) {
                        // Removes only the first order whose id matches, skipping header items so
                        // the cast is safe. Breaking right after remove stops the for-each before
                        // its iterator advances again, which would otherwise throw
                        // ConcurrentModificationException. If no item matches, for example because
                        // setList replaced the list meanwhile, nothing changes.
                        for (IType iType : list) {
                            if (iType.getIType() == 100001) {//订单类型
                                MyOrderBean orderBean = (MyOrderBean) iType;
                                if (orderBean.id == id) {
                                    list.remove(iType);
                                    notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                }));
    }

    /**
     * 根据类型和状态status获取不同的类型下的状态
     *
     * @param businessType 业务类型
     * @param status       订单状态
     * @return 状态文字，未知时为空串
     */
    private String getStatus(String businessType, int status) {
        // An unknown business type or status code leaves this empty string, which blanks the
        // status text. For example, ("taxi", 35) yields the settled label, ("cityline", 35) the
        // refunded one, and ("country", 35) nothing.
        String sta = "";
        // 专车special，出租车taxi，定制包车chartered，包车租车rental
        if (businessType.equals("special") || businessType.equals("taxi")
                || businessType.equals("chartered") || businessType.equals("rental")) {
            if (status == 1) {
                sta = "新订单";
            } else if (status == 5) {
                sta = "已派单";
            } else if (status == 10) {
                sta = "已接单";
            } else if (status == 15) {
                sta = "前往预约地";
            } else if (status == 20) {
                sta = "到达预约地";
            } else if (status == 25) {
                sta = "前往目的地";
            } else if (status == 30) {
                sta = "到达目的地";
            } else if (status == 35) {
                sta = "已结算";
            } else if (status == 40) {
                sta = "已评价";
            } else if (status == 45) {
                sta = "已销单";
            }
        } else if (businessType.equals("cityline")) {// 城际专线
            if (status == 1) {//新订单
                sta = "新订单";
            } else if (status == 5) {//已支付
                sta = "已支付";
            } else if (status == 10) {//等待接人
                sta = "等待接人";
            } else if (status == 15) {//等待出发
                sta = "等待出发";
            } else if (status == 20) {//跳过执行
                sta = "跳过执行";
            } else if (status == 25) {//已到达
                sta = "已到达";
            } else if (status == 30) {//已评价
                sta = "已评价";
            } else if (status == 35) {//已退票
                sta = "已退票";
            }
        } else if (businessType.equals("country")) {//客运班车country
            if (status == 1) {
                sta = "未支付";
            } else if (status == 5) {
                sta = "未开始";
            } else if (status == 6) {
                sta = "等待上车";
            } else if (status == 8) {
                sta = "验票中";
            } else if (status == 10) {
                sta = "行程中";
            } else if (status == 15) {
                sta = "已到达";
            } else if (status == 20) {
                sta = "已跳过";
            } else if (status == 25) {
                sta = "已评价";
            } else if (status == 30) {
                sta = "已消单";
            }
        } else if (businessType.equals("carpool")) {//城际拼车
            if (status == 1) {//未支付
                sta = "未支付";
            } else if (status == 5) {//未开始
                sta = "未开始";
            } else if (status == 10) {//已指派
                sta = "已指派";
            } else if (status == 15) {//前往预约地
                sta = "前往预约地";
            } else if (status == 20) {//行程未开始
                sta = "行程未开始";
            } else if (status == 25) {//执行中
                sta = "执行中";
            } else if (status == 30) {//未评价
                sta = "未评价";
            } else if (status == 35) {//已跳过
                sta = "已跳过";
            } else if (status == 40) {//已评价
                sta = "已评价";
            } else if (status == 45) {//已取消
                sta = "已取消";
            }
        }
        return sta;
    }

    @Override
    public int getItemCount() {
        // Counts the header and order rows alike.
        return list.size();
    }

    /**
     * View references are looked up once per holder, so each bind only sets text, visibility and
     * listeners.
     */
    class NotifityHolder extends RecyclerView.ViewHolder {
        TextView orderTvDel;
        LinearLayout orderBusinessLl;
        TextView orderBusinessTypeTv;
        TextView orderTypeTv;
        TextView orderTimeTv;
        TextView orderStartTv;
        TextView orderEndTv;
        TextView orderMoneyTv;
        SwipeMenuLayout orderBusinessSml;

        public NotifityHolder(View itemView) {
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

    /**
     * Only orderBusinessTvCancelList is used when this holder is bound.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {
        TextView orderBusinessTvCancelList;
        LinearLayout orderBusinessLlTop;

        public HeaderHolder(View itemView) {
            super(itemView);
            orderBusinessTvCancelList = itemView.findViewById(R.id.order_business_tv_cancel_list);
            orderBusinessLlTop = itemView.findViewById(R.id.order_business_ll_top);
        }
    }
}
