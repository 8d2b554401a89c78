/*
 * Shows one bus order's ride state in a fragment: driver and vehicle details, stations, booking
 * time and fee, plus which action buttons appear, chosen by the order's status code. The order
 * arrives either through the "busOrder" argument or through setBusOrder. setBusOrder stores it
 * and, once onCreateView has bound the views, redraws them and rebinds the click listeners so they
 * use that order. For status 8 with a nonzero arriveTime it starts a one-second Timer that counts
 * down the driver's wait window on the UI thread; stopTimer ends it, and onStop calls stopTimer.
 * Cancel and location refresh go to the host through the bridge, while the other buttons open
 * activities or dial phones.
 */
package com.garvoza.dzbus.mvp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.projcet.hf.securitycenter.activity.CallPoliceActivity;
import cn.projcet.hf.securitycenter.dialog.MainDialog;
import cn.projcet.hf.securitycenter.entity.SecOrderInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.common.ViewUtil;
import com.evterel.common.activity.EvaActivity;
import com.evterel.common.activity.RefundDetailActivity;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.BusOrder;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.GlideCircleTransform;
import com.evterel.component.utils.PhoneUtil;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.TimeUtil;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.activity.ALineDetailActivity;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener only for the station-detail icon; every other view gets its own
 * listener in onCreateView or setBusOrder.
 */
public class RunningFragment extends Fragment implements View.OnClickListener {

    /**
     * Host-side callbacks for cancelling the order and refreshing location. It may be null, and
     * each use checks for that.
     */
    ActFragmentBridge bridge;

    LinearLayout topControl;
    LinearLayout driverCarInfoCon;

    ImageView driverPhoto;
    TextView driveName;
    TextView driverStar;
    TextView carNumber;
    TextView carType;
    private TextView statusCode;

    LinearLayout callPolice;
    LinearLayout callService;
    LinearLayout callPhone;
    LinearLayout cancelOrder;
    private LinearLayout more;

    TextView hintText;
    private ImageView hintIv;

    LinearLayout countTimeCon;

    private ImageView ivStationDetail;

    TextView startStation;

    TextView endStation;

    TextView statusTime;


    TextView countTimeTxt;
    LinearLayout reviewCon;

    TextView totalFee;
    ImageView refresh_btn;

    /**
     * The latest order passed in. The countdown, the feedback popup and the station-detail click
     * all read this field, so they expect it to be non-null by the time they run.
     */
    BusOrder busOrder;
    /**
     * Set after the first driver photo request, so the photo is fetched once per fragment
     * instance. Later orders with a different photo path keep the first image.
     */
    boolean loadedImg = false;
    /**
     * The countdown task and its timer. A non-null timer marks a running countdown and makes
     * startCountDown return without starting another.
     */
    TimerTask timerTask;
    Timer timer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dzbus_running_fragment, container, false);

        topControl = rootView.findViewById(R.id.top_control);
        driverCarInfoCon = rootView.findViewById(R.id.driver_car_info_con);

        driveName = rootView.findViewById(R.id.driver_name);
        driverStar = rootView.findViewById(R.id.driver_star);

        carNumber = rootView.findViewById(R.id.car_number);
        statusCode = rootView.findViewById(R.id.status_code);
        carType = rootView.findViewById(R.id.car_type);

        driverPhoto = rootView.findViewById(R.id.driver_photo);

        callPolice = rootView.findViewById(R.id.call_police);
        callService = rootView.findViewById(R.id.call_service);
        callPhone = rootView.findViewById(R.id.call_phone);
        more = rootView.findViewById(R.id.more);
        refresh_btn = rootView.findViewById(R.id.refresh_btn);

        cancelOrder = rootView.findViewById(R.id.cancel_order);

        hintText = rootView.findViewById(R.id.hint_text);
        hintIv = rootView.findViewById(R.id.hint_iv);


        countTimeCon = rootView.findViewById(R.id.count_time_con);

        ivStationDetail = rootView.findViewById(R.id.iv_station_detail);

        startStation = rootView.findViewById(R.id.start_station);
        endStation = rootView.findViewById(R.id.end_station);
        statusTime = rootView.findViewById(R.id.status_time);

        countTimeTxt = rootView.findViewById(R.id.count_time);
        reviewCon = rootView.findViewById(R.id.review_con);

        totalFee = rootView.findViewById(R.id.total_fee);
        ivStationDetail.setOnClickListener(this);

        // Renders any order that arrived before the views existed, since setBusOrder returns early
        // while the views are still null.
        setBusOrder(busOrder);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at tap time, so it uses whichever order was set last, not the
                // one present when the view was created.
                ViewUtil.showFeedBackPopupWindow(getContext(), more, busOrder.orderId);
            }
        });

        return rootView;
    }

    public void setBridge(ActFragmentBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Takes the order out of the bundle as soon as arguments are set. A null bundle leaves
     * busOrder untouched.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        if (args == null) {
            return;
        }
        busOrder = (BusOrder) args.getSerializable("busOrder");
    }

    /**
     * Stores the order. If the views are bound and the order is non-null, it fills the texts,
     * picks visibilities by status and rebinds the listeners to this order. It can run on every
     * order update and redraws from scratch except for the photo. Status codes not handled below
     * leave visibilities as an earlier call or the layout left them.
     */
    public void setBusOrder(BusOrder order) {
        this.busOrder = order;

        // A null driveName means onCreateView has not bound the views yet; the order is already
        // stored for that later render.
        if (driveName == null) {
            return;
        }

        if (order == null) {
            return;
        }
        startStation.setText(order.startStationName);
        endStation.setText(order.endStationName);

        driveName.setText(order.driverNickName);
        // A star value of 0 is shown as "5.0", because 5f + "" formats the float with one decimal
        // place.
        driverStar.setText(order.driverStar == 0 ? 5f + "" : order.driverStar + "");

        carNumber.setText(order.vehicleNo);
        // Null parts become empty strings, so a null brand, model "X" and color "Red" give " X
        // Red"; the two separating spaces always remain.
        carType.setText((order.brand == null ? "" : order.brand) + " " + (order.model == null ? "" : order.model) + " "
                + (order.vehicleColor == null ? "" : order.vehicleColor));

        statusCode.setText(order.rideCode);

        hintText.setTextColor(Color.parseColor("#F5A623"));

        // Formats bookTime with a year-month-day hour:minute pattern that uses Chinese date
        // characters.
        statusTime.setText(TimeUtil.getTime("yyyy年MM月dd日 HH:mm", order.bookTime));
        // The refund icon and the fee start hidden on each call. Only the refund check and the
        // ended or cancelled branches show them again.
        hintIv.setVisibility(View.GONE);
        totalFee.setVisibility(View.GONE);

        // The isCancelButton flag sets the default. The status 10, ended and cancelled branches
        // below then force the button hidden.
        if (order.isCancelButton == 1) {
            cancelOrder.setVisibility(View.VISIBLE);
        } else {
            cancelOrder.setVisibility(View.GONE);
        }

        // Each branch sets the hint text and the shown controls for one status code. For status 8
        // the result also depends on whether arriveTime is set.
        if (order.status == 5) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText("行程尚未开始");
            statusTime.setVisibility(View.VISIBLE);
            driverCarInfoCon.setVisibility(View.VISIBLE);
            countTimeCon.setVisibility(View.GONE);
            callPolice.setVisibility(View.GONE);
            callService.setVisibility(View.VISIBLE);
            callPhone.setVisibility(View.VISIBLE);
            more.setVisibility(View.GONE);
        } else if (order.status == 6) {
            hintText.setText("车辆即将进站，请您耐心等候");
            driverCarInfoCon.setVisibility(View.VISIBLE);
            countTimeCon.setVisibility(View.GONE);
            callPolice.setVisibility(View.VISIBLE);
            callService.setVisibility(View.VISIBLE);
            callPhone.setVisibility(View.VISIBLE);
            statusTime.setVisibility(View.VISIBLE);
            more.setVisibility(View.GONE);
        } else if (order.status == 8) {
            // With an arriveTime of 0 there is no base for the countdown, so the wait panel stays
            // hidden. Any other value shows the panel and runs startCountDown.
            if (order.arriveTime == 0) {
                hintText.setText("司机已到达，请耐心等候,即将开始验票");
                driverCarInfoCon.setVisibility(View.VISIBLE);
                countTimeCon.setVisibility(View.GONE);
                callPolice.setVisibility(View.VISIBLE);
                callService.setVisibility(View.VISIBLE);
                callPhone.setVisibility(View.VISIBLE);
                statusTime.setVisibility(View.VISIBLE);
                more.setVisibility(View.GONE);
            } else {
                hintText.setText("司机已到达，请尽快上车");
                statusTime.setVisibility(View.VISIBLE);
                driverCarInfoCon.setVisibility(View.VISIBLE);
                countTimeCon.setVisibility(View.VISIBLE);
                callPolice.setVisibility(View.VISIBLE);
                callService.setVisibility(View.VISIBLE);
                callPhone.setVisibility(View.VISIBLE);
                more.setVisibility(View.GONE);
                // This runs on each update with this status, but startCountDown returns at once
                // while its timer is live.
                startCountDown();
            }
        } else if (order.status == 10) {
            hintText.setText("前方到站");
            statusTime.setVisibility(View.GONE);
            countTimeCon.setVisibility(View.GONE);
            callPolice.setVisibility(View.VISIBLE);
            callService.setVisibility(View.VISIBLE);
            callPhone.setVisibility(View.VISIBLE);
            cancelOrder.setVisibility(View.GONE);
            more.setVisibility(View.VISIBLE);
        } else if (order.status == 15 || order.status == 25) {
            hintText.setText("行程已结束");
            statusTime.setVisibility(View.VISIBLE);
            countTimeCon.setVisibility(View.GONE);
            callPolice.setVisibility(View.GONE);
            callService.setVisibility(View.VISIBLE);
            callPhone.setVisibility(View.GONE);
            cancelOrder.setVisibility(View.GONE);
            // Status 25 hides the review entry and status 15 shows it; both show the total fee.
            reviewCon.setVisibility(order.status == 25 ? View.GONE : View.VISIBLE);
            totalFee.setVisibility(View.VISIBLE);
            totalFee.setText("¥" + order.money);
            more.setVisibility(View.VISIBLE);
        } else if (order.status == 20) {
            hintText.setText("您已错过本次班车,请联系客服");
            statusTime.setVisibility(View.VISIBLE);
            countTimeCon.setVisibility(View.GONE);
            callPolice.setVisibility(View.GONE);
            callService.setVisibility(View.VISIBLE);
            callPhone.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
        } else if (order.status == 30 || order.status == 35 || order.status == 45) {
            hintText.setText("已取消");
            statusTime.setVisibility(View.VISIBLE);
            countTimeCon.setVisibility(View.GONE);
            callPolice.setVisibility(View.GONE);
            callService.setVisibility(View.VISIBLE);
            callPhone.setVisibility(View.GONE);
            cancelOrder.setVisibility(View.GONE);

            totalFee.setVisibility(View.VISIBLE);
            totalFee.setText("¥" + order.money);
            more.setVisibility(View.GONE);
        }

        // Checked after the status branches, so a positive refund replaces whatever hint they set
        // and shows the icon that opens refund details. For example, 12.5 is shown as "12.50"
        // through the "0.00" pattern.
        if (order.refundMoney > 0) {
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            hintText.setText("已退款 " + decimalFormat.format(order.refundMoney) + "元");
            hintIv.setVisibility(View.VISIBLE);
        }

        // A blank path skips the photo request, and loadedImg blocks every later one. The image is
        // center-cropped, cut to a circle and cached on disk.
        if (StringUtils.isNotBlank(order.driverPhoto) && !loadedImg) {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .transform(new GlideCircleTransform())
                    .placeholder(R.mipmap.ic_dzbus_driver_photo_image)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            // driverPhoto is a relative path appended to the image server base.
            String path = Config.IMG_SERVER + order.driverPhoto;
            Glide.with(this)
                    .load(path)
                    .apply(options)
                    .into(driverPhoto);
            loadedImg = true;
        }

        // Listeners are rebound on each call, so the lambdas hold this call's order instead of an
        // older one.
        hintIv.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), RefundDetailActivity.class);
            intent.putExtra("type", RefundDetailActivity.BANCHE);
            intent.putExtra("orderId", order.orderId2);
            startActivity(intent);
        });

        callPhone.setOnClickListener(v -> PhoneUtil.call(getActivity(), order.driverPhone));

        callPolice.setOnClickListener(v -> {
            // Reads the stored AES password and session token from preferences; both go to the
            // dialog together with the order snapshot.
            String aesPwd = XApp.getMyPreferences().getString("aes_password", "aaaaaaaaaaaaaaaa");
            String token = XApp.getMyPreferences().getString("sp_token", "");
            SecOrderInfo secOrderInfo = new SecOrderInfo();
            secOrderInfo.orderId = order.orderId;
            secOrderInfo.driverId = order.driverId;
            secOrderInfo.driverName = order.driverNickName;
            secOrderInfo.star = order.driverStar;
            secOrderInfo.brand = order.brand;
            secOrderInfo.model = order.model;
            secOrderInfo.vehicleColor = order.vehicleColor;
            secOrderInfo.vehicleNo = order.vehicleNo;
            secOrderInfo.portraitPath = order.driverPhoto;
            secOrderInfo.photo = order.carPhoto;
            secOrderInfo.driverPhone = order.driverPhone;
            secOrderInfo.appointTime = order.bookTime;
            secOrderInfo.appointAddress = order.getStartAddr();
            secOrderInfo.endAddress = order.getEndAddr();
            secOrderInfo.orderNo = order.orderNo;
            secOrderInfo.serviceType = order.serviceType;
            secOrderInfo.status = order.status;
            // The dialog gets the passenger id, app and host config, last known location and
            // passenger contact details. Its instance is not kept, and CallPoliceActivity is
            // started right after.
            new MainDialog(getActivity(), EmUtil.getPasId(),
                    Config.APP_KEY, aesPwd, token, (int) order.orderId, secOrderInfo,
                    XApp.getMyPreferences().getString("passenger_phone", ""), EmUtil.getLastLoc().address,
                    EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude,
                    Config.QQ_APP_ID, Config.WX_APP_ID, XApp.getMyPreferences().getString("passenger_name", ""),
                    Config.HOST, Config.H5_HOST);
            startActivity(new Intent(getActivity(), CallPoliceActivity.class));
        });
        // A view holds a single click listener, so this one replaces the lambda just above and is
        // what runs on a tap. It builds the same snapshot and dialog.
        callPolice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aesPwd = XApp.getMyPreferences().getString("aes_password", "aaaaaaaaaaaaaaaa");
                String token = XApp.getMyPreferences().getString("sp_token", "");
                SecOrderInfo secOrderInfo = new SecOrderInfo();
                secOrderInfo.driverId = order.driverId;
                secOrderInfo.driverName = order.driverNickName;
                secOrderInfo.star = order.driverStar;
                secOrderInfo.brand = order.brand;
                secOrderInfo.model = order.model;
                secOrderInfo.vehicleColor = order.vehicleColor;
                secOrderInfo.vehicleNo = order.vehicleNo;
                secOrderInfo.portraitPath = order.driverPhoto;
                secOrderInfo.photo = order.carPhoto;
                secOrderInfo.driverPhone = order.driverPhone;
                secOrderInfo.appointTime = order.bookTime;
                secOrderInfo.appointAddress = order.getStartAddr();
                secOrderInfo.endAddress = order.getEndAddr();
                secOrderInfo.orderNo = order.orderNo;
                secOrderInfo.serviceType = order.serviceType;
                secOrderInfo.status = order.status;
                secOrderInfo.orderId = order.orderId;

                new MainDialog(getActivity(), EmUtil.getPasId(),
                        Config.APP_KEY, aesPwd, token, (int) order.orderId, secOrderInfo,
                        XApp.getMyPreferences().getString("passenger_phone", ""), EmUtil.getLastLoc().address,
                        EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude,
                        Config.QQ_APP_ID, Config.WX_APP_ID, XApp.getMyPreferences().getString("passenger_name", ""),
                        Config.HOST, Config.H5_HOST);

                startActivity(new Intent(getActivity(), CallPoliceActivity.class));
            }
        });
        // Dials the company phone, while callPhone dials the driver.
        callService.setOnClickListener(v -> PhoneUtil.call(getActivity(), order.companyPhone));

        // Cancellation is left to the host; with no bridge the tap does nothing.
        cancelOrder.setOnClickListener(v -> {
            if (bridge != null) {
                bridge.cancelOrder();
            }
        });

        // Location refresh is also handled by the host through the bridge.
        refresh_btn.setOnClickListener(v -> {
            if (bridge != null) {
                bridge.locRefresh();
            }
        });

        // Opens the review screen with the order id and the driver's photo path and name.
        reviewCon.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), EvaActivity.class);
            intent.putExtra("orderId", order.orderId);
            intent.putExtra("driverPhoto", order.driverPhoto);
            intent.putExtra("driverName", order.driverNickName);
            startActivity(intent);
        });
    }

    /**
     * Counts down to arriveTime plus waitMinute minutes. For arriveTime T and waitMinute 5 the
     * deadline is T + 300000 ms. If that moment has already passed, the timeout hint shows at once
     * and no timer starts, so a later call checks again.
     */
    private void startCountDown() {
        if (timer != null) {
            return;//已经开始了倒计时
        }

        // timer is null at this point, so this call only cancels a leftover task.
        stopTimer();
        long lastMillis = (busOrder.arriveTime + busOrder.waitMinute * 60 * 1000);
        if (lastMillis > System.currentTimeMillis()) {
            timer = new Timer();
            // ticks once a second, showing the remaining wait time as mm:ss
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Whole seconds left, truncated. For example, 125 gives min 2 and sec 5, shown
                    // as "02:05" because values below 10 get a leading zero.
                    long lastLong = (lastMillis - System.currentTimeMillis()) / 1000;

                    if (lastLong > 0) {
                        long min = lastLong / 60;
                        long sec = lastLong % 60;

                        // The task runs on the Timer's background thread, so views are changed
                        // only through runOnUiThread. The update is skipped once the fragment has
                        // no activity.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                countTimeTxt.setText(
                                        (min >= 10 ? min : ("0" + min)) + ":" +
                                                (sec >= 10 ? sec : ("0" + sec)));
                            });
                        }
                    } else {
                        // Stopping from inside the task ends the one-second schedule. The UI then
                        // hides the countdown and the cancel button and shows the timeout hint in
                        // the alert color.
                        stopTimer();

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                countTimeCon.setVisibility(View.GONE);
                                cancelOrder.setVisibility(View.GONE);
                                hintText.setText("等候已超时，司机可以无责取消订单");
                                hintText.setTextColor(Color.parseColor("#E05E68"));
                            });
                        }
                    }
                }
            };

            // The first tick runs immediately, then every 1000 ms.
            timer.schedule(timerTask, 0, 1000);
        } else {
            // The deadline has already passed, so the timeout state is set directly without
            // scheduling anything.
            countTimeCon.setVisibility(View.GONE);
            hintText.setText("等候已超时，司机可以无责取消订单");
            hintText.setTextColor(Color.parseColor("#E05E68"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the countdown when the fragment is no longer visible. It restarts only when
        // setBusOrder runs again with status 8 and a nonzero arriveTime.
        stopTimer();
    }

    /**
     * Cancels the timer and its task. The countdown task also calls it when time runs out.
     */
    final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timer = null;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), ALineDetailActivity.class);
        intent.putExtra("needCar", true);
        intent.putExtra("id", String.valueOf(busOrder.scheduleId));
        intent.putExtra("start", busOrder.startStationName);
        intent.putExtra("startId", busOrder.startStationId);
        intent.putExtra("end", busOrder.endStationName);
        intent.putExtra("endId", busOrder.endStationId);
        startActivity(intent);
    }
}
