/*
 * Runs a bus-ticket screen in one of two modes, chosen by the "type" intent extra. In confirm mode
 * it shows a trip passed in as a serialized listing, lets the user set the ticket count, phone and
 * remark, and submits the order. On success it reopens itself in pay mode with the new order id.
 * Pay mode loads that order from the server, shows it read-only and counts down each second with a
 * Handler until the payment deadline, when a dialog closes the screen. A successful payment
 * (paySuc) or an OK result from the cancel screen opens the success screen and finishes this one.
 */
package com.garvoza.dzbus.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.common.JumpUtil;
import com.evterel.common.activity.CancelActivity;
import com.evterel.common.activity.OperationSucActivity;
import com.evterel.common.activity.PayBaseActivity;
import com.evterel.component.Config;
import com.evterel.component.activity.WebActivity;
import com.evterel.component.app.ActManager;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.BusOrder;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.utils.CommonUtil;
import com.evterel.component.utils.RequestUtil;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CusToolbar;
import com.evterel.component.widget.EmojiWatcher;
import com.garvoza.dzbus.BusService;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.entity.QueryBusListBean;

import java.text.DecimalFormat;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@Route(path = "/dzbus/DZBusConfirmOrderActivity")
public class DZBusConfirmOrderActivity extends PayBaseActivity implements View.OnClickListener {

    /**
     * Values of the "type" extra; initViews treats any value other than CONFIRM_ORDER as pay mode.
     */
    public static final int CONFIRM_ORDER = 0;
    public static final int PAY_ORDER = 1;

    // CONFIRM_ORDER : 下单
    // PAY_ORDER : 付款
    private int type;
    /**
     * Read from the "order_id" extra with a default of 0; it is used to load the order and is
     * passed to the cancel screen, so it only matters in pay mode.
     */
    private long orderId;

    /**
     * Set only in confirm mode, so setMoney, createOrder, the seat limit and the station-detail
     * click all rely on being in that mode.
     */
    private QueryBusListBean listBean;

    private TextView tvStartCity, tvEndCity, tvArriveTime, tvPassengerNum, tvMoney, tvTimeCountDown, btnCancelOrder,
            tvRefuseTicketInfo, tvLookUserAgreement, tvStartAddress, tvEndAddress, tvPassengerInfo;

    private EditText edtPutPhoneNum, edtMark;

    private LinearLayout llBottomAction, llBottomAgreement, lyAgreement;

    private ImageView imgPassengerNumCon, imgPassengerNumAdd, ivAgreement, ivStationDetail;

    private Button btnToPay;

    /**
     * Ticket count; it starts at 1, the minus button never takes it below 1, and the plus button
     * caps it at listBean.seats unless restrict is 1.
     */
    private int num;

    private Dialog payDialog;

    private DecimalFormat decimalFormat;

    /**
     * Created only in pay mode, where each message it handles is one countdown tick that
     * reschedules itself one second later.
     */
    private Handler handler;
    /**
     * Seconds left before the payment deadline, first set in bindData from the loaded order.
     */
    private long totalTime;

    private CusToolbar cusToolbar;

    /**
     * Stays null until getOrderDetail succeeds, so the pay button does nothing before the order
     * has loaded.
     */
    private BusOrder busOrder;

    @Override
    public int getLayoutId() {
        return R.layout.dzbus_activity_confirm_order;
    }

    @Override
    public void initViews(Bundle bundle) {
        super.initViews(bundle);
        type = getIntent().getIntExtra("type", CONFIRM_ORDER);
        orderId = getIntent().getLongExtra("order_id", 0);

        // Always gives two decimals, so a fare of 25 shows as "25.00".
        decimalFormat = new DecimalFormat("0.00");

        cusToolbar = (CusToolbar) findViewById(R.id.cus_toolbar);
        cusToolbar.setLeftBack(v -> {
            finish();
        });
        cusToolbar.setTitle(type == CONFIRM_ORDER ? R.string.confirm_order : R.string.wait_pay);


        tvStartCity = (TextView) findViewById(R.id.tv_start_city);
        tvEndCity = (TextView) findViewById(R.id.tv_end_city);
        tvArriveTime = (TextView) findViewById(R.id.tv_arrive_time);
        edtPutPhoneNum = (EditText) findViewById(R.id.edt_put_phone_num);
        imgPassengerNumCon = (ImageView) findViewById(R.id.img_passenger_num_con);
        tvPassengerNum = (TextView) findViewById(R.id.tv_passenger_num);
        imgPassengerNumAdd = (ImageView) findViewById(R.id.img_passenger_num_add);
        edtMark = (EditText) findViewById(R.id.edt_mark);
        ivStationDetail = (ImageView) findViewById(R.id.iv_station_detail);
        tvLookUserAgreement = (TextView) findViewById(R.id.tv_look_user_agreement);
        tvRefuseTicketInfo = (TextView) findViewById(R.id.tv_refuse_ticket_info);
        tvPassengerInfo = (TextView) findViewById(R.id.tv_passenger_info);
        tvMoney = (TextView) findViewById(R.id.tv_money);
        btnToPay = (Button) findViewById(R.id.btn_to_pay);
        lyAgreement = (LinearLayout) findViewById(R.id.ly_agreement);
        tvTimeCountDown = (TextView) findViewById(R.id.tv_time_count_down);
        btnCancelOrder = (TextView) findViewById(R.id.btn_cancel_order);
        ivAgreement = (ImageView) findViewById(R.id.iv_agreement);
        tvEndAddress = (TextView) findViewById(R.id.tv_end_address);
        tvStartAddress = (TextView) findViewById(R.id.tv_start_address);
        llBottomAgreement = (LinearLayout) findViewById(R.id.ll_bottom_agreement);
        llBottomAction = (LinearLayout) findViewById(R.id.ll_bottom_action);
        ImageView ivStart = (ImageView) findViewById(R.id.iv_start);
        ImageView ivEnd = (ImageView) findViewById(R.id.iv_end);

        // The same button places the order in confirm mode and opens payment in pay mode; onClick
        // checks type to pick which.
        btnToPay.setOnClickListener(this);
        if (type == CONFIRM_ORDER) {
            btnToPay.setText("下单");
            imgPassengerNumCon.setOnClickListener(this);
            imgPassengerNumAdd.setOnClickListener(this);
            tvTimeCountDown.setVisibility(View.GONE);

            llBottomAction.setVisibility(View.VISIBLE);
            llBottomAgreement.setVisibility(View.VISIBLE);
            btnCancelOrder.setVisibility(View.GONE);
            imgPassengerNumCon.setVisibility(View.VISIBLE);
            imgPassengerNumAdd.setVisibility(View.VISIBLE);

            tvLookUserAgreement.setOnClickListener(this);
            tvRefuseTicketInfo.setOnClickListener(this);
            tvPassengerInfo.setOnClickListener(this);
            ivAgreement.setOnClickListener(this);
            num = 1;

            ivStationDetail.setOnClickListener(this);
            ivStationDetail.setVisibility(View.VISIBLE);

            // Callers opening confirm mode must pass this extra, because the lines below read its
            // fields directly.
            listBean = (QueryBusListBean) getIntent().getSerializableExtra("queryBusListBean");

            tvStartCity.setText(listBean.startStationName);
            tvEndCity.setText(listBean.endStationName);

            tvStartAddress.setText(listBean.startAddress);
            tvEndAddress.setText(listBean.endAddress);

            // Starts in the agreed state, so the order button is active until the user clears the
            // agreement toggle.
            ivAgreement.setSelected(true);
            // The trip time is stored in seconds and is multiplied by 1000 into the milliseconds
            // that TimeUtil formats.
            tvArriveTime.setText(TimeUtil.getTime("yyyy年MM月dd日 HH:mm", listBean.time * 1000L));

            // Prefills the phone number stored under "passenger_phone", or leaves the field empty
            // if none is stored.
            String phone = XApp.getMyPreferences().getString("passenger_phone", "");
            edtPutPhoneNum.setText(phone);

            edtPutPhoneNum.addTextChangedListener(new EmojiWatcher(edtPutPhoneNum));
            edtMark.addTextChangedListener(new EmojiWatcher(edtMark));

            ivStart.setVisibility(View.GONE);
            ivEnd.setVisibility(View.GONE);
            // Shows the count of 1 and the fare for one ticket before any button is pressed.
            setMoney();
        } else {
            ivStart.setVisibility(View.GONE);
            ivEnd.setVisibility(View.GONE);

            ivStationDetail.setVisibility(View.GONE);

            btnToPay.setText("去支付");
            btnCancelOrder.setOnClickListener(this);
            btnCancelOrder.setVisibility(View.VISIBLE);
            llBottomAction.setVisibility(View.GONE);
            llBottomAgreement.setVisibility(View.GONE);
            imgPassengerNumCon.setVisibility(View.GONE);
            imgPassengerNumAdd.setVisibility(View.GONE);
            tvTimeCountDown.setVisibility(View.VISIBLE);
            // TYPE_NULL stops keyboard input, so the phone and remark fields only display the
            // loaded order; multi-line lets a long remark wrap.
            edtPutPhoneNum.setInputType(InputType.TYPE_NULL);
            edtMark.setInputType(InputType.TYPE_NULL);
            edtMark.setSingleLine(false);

            // Each tick takes one second off first and then shows the rest; for example, 125
            // becomes 124 and shows "剩余2分4秒". At zero it shows the timeout dialog and does not
            // reschedule, so the countdown stops.
            handler = new Handler(msg -> {
                totalTime -= 1;
                if (totalTime <= 0) {
                    showDialog();
                } else {
                    long min = totalTime / 60;
                    long sec = totalTime % 60;
                    tvTimeCountDown.setText("剩余" + min + "分" + sec + "秒");
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
                return true;
            });

            // The countdown starts only after this load succeeds and bindData has computed
            // totalTime.
            getOrderDetail();
        }

    }

    /**
     * Fetches the order on the io scheduler and delivers it on the main thread, registered with
     * mRxManager. onNext stores the order and binds it. The error callback is empty, so a failed
     * load leaves the screen unfilled and busOrder null.
     */
    private void getOrderDetail() {
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, BusService.class)
                .getBusOrder(orderId)
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        mRxManager.add(observable.subscribe(new MySubscriber<>(this, true, true, new HaveErrSubscriberListener<BusOrder>() {
            @Override
            public void onNext(BusOrder busOrderDl) {
                busOrder = busOrderDl;
                bindData();
            }

            @Override
            public void onError(int code) {

            }
        })));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removes pending ticks so the countdown cannot fire showDialog or touch views after
            // the screen is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void bindData() {
        tvStartCity.setText(busOrder.startStationName);
        tvEndCity.setText(busOrder.endStationName);

        // The first two address entries are taken as the start and end; with fewer entries the
        // station names are shown instead.
        if (busOrder.orderAddressVos.size() >= 2) {
            tvStartAddress.setText(busOrder.orderAddressVos.get(0).address);
            tvEndAddress.setText(busOrder.orderAddressVos.get(1).address);
        } else {
            tvStartAddress.setText(busOrder.startStationName);
            tvEndAddress.setText(busOrder.endStationName);
        }

        if (!TextUtils.isEmpty(busOrder.orderRemark)) {
            edtMark.setText(busOrder.orderRemark);
        }

        tvArriveTime.setText(TimeUtil.getTime("yyyy年MM月dd日 HH:mm", busOrder.bookTime * 1000L));
        edtPutPhoneNum.setText(busOrder.passengerPhone);
        tvPassengerNum.setText(String.valueOf(busOrder.ticketNumber));
        tvMoney.setText("¥" + busOrder.money);

        // Orders whose channel is "system" hide the countdown and never start the Handler, so they
        // have no payment timeout on this screen.
        if (TextUtils.equals(busOrder.channelAlias, "system")) {
            tvTimeCountDown.setVisibility(View.GONE);
        } else {
            // The deadline is the creation time plus payMinute minutes, less the current time, all
            // in seconds. For example, with payMinute 15, created 1000 and now 1500, this gives
            // 900 + 1000 − 1500 = 400.
            totalTime = busOrder.payMinute * 60 + busOrder.created - (System.currentTimeMillis() / 1000);
            if (totalTime <= 0) {
                showDialog();
            } else {
                // Sends the first tick at once rather than after a second, so the remaining time
                // appears immediately; that tick shows 399 seconds as "6分39秒".
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Both the OK button and any other dismissal finish the activity, so the user cannot stay on
     * an order that has timed out.
     */
    private void showDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("支付已超时，请重新下单")
                .setPositiveButton("确定", (dialog1, which) -> {
                    finish();
                }).create();
        dialog.setOnDismissListener(dialog12 -> finish());
        dialog.show();
    }

    /**
     * Maps each of the three agreement links to a title and an article name, then opens
     * WebActivity on the H5 protocol page with that name and the app key as query parameters. Any
     * other id would give an empty title and article name.
     */
    private void jumpToWeb(int id) {
        String title = "";
        String finalUrl = "";

        if (id == R.id.tv_passenger_info) {
            // 乘客须知
            title = "乘客须知";
            finalUrl = "passengerCreateCountryOrderNotes";
        } else if (id == R.id.tv_refuse_ticket_info) {
            // 退票须知
            title = "退票须知";
            finalUrl = "passengerCountryRefund";
        } else if (id == R.id.tv_look_user_agreement) {
            // 用户服务协议
            title = "用户服务协议";
            finalUrl = "passengerCreateCountryOrderService";
        }
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", Config.H5_HOST + "#/protocol" + "?articleName=" + finalUrl + "&appKey=" + Config.APP_KEY);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        // The checks below are separate if blocks rather than else-if; each view id matches at
        // most one of them.
        int id = v.getId();

        // 点击跳转至详细页面
        if (id == R.id.iv_station_detail) {
            // Uses listBean, which this icon only has in confirm mode, because pay mode hides it
            // and gives it no listener.
            Intent intent = new Intent(this, ALineDetailActivity.class);
            intent.putExtra("id", String.valueOf(listBean.id));
            intent.putExtra("start", listBean.startStationName);
            intent.putExtra("startId", listBean.startId);
            intent.putExtra("end", listBean.endStationName);
            intent.putExtra("endId", listBean.endId);
            startActivity(intent);
        }

        if (id == R.id.tv_passenger_info ||
                id == R.id.tv_refuse_ticket_info ||
                id == R.id.tv_look_user_agreement) {
            jumpToWeb(id);
        }

        // Going down one always leaves the count below the cap, so the plus button is re-enabled
        // and gets its normal icon back.
        if (id == R.id.img_passenger_num_con) {
            if (num > 1) {
                num--;
            }
            imgPassengerNumAdd.setClickable(true);
            imgPassengerNumAdd.setImageResource(R.mipmap.c_add_num);
            setMoney();
        }

        if (id == R.id.img_passenger_num_add) {

            // restrict == 1 时不限人数，否则最多到座位数 seats
            if (listBean.restrict == 1) {
                num++;
            } else {
                // For example, with 3 seats, going from 2 to 3 reaches the cap, and the plus
                // button is then disabled and greyed until the minus button is pressed.
                if (num < listBean.seats) {
                    num++;
                    if (num == listBean.seats) {
                        imgPassengerNumAdd.setClickable(false);
                        imgPassengerNumAdd.setImageResource(R.mipmap.c_add_num_sub);
                    }
                }
            }
            setMoney();
        }

        if (id == R.id.btn_cancel_order) {
            cancelOrder();
        }

        if (id == R.id.btn_to_pay) {
            if (type == CONFIRM_ORDER) {
                // Rejects an empty field, and also one holding the placeholder text "请输入电话".
                if (TextUtils.isEmpty(edtPutPhoneNum.getText()) || TextUtils.equals("请输入电话", edtPutPhoneNum.getText())) {
                    ToastUtil.showMessage(this, "请输入乘车人电话号码");
                    return;
                }
                if (!CommonUtil.isMobileNO(edtPutPhoneNum.getText().toString())) {
                    ToastUtil.showMessage(this, "请输入正确的手机号码");
                    return;
                }
                //创建订单
                createOrder();
            } else {
                // Guards against a tap before getOrderDetail has delivered the order.
                if (busOrder != null) {
                    showPayDialog(busOrder.orderId, busOrder.money);
                }
            }
        }

        // Clearing the agreement greys and disables the order button, so no order can be placed
        // without it; selecting it again restores the button.
        if (id == R.id.iv_agreement) {
            if (ivAgreement.isSelected()) {
                ivAgreement.setSelected(false);
                ivAgreement.setImageResource(R.mipmap.c_decline);
                btnToPay.setBackgroundResource(R.drawable.shape_grey_btn);
                btnToPay.setClickable(false);
            } else {
                ivAgreement.setSelected(true);
                ivAgreement.setImageResource(R.mipmap.c_confirm);
                btnToPay.setBackgroundResource(R.drawable.shape_green_btn);
                btnToPay.setClickable(true);
            }
        }
    }

    /**
     * Opens the cancel screen for this order; only the result code is checked in onActivityResult,
     * not request code 100.
     */
    private void cancelOrder() {
        Intent intent = new Intent(this, CancelActivity.class);
        intent.putExtra("orderId", orderId);
        intent.putExtra("orderType", "country");
        startActivityForResult(intent, 100);
    }

    /**
     * The total is the fare times the count; for example, a fare of 18.5 with 3 tickets shows
     * "¥55.50".
     */
    private void setMoney() {
        tvPassengerNum.setText(String.valueOf(num));
        tvMoney.setText("¥" + decimalFormat.format(listBean.ticket * num));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK, which here can only come from the cancel screen, shows the success screen
        // with type 3 and closes this one.
        if (resultCode == RESULT_OK) {
            ActManager.getInstance().finishTopFromTargetActivity(this, JumpUtil.getJumpClass());
            Intent intent = new Intent(this, OperationSucActivity.class);
            intent.putExtra("type", 3);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    /**
     * Sends the trip's station, trip and line ids, the count, the phone and the remark. The Long
     * it returns is used as the new order id. On success it refreshes the city count and opens
     * this activity again in PAY_ORDER mode. It then finishes, so pressing back does not return to
     * the filled-in order form.
     */
    private void createOrder() {
        mRxManager.add(ApiManager.getInstance().createApi(Config.HOST, BusService.class)
                .createOrder(listBean.startId, listBean.endId, listBean.id, "passenger", listBean.lineId, num,
                        edtPutPhoneNum.getText().toString(), edtMark.getText().toString(), "custom")
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(this, true, false, new NoErrSubscriberListener<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        RequestUtil.requestCityCount();
                        ActManager.getInstance().finishTopFromTargetActivity(DZBusConfirmOrderActivity.this, JumpUtil.getJumpClass());
                        Intent intent = new Intent(DZBusConfirmOrderActivity.this, DZBusConfirmOrderActivity.class);
                        intent.putExtra("order_id", aLong);
                        intent.putExtra("type", PAY_ORDER);
                        startActivity(intent);
                        finish();
                    }
                })));
    }

    /**
     * Posting through a view runs the navigation on the main thread, whatever thread calls paySuc;
     * it then opens the success screen with type 1 and closes this one.
     */
    @Override
    protected void paySuc(long orderId) {
        tvArriveTime.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(DZBusConfirmOrderActivity.this, OperationSucActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("orderId", orderId);
                intent.putExtra("orderType", "custom");
                startActivity(intent);
                finish();
            }
        });
    }

}
