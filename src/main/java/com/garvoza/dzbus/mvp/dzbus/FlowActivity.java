/*
 * Shows one bus order's progress as a map with a bottom fragment panel, while a presenter does the
 * map and order-update work. initViews parses the order JSON from the "busOrder" intent extra,
 * clears that order's notification, builds the presenter over the map and calls initMap. Each
 * lifecycle callback is forwarded to the presenter, and all but onStart and onStop also to the map
 * view. The presenter pushes updates back through showOrder, which creates the running fragment on
 * first use, retitles the toolbar and opens the evaluation screen when the status changes to 15.
 * The fragment calls back through a bridge that forwards location refreshes to the presenter and
 * opens the cancel screen, whose OK result closes this activity.
 */
package com.garvoza.dzbus.mvp.dzbus;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.amap.api.maps.MapView;
import com.evterel.common.activity.CancelActivity;
import com.evterel.common.activity.EvaActivity;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.BusOrder;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.widget.CommonDialog;
import com.evterel.component.widget.CusToolbar;
import com.google.gson.Gson;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.mvp.ActFragmentBridge;
import com.garvoza.dzbus.mvp.RunningFragment;

@Route(path = "/dzbus/BusActivity")
public class FlowActivity extends RxBaseActivity implements FlowContract.View {

    FlowPresenter presenter;
    MapView mapView;
    FrameLayout fragmentFrame;

    /**
     * Last order shown: set first from the intent in initViews, then replaced by each showOrder;
     * showOrder compares against it to detect a status change, and the bridge's cancelOrder reads
     * its orderId.
     */
    BusOrder busOrder;

    RunningFragment runningFragment;
    Fragment currentFragment;

    CusToolbar toolbar;

    CommonDialog commonDialog;
    /**
     * Set once the cancelled-order dialog has been shown and never reset, so the dialog appears at
     * most once per activity instance.
     */
    private boolean hasShowing;

    private ActFragmentBridge bridge;

    @Override
    public RxManager getRxManager() {
        return mRxManager;
    }

    @Override
    public void showOrder(BusOrder busOrder) {
        // The first call creates the fragment and hands it the bridge before adding it; later
        // calls only push the new order into it.
        if (runningFragment == null) {
            runningFragment = new RunningFragment();
            runningFragment.setBridge(bridge);
            switchFragment(runningFragment);
        }
        runningFragment.setBusOrder(busOrder);
        setTitle(busOrder);

        // Fires only when the status changes into 15: previous 10 and new 15 opens the evaluation
        // screen, while previous 15 and new 15 does nothing, so an order already at 15 when the
        // screen opens never triggers it.
        if (this.busOrder != null && busOrder.status == 15 && this.busOrder.status != busOrder.status) {
            //刚到达目的地,跳转评价
            Intent evaIntent = new Intent(this, EvaActivity.class);
            evaIntent.putExtra("orderId", busOrder.orderId);
            evaIntent.putExtra("driverPhoto", busOrder.driverPhoto);
            evaIntent.putExtra("driverName", busOrder.driverNickName);
            startActivity(evaIntent);
        }
        // Stored after the comparison so the next update is checked against this one.
        this.busOrder = busOrder;
    }

    @Override
    public void initToolBar() {
        toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setLeftBack(v -> finish());
        toolbar.setTitle("读取中...");
    }

    @Override
    public void setTitle(BusOrder order) {
        // Looks the toolbar up if setTitle runs before initToolBar has assigned it.
        if (toolbar == null) {
            toolbar = findViewById(R.id.cus_toolbar);
        }
        // A status not listed here leaves the title as it was; 25 and the cancelled statuses 30,
        // 35 and 45 also clear the right-hand toolbar text.
        if (order.status == 1) {
            toolbar.setTitle("未支付");
        } else if (order.status == 5) {
            toolbar.setTitle("行程未开始");
        } else if (order.status == 6) {
            toolbar.setTitle("等待上车");
        } else if (order.status == 8) {
            toolbar.setTitle("等待上车");
        } else if (order.status == 10) {
            toolbar.setTitle("行程中");
        } else if (order.status == 15) {
            toolbar.setTitle("已到达");
        } else if (order.status == 25) {
            toolbar.setTitle("已结束");
            toolbar.setRightText("", null);
        } else if (order.status == 20) {
            toolbar.setTitle("已跳过");
        } else if (order.status == 30 || order.status == 35 || order.status == 45) {
            toolbar.setTitle("已取消");
            toolbar.setRightText("", null);
        }
    }

    /**
     * 订单已被取消的提示框
     */
    @Override
    public void showDialog() {
        if (commonDialog == null) {
            commonDialog = new CommonDialog(this, R.layout.dialog_common) {
                @Override
                public void initData(View view) {
                    ImageView imageView = view.findViewById(R.id.dialog_common_iv);
                    imageView.setImageResource(R.mipmap.ic_bus_alert);
                    TextView tv = view.findViewById(R.id.dialog_common_tv);
                    TextView bt = view.findViewById(R.id.dialog_common_bt);
                    tv.setText("您的订单已被取消");
                    bt.setText("我知道了");
                    bt.setOnClickListener(v -> {
                        commonDialog.dismiss();
                    });
                }
            };
            commonDialog.setCanceledOnTouchOutside(false);
        }
        if (commonDialog != null && !hasShowing) {
            hasShowing = true;
            commonDialog.show();
        }
    }

    @Override
    public void onCancelOrderSuc() {

    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_dzbus_flow;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        //防止息屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mapView = findViewById(R.id.map_view);
        fragmentFrame = findViewById(R.id.bottom_control_fragment);

        // The map view gets the saved state here, before initViews later calls getMap to build the
        // presenter.
        mapView.onCreate(savedInstanceState);

        bridge = new ActFragmentBridge() {
            @Override
            public void locRefresh() {
                presenter.locRefresh();
            }

            @Override
            public void cancelOrder() {
                Intent intent = new Intent(FlowActivity.this, CancelActivity.class);
                // Reads the busOrder field at click time, so it uses the latest order delivered by
                // showOrder.
                intent.putExtra("orderId", busOrder.orderId);
                intent.putExtra("orderType", "country");
                // Request code 1014 is the one onActivityResult checks to close this screen.
                startActivityForResult(intent, 1014);
            }
        };

        String busOrderJson = getIntent().getStringExtra("busOrder");
        // Removes every backslash and newline before parsing, so an escaped payload such as
        // {\"orderId\":1} becomes {"orderId":1}; backslashes inside string values are removed too.
        busOrderJson = busOrderJson.replaceAll("\\\\", "").replaceAll("\n", "");
        Gson gson = new Gson();
        busOrder = gson.fromJson(busOrderJson, BusOrder.class);
        //清除该订单的通知
        NotificationManager notificationManager = (NotificationManager) XApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The notification id is the order id narrowed to int.
            notificationManager.cancel((int) busOrder.orderId);
        }
        // Needs the parsed order and the created map, so it must stay after both steps above.
        presenter = new FlowPresenter(this, this, mapView.getMap(), busOrder);
        presenter.initMap();

    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        presenter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        presenter.onDestroy();
    }

    @Override
    public void switchFragment(Fragment to) {
        // The transaction is begun before the identity check; on the early return it is simply
        // never committed.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment == to) {
            return;
        }
        if (!to.isAdded()) {
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.add(R.id.bottom_control_fragment, to, to.getClass().getName());
        } else {
            // Reached when the target is already added: the current fragment is hidden and the
            // target shown again.
            transaction.hide(currentFragment).show(to);
        }
        currentFragment = to;
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 1014, the cancel screen, finishes this activity; other
        // results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1014:
                    finish();
                    break;
            }
        }
    }
}
