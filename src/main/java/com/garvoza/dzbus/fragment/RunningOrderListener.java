/*
 * Handles the running-order response for DzBusFragment. The first order whose orderType is custom
 * raises a non-cancelable dialog, replacing any dialog the fragment already shows, and later
 * orders are ignored. Choosing to go opens DZBusConfirmOrderActivity for that order, passing type
 * 1 and order_id, and finishes the host activity when it is a DzBusActivity.
 */
package com.garvoza.dzbus.fragment;

import android.content.Intent;
import android.text.TextUtils;

import com.evterel.component.entity.QuanoraBaseOrder;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.widget.MsgDialog;
import com.garvoza.dzbus.activity.DZBusConfirmOrderActivity;
import com.garvoza.dzbus.activity.DzBusActivity;

import java.util.List;

class RunningOrderListener implements NoErrSubscriberListener<List<QuanoraBaseOrder>> {
    final DzBusFragment fragment;

    RunningOrderListener(DzBusFragment dzBusFragment) {
        this.fragment = dzBusFragment;
    }

    @Override
    public void onNext(List<QuanoraBaseOrder> quanoraBaseOrders) {

        for (QuanoraBaseOrder order : quanoraBaseOrders) {
            if (TextUtils.equals(order.orderType, "custom")) { //定制客车订单
                // Dismiss first so repeated onVisible calls do not stack dialogs.
                if (fragment.msgDialog != null) {
                    fragment.msgDialog.dismiss();
                }
                fragment.msgDialog = new MsgDialog.Builder(fragment.getContext())
                        .setTitle("订单状态")
                        .setMessage("检测到未完成的订单")
                        .setPositiveButton("前往", () -> {
                            Intent intent = new Intent(fragment.getContext(), DZBusConfirmOrderActivity.class);
                            intent.putExtra("type", 1);
                            intent.putExtra("order_id", order.id);
                            fragment.startActivity(intent);
                            if (fragment.activity != null && fragment.activity instanceof DzBusActivity) {
                                fragment.activity.finish();
                            }
                            fragment.msgDialog.dismiss();
                        })
                        .setNegativeButton("取消", () -> fragment.msgDialog.dismiss())
                        .create();

                // setCancelable(false) leaves the two buttons as the only way to close the dialog,
                // and return stops at the first custom order.
                fragment.msgDialog.setCancelable(false).show();
                return;
            }
        }
    }
}
