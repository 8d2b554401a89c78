/*
 * Loads one city-line order by id and keeps its screen current. initViews reads the id once from
 * the extra, the order is fetched on every onResume, and it is fetched again on each matching
 * status push that arrives between onStart and onStop. Each response goes through showOrder, which
 * fills the views, picks the visible buttons from the status, and opens the rating when a shown
 * order turns finished. Cancelling happens in CancelActivity, and a RESULT_OK from it closes this
 * screen.
 */
package com.quanora.cityline.mvp;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.common.JumpUtil;
import com.evterel.common.activity.CancelActivity;
import com.evterel.common.activity.EvaActivity;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.CitylineOrder;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.push.MessageReceiver;
import com.evterel.component.push.OrderChangeObserver;
import com.evterel.component.utils.PhoneUtil;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.widget.CusToolbar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanora.cityline.CitylineService;
import com.quanora.cityline.R;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 城际专线订单: shows the order the backend returns for the id in the "citylineOrder" extra (JSON
 * with key "id"), refreshed on every status push for it; cancel while the trip has not started,
 * rate once arrived.
 */
@Route(path = "/cityline/CitylineActivity")
public class CitylineActivity extends RxBaseActivity implements OrderChangeObserver {

    /**
     * Request code of the cancel screen; onActivityResult closes this screen only for this code
     * together with RESULT_OK.
     */
    public static final int REQUEST_CANCEL = 1014;

    CusToolbar toolbar;
    TextView orderStatus;
    TextView startStation;
    TextView endStation;
    TextView startAddr;
    TextView endAddr;
    TextView bookTime;
    TextView orderMoney;
    LinearLayout driverCon;
    TextView driverName;
    TextView carInfo;
    TextView carNo;
    TextView callDriver;
    Button cancelOrder;
    Button evaOrder;

    /**
     * Id read from the start extra, 0 when the extra is missing or unreadable; it is used for
     * every query, for the cancel and rating screens, and for the push filter.
     */
    private long orderId;
    /**
     * From the "fromNotify" extra, default false; only finish reads it.
     */
    private boolean fromNotify;
    /**
     * Last order shown, null until the first response; showOrder compares the next response with
     * it, and the call button and toEva read the driver from it.
     */
    private CitylineOrder citylineOrder;

    @Override
    public int getLayoutId() {
        return R.layout.activity_cityline_order;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initToolBar() {
        toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setLeftBack(v -> finish());
        toolbar.setTitle("城际专线");
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        orderStatus = findViewById(R.id.order_status);
        startStation = findViewById(R.id.start_station);
        endStation = findViewById(R.id.end_station);
        startAddr = findViewById(R.id.start_addr);
        endAddr = findViewById(R.id.end_addr);
        bookTime = findViewById(R.id.book_time);
        orderMoney = findViewById(R.id.order_money);
        driverCon = findViewById(R.id.driver_con);
        driverName = findViewById(R.id.driver_name);
        carInfo = findViewById(R.id.car_info);
        carNo = findViewById(R.id.car_no);
        callDriver = findViewById(R.id.call_driver);
        cancelOrder = findViewById(R.id.cancel_order);
        evaOrder = findViewById(R.id.eva_order);

        fromNotify = getIntent().getBooleanExtra("fromNotify", false);
        // Read before the notification is cancelled and the buttons are wired, since all of them
        // use orderId.
        orderId = readOrderId(getIntent().getStringExtra("citylineOrder"));

        NotificationManager nm = (NotificationManager) XApp.getInstance().getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // The notification of an order uses the order id as its id.
            nm.cancel((int) orderId);
        }

        // Does nothing until an order with a non-empty driver phone has been shown.
        callDriver.setOnClickListener(v -> {
            if (citylineOrder != null && !TextUtils.isEmpty(citylineOrder.driverPhone)) {
                PhoneUtil.call(this, citylineOrder.driverPhone);
            }
        });
        cancelOrder.setOnClickListener(v -> {
            Intent intent = new Intent(this, CancelActivity.class);
            intent.putExtra("orderId", orderId);
            intent.putExtra("orderType", "cityline");
            startActivityForResult(intent, REQUEST_CANCEL);
        });
        evaOrder.setOnClickListener(v -> toEva());

        // Hidden until showOrder decides from the status, so a query that never delivers an order
        // leaves no action buttons or driver block.
        cancelOrder.setVisibility(View.GONE);
        evaOrder.setVisibility(View.GONE);
        driverCon.setVisibility(View.GONE);
    }

    /**
     * The extra is the JSON of a CitylineOrder or of an order-list item; both carry the id as "id".
     */
    private long readOrderId(String json) {
        // A null or empty extra gives 0.
        if (TextUtils.isEmpty(json)) {
            return 0;
        }
        // Malformed JSON, a value that is not an object, or an id that is not a number all throw
        // runtime exceptions from Gson and give 0.
        try {
            JsonObject object = new JsonParser().parse(json).getAsJsonObject();
            JsonElement id = object.get("id");
            return id == null || id.isJsonNull() ? 0 : id.getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered while started and removed in onStop, so pushes only trigger queries while the
        // screen is visible.
        MessageReceiver.getInstance().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queries on every resume, so coming back from the rating, call or cancel screens shows
        // the current state.
        queryOrder();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MessageReceiver.getInstance().deleteObserver(this);
    }

    private void queryOrder() {
        Observable<CitylineOrder> observable = ApiManager.getInstance().createApi(Config.HOST, CitylineService.class)
                .getTaxiOrder(orderId)
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // The request runs on the io scheduler and delivers on the main thread, where showOrder
        // touches views; a null order is skipped and the views keep the last one.
        mRxManager.add(observable.subscribe(new MySubscriber<>(this, false, false, new NoErrSubscriberListener<CitylineOrder>() {
            @Override
            public void onNext(CitylineOrder order) {
                if (order != null) {
                    showOrder(order);
                }
            }
        })));
    }

    private void showOrder(CitylineOrder order) {
        // The rating opens by itself only when a shown order turns into arrived.
        boolean arrivedNow = citylineOrder != null
                && citylineOrder.status != CitylineOrder.CITY_LINE_STATUS_FINISH
                && order.status == CitylineOrder.CITY_LINE_STATUS_FINISH;
        // Stored only after arrivedNow is computed from the previous order. A shown unfinished
        // order followed by a finished response opens the rating once; a later push that again
        // returns finished compares finished with finished and opens nothing; a screen first
        // opened on a finished order only shows the button.
        citylineOrder = order;

        String status = statusText(order.status);
        toolbar.setTitle(status);
        orderStatus.setText(status);
        startStation.setText(order.startStationName);
        endStation.setText(order.endStationName);
        startAddr.setText(order.getStartAddr());
        endAddr.setText(order.getEndAddr());
        // A zero start time leaves the field blank instead of formatting zero.
        bookTime.setText(order.startDriveTime == 0 ? "" : TimeUtil.getTime("yyyy-MM-dd HH:mm", order.startDriveTime));
        orderMoney.setText("¥" + order.money);

        // driverId 0 means no driver yet, and the block is hidden again in that case, so a refresh
        // without a driver hides the old driver details.
        if (order.driverId != 0) {
            driverCon.setVisibility(View.VISIBLE);
            driverName.setText(order.driverNickName);
            // For example, brand "A", a null model and colour "white" give "A white".
            carInfo.setText(join(order.brand, order.model, order.vehicleColor));
            carNo.setText(order.vehicleNo);
        } else {
            driverCon.setVisibility(View.GONE);
        }

        // Cancel shows only before the trip starts and rating only when finished; both are
        // recomputed on every response.
        cancelOrder.setVisibility(canCancel(order.status) ? View.VISIBLE : View.GONE);
        evaOrder.setVisibility(order.status == CitylineOrder.CITY_LINE_STATUS_FINISH ? View.VISIBLE : View.GONE);

        // Called last so the views already show the finished order when the rating opens over it.
        if (arrivedNow) {
            toEva();
        }
    }

    /**
     * Before the trip starts: unpaid (1), paid (5) or the driver on the way to pick up (10).
     */
    private static boolean canCancel(int status) {
        return status == 1 || status == 5 || status == CitylineOrder.CITY_LINE_STATUS_TAKE;
    }

    /**
     * Maps the status code to the text used for both the toolbar title and the status line; an
     * unknown code falls back to the product name.
     */
    private static String statusText(int status) {
        switch (status) {
            case 1:
                return "未支付";
            case 5:
                return "已支付";
            case 10:
                return "等待接人";
            case 15:
                return "等待出发";
            case 20:
                return "已跳过";
            case 25:
                return "已到达";
            case 30:
                return "已评价";
            case 35:
                return "已退票";
            default:
                return "城际专线";
        }
    }

    /**
     * Joins the non-empty parts with single spaces; nulls and empty strings are skipped without
     * leaving double spaces, and all-empty input gives "".
     */
    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private void toEva() {
        // Needs a shown order for the driver photo and name, so before the first response the
        // button does nothing.
        if (citylineOrder == null) {
            return;
        }
        Intent intent = new Intent(this, EvaActivity.class);
        // Passes the id from the extra, not the one inside the loaded order.
        intent.putExtra("orderId", orderId);
        intent.putExtra("driverPhoto", citylineOrder.driverPhoto);
        intent.putExtra("driverName", citylineOrder.driverNickName);
        intent.putExtra("type", "cityline");
        startActivity(intent);
    }

    @Override
    public void onOrderStatusChange(long orderId, int status, String serviceType) {
        // Only pushes for this order and the "cityline" service trigger a new query; others
        // reaching this observer are ignored.
        if (orderId == this.orderId && TextUtils.equals(serviceType, "cityline")) {
            queryOrder();
        }
    }

    @Override
    public void onDriverLocChange(long orderId, double lat, double lng, float bearing, String serviceType) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result keeps the screen open, and the onResume that follows queries the order
        // again.
        if (requestCode == REQUEST_CANCEL && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Opened alone from a notification, leaving goes to the home screen instead of out of the app.
     */
    @Override
    public void finish() {
        // Runs on every close path, including the back arrow and a successful cancel; isTaskRoot
        // is true when this screen is the first activity of its task.
        if (fromNotify && isTaskRoot()) {
            startActivity(new Intent(this, JumpUtil.getJumpClass()));
        }
        super.finish();
    }
}
