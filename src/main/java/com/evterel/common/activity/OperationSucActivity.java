/*
 * Confirmation page shown after an order operation. The int extra "type" selects the message, and
 * orderType and orderId select where the page leads for a payment. A Timer ticks once a second off
 * the UI thread, updates the countdown label, and calls doNext when the count runs out; the jump
 * button calls doNext at once. doNext cancels the timer and then either closes the page or routes
 * through ARouter to the order screen for the order type, passing an order object that carries
 * only the id. finish is overridden to cancel the timer, so every way of leaving stops the ticks.
 */
package com.evterel.common.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.evterel.common.R;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.BusOrder;
import com.evterel.component.entity.CitylineOrder;
import com.evterel.component.entity.QuanoraBaseOrder;
import com.evterel.component.widget.CusToolbar;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

public class OperationSucActivity extends RxBaseActivity {

    /*操作成功后的提示页面*/

    /*数据*/
    int type;//0 订单取消成功，1 支付成功，2 下单成功，3 取消成功

    long   orderId;
    String orderType;

    TextView hint1;

    TextView countDown;//自动跳转
    Button   jump;//跳转按钮

    Timer timer;
    TimerTask timerTask;

    /**
     * Countdown trace: the first tick runs at once and takes time from 6 to 5. Later ticks show 4,
     * 3, 2 and 1, and the tick after that finds time equal to 1 and calls doNext, about five
     * seconds after opening.
     */
    int    time  = 6;
    String hin1  = "";
    String hint2 = "";

    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar cusToolbar = findViewById(R.id.cus_toolbar);
        cusToolbar.setLeftBack(view -> finish());
        cusToolbar.setTitle("操作成功");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_common_cancel_suc;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // The timer is cancelled before the activity finishes, so back, toolbar back and doNext
        // all stop further ticks.
        cancelTimer();
        super.finish();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        type = getIntent().getIntExtra("type", 0);
        orderId = getIntent().getLongExtra("orderId", 0);
        orderType = getIntent().getStringExtra("orderType");

        hint1 = findViewById(R.id.hint_1);

        countDown = findViewById(R.id.count_down);
        jump = findViewById(R.id.direct_jump_btn);

        // Any type outside 0 to 3 leaves both texts empty, so the page shows a blank title and a
        // bare number.
        if (type == 0) {
            hin1 = "订单取消成功";
            hint2 = "秒后自动返回订单列表";
        } else if (type == 1) {
            hin1 = "支付成功";
            hint2 = "秒后自动查看等车情况";
        } else if (type == 2) {
            hin1 = "下单成功";
            hint2 = "秒后自动返回订单列表";
        } else if (type == 3) {
            hin1 = "取消成功";
            hint2 = "秒后自动返回";
        }

        hint1.setText(hin1);

        jump.setOnClickListener(v -> {
            doNext();
        });

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (time > 1) {
                    time--;
                    // TimerTask.run executes on the timer's own thread, so the label is updated
                    // through runOnUiThread; the doNext call below also runs on that thread.
                    runOnUiThread(() -> countDown.setText(time + hint2));
                } else {
                    doNext();
                }
            }
        };

        timer.schedule(timerTask, 0, 1000);
    }

    private void doNext() {
        // Cancelling first stops later ticks, so a button press and the countdown do not both keep
        // firing doNext.
        cancelTimer();
        if (type == 0) {//订单取消成功
            finish();
        } else if (type == 1) {//支付成功 跳转到对应订单页面
            // orderType is read straight from the intent, so types 1 and 2 need it present.
            // "chartered" and "rental" (type 2) do not navigate or finish.
            if (orderType.equals("country")) {
                ARouter.getInstance().build("/bus/TicketDetailActivity")
                        .withLong("orderId", orderId)
                        .navigation();
                finish();
            } else if (orderType.equals("carpool")) {
                // Only the id is set; the target screen receives this object serialised by Gson as
                // a JSON string extra.
                QuanoraBaseOrder order = new QuanoraBaseOrder();
                order.id = orderId;
                ARouter.getInstance().build("/pinche/PincheActivity")
                        .withString("pincheOrder", new Gson().toJson(order))
                        .navigation();
                finish();
            } else if (orderType.equals("cityline")) {
                // Same pattern as carpool: a nearly empty order holding only the id is sent as
                // JSON under a key specific to the module.
                CitylineOrder citylineOrder = new CitylineOrder();
                citylineOrder.orderId = orderId;
                ARouter.getInstance().build("/cityline/CitylineActivity")
                        .withString("citylineOrder", new Gson().toJson(citylineOrder))
                        .navigation();
                finish();
            } else if (orderType.equals("custom")) {
                BusOrder busOrder = new BusOrder();
                busOrder.orderId = orderId;
                ARouter.getInstance().build("/dzbus/BusActivity")
                        .withString("busOrder", new Gson().toJson(busOrder))
                        .navigation();
                finish();
            }
        } else if (type == 2) {//下单成功
            if (orderType.equals("chartered")) {

            } else if (orderType.equals("rental")) {

            }
        } else if (type == 3) {//取消成功
            finish();
        }
    }

    /**
     * Relies on initViews having created both timer and task; it cancels the Timer and the
     * TimerTask.
     */
    private void cancelTimer() {
        timer.cancel();
        timerTask.cancel();
    }
}
