/*
 * Shows a carpool order waiting for payment and counts down its payment window. Each onResume
 * reloads the order by the "orderId" extra: status 1 fills the fields, starts the timer and wires
 * pay and cancel, any other status hands the order as JSON to FlowActivity and closes this screen,
 * and a load error closes it. The timer recomputes the seconds left from created plus payMinute
 * every second and, at zero, stops and shows a dialog that closes the screen. Successful payment
 * or a confirmed cancel (request 1014) calls ActManager.finishTopFromTargetActivity with
 * JumpUtil's jump class, then opens OperationSucActivity with type 1 or 3.
 */
package com.garvoza.pinche.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.common.JumpUtil;
import com.evterel.common.activity.CancelActivity;
import com.evterel.common.activity.OperationSucActivity;
import com.evterel.common.activity.PayBaseActivity;
import com.evterel.component.Config;
import com.evterel.component.app.ActManager;
import com.evterel.component.entity.PincheOrder;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.Log;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.widget.CusToolbar;
import com.google.gson.Gson;
import com.garvoza.pinche.PincheService;
import com.garvoza.pinche.R;
import com.garvoza.pinche.mvp.pinche.FlowActivity;

import android.support.v7.app.AlertDialog;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 待支付订单页面
 */
@Route(path = "/pinche/CreateInfoActivity")
public class CreateInfoActivity extends PayBaseActivity {

    TextView startCity, endCity;
    TextView timeZone;
    TextView startPlace, endPlace;
    TextView inputPhone;
    TextView editNumber;
    TextView inputRemark;
    TextView price;

    Button toPay;
    Button cancel;

    /**
     * Set in queryOrderInfo's onNext; the timer task and paySuc both read it, and the timer and
     * pay button are only wired after it is set.
     */
    PincheOrder pincheOrder;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pinche_pay;
    }

    @Override
    public void initToolBar() {
        CusToolbar toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setTitle("待支付");
        toolbar.setLeftBack(view -> finish());
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        startCity = findViewById(R.id.start_city);
        endCity = findViewById(R.id.end_city);
        timeZone = findViewById(R.id.time_zone);
        startPlace = findViewById(R.id.start_place);
        endPlace = findViewById(R.id.end_place);
        inputPhone = findViewById(R.id.input_phone);
        editNumber = findViewById(R.id.edit_number);
        inputRemark = findViewById(R.id.input_remark);
        price = findViewById(R.id.price);
        leftTime = findViewById(R.id.left_time);
        toPay = findViewById(R.id.to_pay);
        cancel = findViewById(R.id.cancel);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so returning from the pay or cancel screens reloads the current
        // status; a missing extra gives 0.
        long orderId = getIntent().getLongExtra("orderId", 0);
        queryOrderInfo(orderId);
    }

    @Override
    protected void paySuc(long payType) {
        // The dialog is dismissed first and the navigation is posted to the UI queue, so it runs
        // after the current callback finishes.
        if (payDialog != null) payDialog.dismiss();
        toPay.post(new Runnable() {
            @Override
            public void run() {
                ActManager.getInstance().finishTopFromTargetActivity(CreateInfoActivity.this, JumpUtil.getJumpClass());
                Intent intent = new Intent(CreateInfoActivity.this, OperationSucActivity.class);
                intent.putExtra("type", 1);
                // This id is the one copied onto the order in onNext, not one read from the server
                // response.
                intent.putExtra("orderId", pincheOrder.orderId);
                intent.putExtra("orderType", "carpool");
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void payFailed(long orderId) {

    }

    TextView leftTime;

    private Timer timer;
    private TimerTask timerTask;


    /**
     * Cancels any running timer first, so each resume reload replaces the countdown instead of
     * adding another; the first tick comes after one second, then every second.
     */
    final void startTimer() {
        cancelTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // created and payMinute are combined as seconds: with created C, payMinute 15 and
                // now C+125, 900 − 125 = 775 seconds remain, shown as "12分55秒".
                long limitTime = (pincheOrder.created + pincheOrder.payMinute * 60) - (System.currentTimeMillis() / 1000);
                Log.e("leftSec", "leftSec-->" + limitTime);
                if (limitTime > 0) {
                    long limitMinute = limitTime / 60;
                    long limitSec = limitTime % 60;
                    // TimerTask runs on the Timer's own thread, so text changes go through
                    // runOnUiThread.
                    runOnUiThread(() -> {
                        leftTime.setText(((limitMinute < 10 ? "0" : "") + limitMinute) + "分" + ((limitSec < 10 ? "0" : "") + limitSec) + "秒");
                    });
                } else {
                    // Stopping before posting the dialog means the timeout path runs once.
                    cancelTimer();
                    runOnUiThread(() -> {
                        leftTime.setText("支付已超时，请重新下单");

                        AlertDialog alertDialog = new AlertDialog.Builder(CreateInfoActivity.this)
                                .setMessage("支付已超时，请重新下单")
                                .setPositiveButton("确定", (dialog, which) -> {
                                    finish();
                                }).create();
                        // Finishing on dismiss as well closes the screen however the dialog is
                        // left, not only through the button.
                        alertDialog.setOnDismissListener(dialog -> {
                            finish();
                        });
                        alertDialog.show();
                    });
                }
            }
        };

        timer.schedule(timerTask, 1000, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping here ends ticks while the screen is hidden; onResume reloads the order, which
        // restarts the timer.
        cancelTimer();
    }

    /**
     * The null checks let it run when nothing is scheduled, and clearing the fields lets
     * startTimer create fresh ones.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 查询订单详情
     *
     * @param orderId orderId
     */
    private void queryOrderInfo(long orderId) {
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, PincheService.class)
                .getOrderInfo(orderId)
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        mRxManager.add(observable.subscribe(new MySubscriber(CreateInfoActivity.this, true, false, new HaveErrSubscriberListener<PincheOrder>() {
            @Override
            public void onNext(PincheOrder pincheOrder) {
                // The requested id is stored on the order so paySuc can pass it to the success
                // screen.
                pincheOrder.orderId = orderId;
                CreateInfoActivity.this.pincheOrder = pincheOrder;
                // Status 1 is the only value that keeps this screen open; every other value
                // redirects to FlowActivity.
                if (pincheOrder.status == 1) {
                    startCity.setText(pincheOrder.startStationName);
                    endCity.setText(pincheOrder.endStationName);
                    // bookTime is in seconds and is scaled to milliseconds for formatting; the
                    // time slot text is appended after two spaces.
                    String dateStr = TimeUtil.getTime("yyyy-MM-dd", pincheOrder.bookTime * 1000L) + "  "
                            + pincheOrder.timeSlot;
                    timeZone.setText(dateStr);
                    startPlace.setText(pincheOrder.startAddress);
                    endPlace.setText(pincheOrder.endAddress);
                    inputPhone.setText(pincheOrder.passengerPhone);
                    editNumber.setText("" + pincheOrder.ticketNumber);
                    inputRemark.setText(pincheOrder.orderRemark);
                    price.setText("¥" + new DecimalFormat("0.00").format(pincheOrder.money));

                    startTimer();

                    toPay.setOnClickListener(v -> {
                        // Pays the full order money for this order id through the base class's pay
                        // dialog.
                        showPayDialog(orderId, pincheOrder.money);
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CreateInfoActivity.this, CancelActivity.class);
                            intent.putExtra("orderId", orderId);
                            intent.putExtra("orderType", "carpool");
                            // The request code 1014 is matched in onActivityResult to detect a
                            // confirmed cancel.
                            startActivityForResult(intent, 1014);
                        }
                    });
                } else {
                    Intent intent = new Intent(CreateInfoActivity.this, FlowActivity.class);
                    intent.putExtra("pincheOrder", new Gson().toJson(pincheOrder));
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onError(int code) {
                // Any load error closes the screen, since nothing can be shown without the order.
                finish();
            }
        })));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from request 1014 counts as a cancel; the success screen gets type 3 and,
        // unlike payment, no order id.
        if (resultCode == RESULT_OK && requestCode == 1014) {
            //取消订单
            ActManager.getInstance().finishTopFromTargetActivity(CreateInfoActivity.this, JumpUtil.getJumpClass());
            Intent intent = new Intent(CreateInfoActivity.this, OperationSucActivity.class);
            intent.putExtra("type", 3);
            startActivity(intent);
            finish();
        }
    }
}
