/*
 * Shows one carpool order on a map with a bottom control fragment, and keeps the toolbar title in
 * step with the order's status. initViews reads the order from the launching Intent as JSON,
 * builds the bridge the fragment calls back through, and creates the FlowPresenter with the map;
 * each lifecycle callback after that goes to both the MapView and the presenter. The presenter
 * pushes newer orders through showOrder, which updates the fragment and title and opens the
 * evaluation screen when the status changes to 30. Cancelling runs through CancelActivity, and an
 * OK result closes this screen.
 */
package com.garvoza.pinche.mvp.pinche;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.evterel.component.entity.PincheOrder;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.widget.CommonDialog;
import com.evterel.component.widget.CusToolbar;
import com.google.gson.Gson;
import com.garvoza.pinche.R;
import com.garvoza.pinche.mvp.ActFragmentBridge;
import com.garvoza.pinche.mvp.RunningFragment;

/**
 * 拼车订单流程
 */
@Route(path = "/pinche/PincheActivity")
public class FlowActivity extends RxBaseActivity implements FlowContract.View {

    CusToolbar toolbar;
    MapView mapView;
    /**
     * Last order seen: first the one parsed from the Intent, then each one passed to showOrder;
     * used for the cancel Intent and to detect a status change.
     */
    PincheOrder pincheOrder;
    FlowPresenter presenter;
    FrameLayout fragmentFrame;

    Fragment currentFragment;
    RunningFragment runningFragment;
    CommonDialog commonDialog;

    /**
     * Passed to the running fragment so its actions reach the presenter (location refresh) or this
     * activity (cancel).
     */
    private ActFragmentBridge bridge;

    @Override
    public RxManager getRxManager() {
        return mRxManager;
    }

    @Override
    public void showOrder(PincheOrder pincheOrder) {
        // The fragment is created and shown only on the first call; later calls just hand it the
        // new order.
        if (runningFragment == null) {
            runningFragment = new RunningFragment();
            runningFragment.setBridge(bridge);
            switchFragment(runningFragment);
        }
        runningFragment.setPincheOrder(pincheOrder);

        setTitle(pincheOrder);

        // Fires only on a change into status 30: a previous status of 25 followed by 30 opens the
        // evaluation screen, but a second 30 does not, because the stored order already has 30.
        // Since initViews sets pincheOrder, the first call compares against the order from the
        // Intent.
        if (this.pincheOrder != null && pincheOrder.status == 30 && this.pincheOrder.status != pincheOrder.status) {
            Intent intent = new Intent(this, EvaActivity.class);
            intent.putExtra("orderId", pincheOrder.orderId);
            intent.putExtra("driverPhoto", pincheOrder.driverPhoto);
            intent.putExtra("driverName", pincheOrder.driverNickName);
            startActivity(intent);
        }

        // Stored after the comparison above so that the next call compares against this order.
        this.pincheOrder = pincheOrder;
    }

    @Override
    public void initToolBar() {
        toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setLeftBack(v -> {
            FlowActivity.this.finish();
        });
    }

    @Override
    public void setTitle(PincheOrder order) {
        // Looks the toolbar up itself if needed, so the title can be set even if initToolBar has
        // not run yet.
        if (toolbar == null) {
            toolbar = findViewById(R.id.cus_toolbar);
        }
        // Statuses not listed here, such as 0, leave the current title unchanged.
        if (order.status == 1) {
            toolbar.setTitle("未支付");
        } else if (order.status == 5) {
            toolbar.setTitle("行程未开始");
        } else if (order.status == 10) {
            toolbar.setTitle("行程未开始");
        } else if (order.status == 15) {
            toolbar.setTitle("等待上车");
        } else if (order.status == 20) {
            toolbar.setTitle("等待上车");
        } else if (order.status == 25) {
            toolbar.setTitle("行程中");
        } else if (order.status == 30) {
            toolbar.setTitle("已到达");
        } else if (order.status == 40) {
            // Ended and cancelled orders (40, 45, 55) also clear the toolbar's right-side text.
            toolbar.setRightText("", null);

            toolbar.setTitle("已结束");
        } else if (order.status == 35) {
            toolbar.setTitle("已错过");
        } else if (order.status == 45 || order.status == 55) {
            toolbar.setRightText("", null);

            toolbar.setTitle("已取消");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pinche_flow;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mapView = findViewById(R.id.map_view);
        fragmentFrame = findViewById(R.id.bottom_control_fragment);
        // The MapView must get onCreate before mapView.getMap() is handed to the presenter below.
        mapView.onCreate(savedInstanceState);

        bridge = new ActFragmentBridge() {
            @Override
            public void locRefresh() {
                presenter.locRefresh();
            }

            @Override
            public void cancelOrder() {
                Intent intent = new Intent(FlowActivity.this, CancelActivity.class);
                intent.putExtra("orderId", pincheOrder.orderId);
                intent.putExtra("orderType", "carpool");
                // This request code is the one onActivityResult checks to close this screen after
                // a cancel.
                startActivityForResult(intent, 1014);
            }
        };

        String pincheStr = getIntent().getStringExtra("pincheOrder");
        // All backslashes and newlines are stripped before Gson parses the extra; a missing extra
        // would throw here because replaceAll is called on null.
        pincheOrder = new Gson().fromJson(pincheStr
                .replaceAll("\\\\", "")
                .replaceAll("\n", "")
                , PincheOrder.class);

        NotificationManager nm = (NotificationManager) XApp.getInstance().getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // The notification id is the order id cast to int, which keeps only the low 32 bits of
            // the long.
            nm.cancel((int) pincheOrder.orderId);
        }
        // The presenter is created only here, so every lifecycle method below depends on initViews
        // having run first.
        presenter = new FlowPresenter(this, this, mapView.getMap(), pincheOrder);
        presenter.initMap();
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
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
    public void switchFragment(Fragment target) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Selecting the fragment already shown returns before the transaction is committed, so
        // nothing changes.
        if (currentFragment == target) {
            return;
        }
        if (!target.isAdded()) {
            if (currentFragment != null) {
                ft.hide(currentFragment);
            }
            // Each fragment is tagged with its class name; a fragment that is already added is
            // shown again instead of being added twice.
            ft.add(R.id.bottom_control_fragment, target, target.getClass().getName());
        } else {
            ft.hide(currentFragment).show(target);
        }
        currentFragment = target;
        ft.commit();
    }

    @Override
    public void showDialog() {
        // The dialog is built once and reused, and it is shown only if it is not already visible,
        // so repeated calls never stack dialogs.
        if (commonDialog == null) {
            commonDialog = new CommonDialog(this, R.layout.dialog_common) {
                @Override
                public void initData(View view) {
                    ImageView imageView = view.findViewById(R.id.dialog_common_iv);
                    imageView.setImageResource(R.mipmap.ic_pinche_alert);
                    TextView textView = view.findViewById(R.id.dialog_common_tv);
                    TextView button = view.findViewById(R.id.dialog_common_bt);
                    textView.setText("您的订单已被取消");
                    button.setText("我知道了");
                    button.setOnClickListener(v -> {
                        commonDialog.dismiss();
                    });
                }
            };
            // Users can only close the dialog with its button, not by touching outside it.
            commonDialog.setCanceledOnTouchOutside(false);
        }
        if (!commonDialog.isShowing()) {
            commonDialog.show();
        }
    }

    @Override
    public void onCancelOrderSuc() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the cancel request closes this screen; other results leave it
        // open.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1014) {
                finish();
            }
        }
    }
}
