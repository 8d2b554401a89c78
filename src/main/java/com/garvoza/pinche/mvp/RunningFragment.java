/*
 * Shows a carpool order's progress to the passenger and wires the actions available at each stage.
 * An order arrives through setArguments or setPincheOrder and is kept in a field; setPincheOrder
 * only touches views once onCreateView has inflated them, and onCreateView then renders whatever
 * order is already stored. Each render first resets shared views to defaults, then lets the
 * order's status choose which controls show, and finally applies refund text, the driver photo and
 * the click handlers. Status 20 starts a once-per-second countdown on a Timer thread that posts
 * its updates to the UI thread, and onStop stops it.
 */
package com.garvoza.pinche.mvp;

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
import com.evterel.component.entity.PincheOrder;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.GlideCircleTransform;
import com.evterel.component.utils.PhoneUtil;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.TimeUtil;
import com.garvoza.pinche.R;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class RunningFragment extends Fragment {

  /**
   * Anchor for the feedback popup; its visibility is switched per status in setPincheOrder.
   */
  private LinearLayout more;
  LinearLayout topControl, driverCarInfoCon, callPolice, callService, callPhone, cancelOrder, reviewCon;
  LinearLayout countTimeCon;
  ImageView driverPhoto, refresh_btn;
  private ImageView hintIv;
  TextView driveName, driverStar, carNumber, carType, startStation, endStation, statusTime, countTimeTxt, totalFee;
  TextView hintText;

  /**
   * The order currently shown; every click handler reads this field when it is tapped, so taps
   * always use the latest order passed in.
   */
  PincheOrder pincheOrder;
  /**
   * Host callback used for cancelling and refreshing location; it may stay null, so both uses are
   * guarded.
   */
  ActFragmentBridge bridge;
  /**
   * Countdown task and its timer; a non-null timer means a countdown is already running.
   */
  TimerTask timerTask;
  Timer timer;
  /**
   * Set after the first photo request, so the driver photo is requested at most once per fragment
   * instance even if later orders carry a different path.
   */
  boolean loadedImg = false;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.running_fragment, container, false);
    topControl = view.findViewById(R.id.top_control);
    driverCarInfoCon = view.findViewById(R.id.driver_car_info_con);
    driveName = view.findViewById(R.id.driver_name);
    driverStar = view.findViewById(R.id.driver_star);
    carNumber = view.findViewById(R.id.car_number);
    carType = view.findViewById(R.id.car_type);
    driverPhoto = view.findViewById(R.id.driver_photo);
    callPolice = view.findViewById(R.id.call_police);
    more = view.findViewById(R.id.more);
    callService = view.findViewById(R.id.call_service);
    callPhone = view.findViewById(R.id.call_phone);
    refresh_btn = view.findViewById(R.id.refresh_btn);
    cancelOrder = view.findViewById(R.id.cancel_order);
    hintText = view.findViewById(R.id.hint_text);
    countTimeCon = view.findViewById(R.id.count_time_con);
    hintIv = view.findViewById(R.id.hint_iv);
    startStation = view.findViewById(R.id.start_station);
    endStation = view.findViewById(R.id.end_station);
    statusTime = view.findViewById(R.id.status_time);
    countTimeTxt = view.findViewById(R.id.count_time);
    reviewCon = view.findViewById(R.id.review_con);
    totalFee = view.findViewById(R.id.total_fee);

     // The popup reads pincheOrder when tapped, so an order must have been set before the user can
     // open it.
     more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtil.showFeedBackPopupWindow(getContext(), more, pincheOrder.orderId);
            }
     });

    // Renders the order stored before the views existed; without this call the first
    // setPincheOrder, made while driveName was still null, would never reach the screen.
    setPincheOrder(pincheOrder);
    return view;
  }

  /**
   * The host passes itself here so the cancel and refresh buttons can reach it.
   */
  public void setBridge(ActFragmentBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public void setArguments(@Nullable Bundle args) {
    // Null arguments leave any order already set untouched.
    if (args == null) return;

    // Expects the order under the "pincheOrder" key as a Serializable.
    pincheOrder = (PincheOrder) args.getSerializable("pincheOrder");
  }

  /**
   * Safe to call before the view exists: the order is stored and drawing is deferred until
   * onCreateView calls this method again.
   */
  public void setPincheOrder(PincheOrder pincheOrder) {
    this.pincheOrder = pincheOrder;
    if (driveName == null) return;

    if (pincheOrder == null) return;
    startStation.setText(pincheOrder.startStationName);
    endStation.setText(pincheOrder.endStationName);
    driveName.setText(pincheOrder.driverNickName);
    // A star value of 0 is shown as 5, so a driver with no rating reads "5"; any other value is
    // shown as is.
    driverStar.setText("" + (pincheOrder.driverStar == 0 ? 5 : pincheOrder.driverStar));
    carNumber.setText(pincheOrder.vehicleNo);
    // Missing brand, model or colour become empty strings, so the line never shows "null", though
    // the separating spaces remain.
    carType.setText("" + (pincheOrder.brand == null ? "" : pincheOrder.brand) + " "
            + (pincheOrder.model == null ? "" : pincheOrder.model) + " "
            + (pincheOrder.vehicleColor == null ? "" : pincheOrder.vehicleColor));
    // Resets the hint colour to the normal one, because the waiting-timeout path turns it red and
    // a later update has to undo that; status 5 hides the hint, so later statuses show it again.
    hintText.setTextColor(Color.parseColor("#F5A623"));
    // Defaults that the status branches below selectively undo; they run on every call so a view
    // hidden for one status reappears when the status changes.
    hintText.setVisibility(View.VISIBLE);
    driverCarInfoCon.setVisibility(View.VISIBLE);
    statusTime.setVisibility(View.VISIBLE);
    statusTime.setText(TimeUtil.getTime("yyyy年MM月dd日", pincheOrder.bookTime)
            + " " + pincheOrder.timeSlot);
    hintIv.setVisibility(View.GONE);

    // The server decides whether cancelling is offered; the branches for in-trip, ended and
    // cancelled orders hide it again regardless of this flag.
    if (pincheOrder.isCancelButton == 1) {
      cancelOrder.setVisibility(View.VISIBLE);
    } else {
      cancelOrder.setVisibility(View.GONE);
    }

    // Status 5 hides the driver card and the hint and leaves only the service call button among
    // the contact actions.
    if (pincheOrder.status == 5) {

      driverCarInfoCon.setVisibility(View.GONE);
      countTimeCon.setVisibility(View.GONE);
      hintText.setVisibility(View.GONE);
      callPolice.setVisibility(View.GONE);
      callService.setVisibility(View.VISIBLE);
      callPhone.setVisibility(View.GONE);
      more.setVisibility(View.GONE);
    } else if (pincheOrder.status == 10) {

      // Status 10 is the only branch that shows the hint explicitly, though the default above
      // already made it visible.
      hintText.setVisibility(View.VISIBLE);
      hintText.setText("行程尚未开始");
      countTimeCon.setVisibility(View.GONE);
      callPolice.setVisibility(View.GONE);
      callService.setVisibility(View.VISIBLE);
      callPhone.setVisibility(View.VISIBLE);
      more.setVisibility(View.GONE);

    } else if (pincheOrder.status == 15) {
      hintText.setText("司机即将到达，请您在路边等候");
      countTimeCon.setVisibility(View.GONE);
      callPolice.setVisibility(View.VISIBLE);
      callService.setVisibility(View.VISIBLE);
      callPhone.setVisibility(View.VISIBLE);
      more.setVisibility(View.GONE);
    } else if (pincheOrder.status == 20) {
      hintText.setText("司机已到达，请尽快上车");
      countTimeCon.setVisibility(View.VISIBLE);
      callPolice.setVisibility(View.VISIBLE);
      callService.setVisibility(View.VISIBLE);
      callPhone.setVisibility(View.VISIBLE);
      more.setVisibility(View.GONE);
      startCountDown();
    } else if (pincheOrder.status == 25) {
      hintText.setText("请全程系好安全带");
      callPolice.setVisibility(View.VISIBLE);
      callService.setVisibility(View.VISIBLE);
      callPhone.setVisibility(View.VISIBLE);
      more.setVisibility(View.VISIBLE);
      statusTime.setVisibility(View.GONE);
      countTimeCon.setVisibility(View.GONE);
      cancelOrder.setVisibility(View.GONE);
    } else if (pincheOrder.status == 30 || pincheOrder.status == 40) {
      hintText.setText("行程已结束");
      countTimeCon.setVisibility(View.GONE);
      callPolice.setVisibility(View.GONE);
      callService.setVisibility(View.VISIBLE);
      callPhone.setVisibility(View.GONE);
      more.setVisibility(View.VISIBLE);
      cancelOrder.setVisibility(View.GONE);
      reviewCon.setVisibility(pincheOrder.status != 40 ? View.VISIBLE : View.GONE);
      totalFee.setVisibility(View.VISIBLE);
      totalFee.setText("¥" + pincheOrder.money);
    } else if (pincheOrder.status == 35) {
      hintText.setText("您已错过行程,请联系客服");
      countTimeCon.setVisibility(View.GONE);
      callPolice.setVisibility(View.GONE);
      callService.setVisibility(View.VISIBLE);
      callPhone.setVisibility(View.GONE);
      more.setVisibility(View.GONE);
    } else if (pincheOrder.status == 45 || pincheOrder.status == 55) {
      hintText.setText("已取消");
      if (pincheOrder.driverId == 0) {
        driverCarInfoCon.setVisibility(View.GONE);
      }
      countTimeCon.setVisibility(View.GONE);
      callPolice.setVisibility(View.GONE);
      callService.setVisibility(View.VISIBLE);
      callPhone.setVisibility(View.GONE);
      cancelOrder.setVisibility(View.GONE);
      totalFee.setVisibility(View.VISIBLE);
      totalFee.setText("¥" + pincheOrder.money);
      more.setVisibility(View.GONE);
    }

    //退款信息
    if (pincheOrder.refundMoney > 0) {
      // Always two decimals, e.g. a refund of 12.5 is shown as "12.50".
      DecimalFormat decimalFormat = new DecimalFormat("0.00");
      String refundStr = decimalFormat.format(pincheOrder.refundMoney);
      hintText.setText("已退款 " + refundStr + "元");
      hintIv.setVisibility(View.VISIBLE);
    }

    // Blank photo paths are skipped, so the placeholder stays until a path arrives.
    if (StringUtils.isNotBlank(pincheOrder.driverPhoto) && !loadedImg) {
      RequestOptions options = new RequestOptions().centerCrop()
              .transform(new GlideCircleTransform())
              .placeholder(R.mipmap.ic_pinche_driver_photo_image)
              .diskCacheStrategy(DiskCacheStrategy.ALL);
      // The stored path is relative and is joined to Config.IMG_SERVER; the image is cropped into
      // a circle and cached on disk.
      Glide.with(this).load(Config.IMG_SERVER + pincheOrder.driverPhoto)
              .apply(options).into(driverPhoto);
      loadedImg = true;
    }

    // Refund details are looked up by orderId2, not orderId.
    hintIv.setOnClickListener(v -> {
      Intent intent = new Intent(getContext(), RefundDetailActivity.class);
      intent.putExtra("type", RefundDetailActivity.PINCHE);
      intent.putExtra("orderId", pincheOrder.orderId2);
      startActivity(intent);
    });

    // Calls the driver's phone; the service button below calls companyPhone instead.
    callPhone.setOnClickListener(v -> {
      PhoneUtil.call(getActivity(), pincheOrder.driverPhone);
    });

    /*
     * 叫警后打开派警页面
     * */

    callPolice.setOnClickListener(v -> {
      // Credentials for the security dialog come from shared preferences, with the default used
      // when no key was stored.
      String aesPassword = XApp.getMyPreferences().getString("aes_password", "aaaaaaaaaaaaaaaa");
      String token = XApp.getMyPreferences().getString("sp_token", "");

      // Copies the driver, vehicle, booking and status data the security module needs into its own
      // order type.
      SecOrderInfo orderInfo = new SecOrderInfo();
      orderInfo.orderId = pincheOrder.orderId;
      orderInfo.driverId = pincheOrder.driverId;
      orderInfo.driverName = pincheOrder.driverNickName;
      orderInfo.star = pincheOrder.driverStar;
      orderInfo.brand = pincheOrder.brand;
      orderInfo.model = pincheOrder.model;
      orderInfo.vehicleColor = pincheOrder.vehicleColor;
      orderInfo.vehicleNo = pincheOrder.vehicleNo;
      orderInfo.portraitPath = pincheOrder.driverPhoto;
      orderInfo.photo = pincheOrder.carPhoto;
      orderInfo.driverPhone = pincheOrder.driverPhone;
      orderInfo.appointTime = pincheOrder.bookTime;
      orderInfo.appointAddress = pincheOrder.getStartAddr();
      orderInfo.endAddress = pincheOrder.getEndAddr();
      orderInfo.orderNo = pincheOrder.orderNo;
      orderInfo.serviceType = pincheOrder.serviceType;
      orderInfo.status = pincheOrder.status;

      // Passes the passenger id, app key, stored credentials, the order id narrowed to int, the
      // passenger's stored phone and name, and the last known location to the security dialog,
      // then opens the call-police screen.
      new MainDialog(getActivity(), EmUtil.getPasId(), Config.APP_KEY, aesPassword, token,
              (int) pincheOrder.orderId,
              orderInfo,
              XApp.getMyPreferences().getString("passenger_phone", ""),
              EmUtil.getLastLoc().address,
              EmUtil.getLastLoc().latitude,
              EmUtil.getLastLoc().longitude,
              Config.QQ_APP_ID,
              Config.WX_APP_ID,
              XApp.getMyPreferences().getString("passenger_name", ""),
              Config.HOST,
              Config.H5_HOST
      );
      startActivity(new Intent(getActivity(), CallPoliceActivity.class));
    });

    // setOnClickListener keeps a single listener per view, so this handler is the one callPolice
    // runs; it builds the same data and opens the same screen.
    callPolice.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String aesPassword = XApp.getMyPreferences().getString("aes_password", "aaaaaaaaaaaaaaaa");
        String token = XApp.getMyPreferences().getString("sp_token", "");

        SecOrderInfo orderInfo = new SecOrderInfo();
        orderInfo.driverId = pincheOrder.driverId;
        orderInfo.driverName = pincheOrder.driverNickName;
        orderInfo.star = pincheOrder.driverStar;
        orderInfo.brand = pincheOrder.brand;
        orderInfo.model = pincheOrder.model;
        orderInfo.vehicleColor = pincheOrder.vehicleColor;
        orderInfo.vehicleNo = pincheOrder.vehicleNo;
        orderInfo.portraitPath = pincheOrder.driverPhoto;
        orderInfo.photo = pincheOrder.carPhoto;
        orderInfo.driverPhone = pincheOrder.driverPhone;
        orderInfo.appointTime = pincheOrder.bookTime;
        orderInfo.appointAddress = pincheOrder.getStartAddr();
        orderInfo.endAddress = pincheOrder.getEndAddr();
        orderInfo.orderNo = pincheOrder.orderNo;
        orderInfo.serviceType = pincheOrder.serviceType;
        orderInfo.status = pincheOrder.status;
        orderInfo.orderId = pincheOrder.orderId;

        new MainDialog(getActivity(), EmUtil.getPasId(), Config.APP_KEY, aesPassword, token,
                (int) pincheOrder.orderId,
                orderInfo,
                XApp.getMyPreferences().getString("passenger_phone", ""),
                EmUtil.getLastLoc().address,
                EmUtil.getLastLoc().latitude,
                EmUtil.getLastLoc().longitude,
                Config.QQ_APP_ID,
                Config.WX_APP_ID,
                XApp.getMyPreferences().getString("passenger_name", ""),
                Config.HOST,
                Config.H5_HOST
        );

        startActivity(new Intent(getActivity(), CallPoliceActivity.class));
      }
    });


    callService.setOnClickListener(v -> {
      PhoneUtil.call(getActivity(), pincheOrder.companyPhone);
    });

    // Cancelling is delegated to the host; nothing happens here if no bridge was set.
    cancelOrder.setOnClickListener(v -> {
      if (bridge != null)
        bridge.cancelOrder();
    });

    refresh_btn.setOnClickListener(v -> {
      if (bridge != null)
        bridge.locRefresh();
    });

    // Opens the rating screen with the order id and the driver's photo path and name.
    reviewCon.setOnClickListener(v -> {
      Intent intent = new Intent(getActivity(), EvaActivity.class);
      intent.putExtra("orderId", pincheOrder.orderId);
      intent.putExtra("driverPhoto", pincheOrder.driverPhoto);
      intent.putExtra("driverName", pincheOrder.driverNickName);
      startActivity(intent);
    });
  }


  /**
   * Counts down from the driver's arrival time plus the allowed wait, e.g. arriveTime + 60 * 1000
   * * 5 for a five-minute wait gives a deadline 300000 ms after arrival.
   */
  private void startCountDown() {
    // A running countdown is left alone, so repeated status-20 updates do not restart it; it can
    // start again only after stopTimer cleared the timer field.
    if (timer != null) return;
    stopTimer();
    final long endTime = pincheOrder.arriveTime + 60 * 1000 * pincheOrder.waitMinute;
    // A deadline already in the past skips the timer and shows the timeout state at once.
    if (endTime > System.currentTimeMillis()) {
      timer = new Timer();
      timerTask = new TimerTask() {
        @Override
        public void run() {
          // Whole seconds left, e.g. 125 s gives minute 2 and second 5, shown as "02:05"; single
          // digits get a leading zero.
          long totalTime = (endTime - System.currentTimeMillis()) / 1000;
          if (totalTime > 0) {
            long minute = totalTime / 60;
            long second = totalTime % 60;
            // The task runs on the Timer's background thread, so view changes are posted to the UI
            // thread, and skipped when the fragment is no longer attached.
            if (getActivity() != null)
              getActivity().runOnUiThread(() -> countTimeTxt.setText(
                      (minute >= 10 ? minute : ("0" + minute)) + ":" +
                              (second >= 10 ? second : ("0" + second))));
          } else {
            // At zero the timer stops itself, then hides the countdown and the cancel button and
            // turns the hint red with the timeout message.
            stopTimer();
            if (getActivity() != null)
              getActivity().runOnUiThread(() -> {
                cancelOrder.setVisibility(View.GONE);
                countTimeCon.setVisibility(View.GONE);
                hintText.setText("等候已超时，司机可以无责取消订单");
                hintText.setTextColor(Color.parseColor("#E05E68"));
              });
          }
        }
      };

      // First tick runs immediately, then every 1000 ms.
      timer.schedule(timerTask, 0, 1000);
    } else {
      countTimeCon.setVisibility(View.GONE);
      hintText.setText("等候已超时，司机可以无责取消订单");
      hintText.setTextColor(Color.parseColor("#E05E68"));
    }
  }

  /**
   * Stops the countdown whenever the fragment leaves the screen; a later status-20 render starts a
   * fresh one because the timer field is null again.
   */
  @Override
  public void onStop() {
    super.onStop();
    stopTimer();
  }

  /**
   * Cancels the timer and its task and clears the timer field, which is what lets startCountDown
   * schedule again.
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
}
