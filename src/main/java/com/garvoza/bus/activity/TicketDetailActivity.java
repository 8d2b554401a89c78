/*
 * Shows one coach ticket order, loaded by the orderId from the Intent each time the screen resumes
 * or a payment succeeds, and redraws it from the order's status. Status 1 offers cancel or pay,
 * status 5 or 10 offers ending or viewing the trip, and other statuses show a greyed-out read-only
 * ticket. Ending the trip goes through a confirmation dialog, then a server call, then the
 * evaluation screen. Push updates for the same order and service type, received while registered
 * with MessageReceiver between onStart and onPause, patch the status and redraw.
 */
package com.garvoza.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.common.activity.CancelActivity;
import com.evterel.common.activity.EvaActivity;
import com.evterel.common.activity.PayBaseActivity;
import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.push.MessageReceiver;
import com.evterel.component.push.OrderChangeObserver;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.widget.CusToolbar;
import com.garvoza.bus.BusService;
import com.garvoza.bus.R;
import com.garvoza.bus.entity.BusOrder;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@Route(path = "/bus/TicketDetailActivity")
public class TicketDetailActivity extends PayBaseActivity implements OrderChangeObserver{

  CusToolbar cusToolbar;

  TextView line_name;
  TextView ticket_number;
  TextView total_money;
  TextView order_time;
  TextView pay_type;
  TextView hint;
  LinearLayout bottom_layout;
  LinearLayout pay_type_con;
  Button left_btn;
  Button right_btn;
  TextView left_time;
  /**
   * Null until the first fetch succeeds; handlers that guard against null rely on this.
   */
  private BusOrder busOrder;

  /**
   * Falls back to 0 when the Intent has no orderId.
   */
  private long orderId;

  @Override
  public void initToolBar() {
    cusToolbar = findViewById(R.id.cus_toolbar);
    cusToolbar.setLeftBack(view -> finish());
    // Before an order is loaded only the default title is set; once loaded, 25 maps to expired and
    // 15 or above to completed. initView may then override this for statuses 1, 5 and 10.
    if (busOrder != null) {
      if (busOrder.status == 25) {//已失效
        cusToolbar.setTitle("已失效");
      } else if (busOrder.status >= 15) {
        cusToolbar.setTitle("已完成");
      } else {
        cusToolbar.setTitle("客运班车车票");
      }
    } else {
      cusToolbar.setTitle("客运班车车票");
    }
  }

  @Override
  public void initViews(Bundle savedInstanceState) {
    super.initViews(savedInstanceState);
    orderId = getIntent().getLongExtra("orderId", 0);
    line_name = findViewById(R.id.line_name);
    ticket_number = findViewById(R.id.ticket_number);
    total_money = findViewById(R.id.total_money);
    order_time = findViewById(R.id.order_time);
    pay_type = findViewById(R.id.pay_type);
    hint = findViewById(R.id.hint);
    bottom_layout = findViewById(R.id.bottom_layout);
    left_btn = findViewById(R.id.left_btn);
    right_btn = findViewById(R.id.right_btn);
    left_time = findViewById(R.id.left_time);
    pay_type_con = findViewById(R.id.pay_type_con);
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_bus_ticket_detail;
  }

  @Override
  protected void onStart() {
    super.onStart();
    MessageReceiver.getInstance().addObserver(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MessageReceiver.getInstance().deleteObserver(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Fetching here rather than once in initViews refreshes the order after returning from cancel,
    // pay or trip screens.
    getBusorder(orderId);
  }

  public void getBusorder(long orderId) {
    Observable observable = ApiManager.getInstance()
        .createApi(Config.HOST, BusService.class)
        .getBusOrder(orderId)
        .map(new HttpResultFunc2<>())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io());
    // The flags passed to MySubscriber are the same in both server calls here.
    mRxManager.add(observable.subscribe(new MySubscriber<BusOrder>(this, true, true, busOrder -> {
      this.busOrder = busOrder;
      initView();
    })));
  }

  private void initView() {
    // Runs first so the status-based title is set, then the branches below can override it.
    initToolBar();
    line_name.setText(busOrder.lineName);
    ticket_number.setText(String.valueOf(busOrder.ticketNo));
    total_money.setText(busOrder.totalMoney + "元");
    // orderTime is in seconds and is scaled to milliseconds for formatting.
    order_time.setText(TimeUtil.getTime("yyyy-MM-dd HH:mm", busOrder.orderTime * 1000L));
    // Any non-blank pay type other than the two app channels is shown as balance payment; a blank
    // one leaves the text unchanged.
    if (StringUtils.isNotBlank(busOrder.payType)) {
      if (busOrder.payType.equals("CHANNEL_APP_WECHAT")) {
        pay_type.setText("微信支付");
      } else if (busOrder.payType.equals("CHANNEL_APP_ALI")) {
        pay_type.setText("支付宝支付");
      } else {
        pay_type.setText("余额支付");
      }
    }
    // Pending payment hides the payment row, since nothing has been paid yet.
    if (busOrder.status == 1) {
      pay_type_con.setVisibility(View.GONE);
      cusToolbar.setTitle("待支付");
      bottom_layout.setVisibility(View.VISIBLE);
      left_btn.setText("取消订单");
      right_btn.setText("下单");

      left_btn.setOnClickListener(view -> {
        Intent intent = new Intent(TicketDetailActivity.this, CancelActivity.class);
        intent.putExtra("orderType", "country");
        intent.putExtra("orderId", busOrder.id);
        // The request code 1011 is matched in onActivityResult, which closes this screen when
        // cancelling returns RESULT_OK.
        startActivityForResult(intent, 1011);
      });
      right_btn.setOnClickListener(view -> {//下单
        // Pays using the orderId from the Intent; paySuc then refetches the order.
        showPayDialog(orderId, busOrder.totalMoney);
      });
    } else if (busOrder.status == 5 || busOrder.status == 10) {
      pay_type_con.setVisibility(View.VISIBLE);
      cusToolbar.setTitle("客运班车车票");
      bottom_layout.setVisibility(View.VISIBLE);
      left_btn.setText("结束行程");
      right_btn.setText("查看行程");
      left_btn.setOnClickListener(view -> {
        showDialog();
      });
      right_btn.setOnClickListener(view -> {
        Intent intent = new Intent(TicketDetailActivity.this, LineStatusActivity.class);
        intent.putExtra("busOrder", busOrder);
        startActivity(intent);
      });
    } else {
      pay_type_con.setVisibility(View.VISIBLE);
      bottom_layout.setVisibility(View.GONE);
      line_name.setTextColor(getResources().getColor(R.color.colorSub));
      ticket_number.setTextColor(getResources().getColor(R.color.colorSub));
      total_money.setTextColor(getResources().getColor(R.color.colorSub));
      order_time.setTextColor(getResources().getColor(R.color.colorSub));
      pay_type.setTextColor(getResources().getColor(R.color.colorSub));
      hint.setTextColor(getResources().getColor(R.color.colorSub));
      ((ImageView) findViewById(R.id.image)).setImageResource(R.mipmap.ic_bus_drawleft_gray);
    }
  }

  private void showDialog() {

    View contentView = LayoutInflater.from(this).inflate(R.layout.finish_ticket_dialog, null, false);
    Button btn_confirm = contentView.findViewById(R.id.btn_confirm);
    btn_confirm.setOnClickListener(view -> {
      finishTrip();
    });
    final AlertDialog builder = new AlertDialog.Builder(this).setView(contentView).create();
    // Dismissing both closes the dialog and leaves the screen, so this path never ends the trip.
    contentView.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        builder.dismiss();
        finish();
      }
    });
    builder.show();
  }

  @Override
  protected void paySuc(long orderId) {
    getBusorder(orderId);
  }

  @Override
  protected void payFailed(long orderId) {
    super.payFailed(orderId);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      if (requestCode == 1011) {
        finish();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // During an active trip, back asks whether to end it instead of leaving straight away.
    if (busOrder != null && (busOrder.status == 5 || busOrder.status == 10)) {
      showDialog();
    } else {
      super.onBackPressed();
    }
  }

  private void finishTrip() {
    Observable observable = ApiManager.getInstance()
        .createApi(Config.HOST, BusService.class)
        .finishTrip(orderId)
        .map(new HttpResultFunc2<>())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io());
    // On success, the driver details from the loaded order are passed to the evaluation screen and
    // this screen closes.
    mRxManager.add(observable.subscribe(new MySubscriber<Object>(this, true, true, data -> {
      Intent intent = new Intent(TicketDetailActivity.this, EvaActivity.class);
      intent.putExtra("orderId", orderId);
      intent.putExtra("driverName", busOrder.driverNickName);
      intent.putExtra("driverPhoto", busOrder.driverPhoto);
      startActivity(intent);
      finish();
    })));
  }

  @Override
  public void onOrderStatusChange(long id, int status, String type) {
    // Matching both id and service type keeps pushes for other orders, or other services that
    // share an id, from changing this screen.
    if (busOrder != null && id == busOrder.id && type.equals(busOrder.serviceType)) {
      busOrder.status = status;
      initView();
    }
  }

  @Override
  public void onDriverLocChange(long id, double lat, double lng, float rotate, String serviceType) {

  }
}
