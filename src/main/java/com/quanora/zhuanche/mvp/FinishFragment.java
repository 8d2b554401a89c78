/*
 * Keeps the latest order in a field and binds it to the views whenever both exist, so the order
 * may arrive before or after onCreateView. onCreateView wires the two buttons and then replays
 * setZhuancheOrder; each later call rebinds at once. The pay button depends on a bridge set
 * through setBridge, and the rate button starts EvaActivity from the stored order.
 */
package com.quanora.zhuanche.mvp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evterel.common.activity.EvaActivity;
import com.evterel.component.entity.ZhuancheOrder;
import com.quanora.zhuanche.R;

import java.text.DecimalFormat;

/**
 * Finish panel of an ended trip: the fare, the pay button while it is unpaid (through the bridge's
 * pay sheet) and the rate button once it is paid.
 */
public class FinishFragment extends Fragment {

    /**
     * Null until onCreateView runs; setZhuancheOrder checks totalFee alone to tell whether the
     * views exist yet.
     */
    TextView driveName, carNumber, totalFee, couponFee, shouldPay;
    Button payBtn, evaBtn;

    ZhuancheOrder zhuancheOrder;
    ActFragmentBridge bridge;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zhuanche_finish, container, false);
        driveName = view.findViewById(R.id.driver_name);
        carNumber = view.findViewById(R.id.car_number);
        totalFee = view.findViewById(R.id.total_fee);
        couponFee = view.findViewById(R.id.coupon_fee);
        shouldPay = view.findViewById(R.id.should_pay);
        payBtn = view.findViewById(R.id.pay_btn);
        evaBtn = view.findViewById(R.id.eva_btn);

        // Without a bridge, a pay tap does nothing.
        payBtn.setOnClickListener(v -> {
            if (bridge != null) {
                bridge.showDialog(getContext());
            }
        });

        evaBtn.setOnClickListener(v -> {
            // A rate tap before any order has been set is ignored.
            if (zhuancheOrder == null) {
                return;
            }
            // Reads the order at tap time, so the rating screen gets the latest order set.
            Intent intent = new Intent(getContext(), EvaActivity.class);
            intent.putExtra("orderId", zhuancheOrder.orderId);
            intent.putExtra("driverPhoto", zhuancheOrder.getDriverPhoto());
            intent.putExtra("driverName", zhuancheOrder.driverNickName);
            startActivity(intent);
        });

        // Applies any order that arrived before the views existed.
        setZhuancheOrder(zhuancheOrder);
        return view;
    }

    public void setBridge(ActFragmentBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Stores the order even when the views are not built yet; onCreateView binds it later.
     */
    public void setZhuancheOrder(ZhuancheOrder zhuancheOrder) {
        this.zhuancheOrder = zhuancheOrder;
        // totalFee stands for all the views because onCreateView finds them together; a null order
        // returns early and leaves the previous texts on screen.
        if (totalFee == null || zhuancheOrder == null) {
            return;
        }
        // Always two decimals: 12.5 shows as 12.50 and 3 as 3.00.
        DecimalFormat format = new DecimalFormat("0.00");
        driveName.setText(zhuancheOrder.driverNickName);
        carNumber.setText(zhuancheOrder.getCarNumber());
        ZhuancheOrder.OrderFee fee = zhuancheOrder.orderFee;
        // A missing fee block shows every amount as 0.00 instead of failing.
        totalFee.setText(format.format(fee == null ? 0 : fee.totalFee) + "元");
        couponFee.setText("优惠 " + format.format(fee == null ? 0 : fee.couponFee) + "元");
        shouldPay.setText(zhuancheOrder.paid ? "已支付"
                : "待支付 " + format.format(fee == null ? 0 : fee.shouldPay) + "元");
        payBtn.setVisibility(zhuancheOrder.paid ? View.GONE : View.VISIBLE);
        evaBtn.setVisibility(zhuancheOrder.paid ? View.VISIBLE : View.GONE);
    }
}
