/*
 * Hosts a ride-order flow. initViews keeps the screen on and places a ZhuancheFragment whose
 * argument is the order string from the launching intent, and most later methods delegate to that
 * fragment. Between onStart and onStop it is registered with LocReceiver and MessageReceiver,
 * forwarding location fixes and order-status changes to the fragment; onPause and onResume forward
 * visibility to it. The toolbar back icon and the system back key both trigger the fragment's
 * click view. setShareOnClickListener toggles a toolbar action that builds share data from the
 * fragment's current order.
 */
package com.quanora.zhuanche.mvp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import cn.projcet.hf.securitycenter.dialog.LineShareDialog;
import cn.projcet.hf.securitycenter.dialog.MainDialog;
import cn.projcet.hf.securitycenter.entity.SecOrderInfo;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.entity.ZhuancheOrder;
import com.evterel.component.loc.LocObserver;
import com.evterel.component.loc.LocReceiver;
import com.evterel.component.push.MessageReceiver;
import com.evterel.component.push.OrderChangeObserver;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.widget.CusToolbar;
import com.quanora.zhuanche.R;

/**
 * 网约车主界面
 **/

@Route(path = "/zhuanche/ZhuancheActivity")
public class ZhuancheActivity extends RxBaseActivity implements OrderChangeObserver, LocObserver {

    private CusToolbar toolbar;

    /**
     * Assigned in initViews; the null checks in the lifecycle and observer callbacks cover events
     * that arrive before it exists.
     */
    private ZhuancheFragment zhuancheFragment;

    @Override
    public void initViews(@Nullable Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        zhuancheFragment = new ZhuancheFragment();
        Bundle bundle = new Bundle();
        // The extra is forwarded unchanged under the same key, so the fragment receives the exact
        // string the launcher put in the intent.
        bundle.putString("zhuancheOrder", getIntent().getStringExtra("zhuancheOrder"));
        zhuancheFragment.setArguments(bundle);

        // replace rather than add, so a repeated initViews leaves a single fragment in the
        // container.
        getSupportFragmentManager().beginTransaction().replace(R.id.zhuanche_fl,
                zhuancheFragment).commit();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_zhuanche_layout;
    }

    /**
     * When isHide is true, the right text is set to empty with a no-op listener, which removes the
     * share action without removing the toolbar slot.
     */
    public void setShareOnClickListener(boolean isHide) {
        if (isHide) {
            toolbar.setRightText("", view -> {
            });
        } else {
            toolbar.setRightText("行程分享", view -> {
                // Exits silently when the fragment is missing or holds no order.
                if (getZhuancheOrder() == null) {
                    return;
                }
                String aesKey = XApp.getMyPreferences().getString("aes_password", "aaaaaaaaaaaaaaaa");
                String token = XApp.getMyPreferences().getString("sp_token", "");
                SecOrderInfo order = new SecOrderInfo();
                // vehicleVo is dereferenced for brand, model, color, plate and photo, so the order
                // must carry vehicle data before the share action is used.
                order.driverId = getZhuancheOrder().driverId;
                order.driverName = getZhuancheOrder().driverNickName;
                order.star = getZhuancheOrder().getDriverStar();
                order.brand = getZhuancheOrder().vehicleVo.brand;
                order.model = getZhuancheOrder().vehicleVo.model;
                order.vehicleColor = getZhuancheOrder().vehicleVo.vehicleColor;
                order.vehicleNo = getZhuancheOrder().vehicleVo.vehicleNo;
                order.portraitPath = getZhuancheOrder().getDriverPhoto();
                order.photo = getZhuancheOrder().vehicleVo.photo;
                order.driverPhone = getZhuancheOrder().driverPhone;
                order.appointTime = getZhuancheOrder().bookTime;
                order.appointAddress = getZhuancheOrder().getStartAddr();
                order.endAddress = getZhuancheOrder().getEndAddr();
                order.orderNo = getZhuancheOrder().orderNo;
                order.serviceType = getZhuancheOrder().serviceType;
                order.status = getZhuancheOrder().status;
                order.orderId = getZhuancheOrder().orderId;
                new MainDialog(ZhuancheActivity.this, EmUtil.getPasId(), Config.APP_KEY,
                        aesKey, token, (int) getZhuancheOrder().orderId, order,
                        XApp.getMyPreferences().getString("passenger_phone", ""),
                        EmUtil.getLastLoc().address, EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude,
                        Config.QQ_APP_ID, Config.WX_APP_ID,  XApp.getMyPreferences().getString("passenger_name", ""), Config.HOST, Config.H5_HOST
                );
                // Only the LineShareDialog is shown; the MainDialog built above is constructed
                // with the order but show is not called on it.
                new LineShareDialog(ZhuancheActivity.this).show();
            });
        }
    }

    @Override
    public void initToolBar() {

        toolbar = (CusToolbar) findViewById(R.id.cus_toolbar);
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
            toolbar.setTitle(getIntent().getStringExtra("title"));
        }
        // The back icon uses the same path as onBackPressed, so both back routes behave the same
        // way.
        toolbar.setLeftIcon(R.mipmap.center_back_black, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performClick();
            }
        });
    }

    public void setToolbarText(String statustext) {
        toolbar.setTitle(statustext);
    }

    public ZhuancheOrder getZhuancheOrder() {
        if (zhuancheFragment == null) {
            return null;
        }
        return zhuancheFragment.getZhuancheOrder();
    }

    /**
     * Requires initViews to have run, since zhuancheFragment is dereferenced without a check.
     */
    public void performClick() {
        zhuancheFragment.getClickView().performClick();
    }

    //禁用滑动返回
    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity does not finish by default; whatever the fragment's
        // click view does decides the outcome.
        performClick();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards visibility so that the fragment can pause its own work while the activity is in
        // the background.
        if (zhuancheFragment != null) {
            zhuancheFragment.onInvisible();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (zhuancheFragment != null) {
            zhuancheFragment.onTryVisible();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registration is matched by deleteObserver in onStop, so location and order events reach
        // the fragment only while the activity is started.
        LocReceiver.getInstance().addObserver(this);
        MessageReceiver.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocReceiver.getInstance().deleteObserver(this);
        MessageReceiver.getInstance().deleteObserver(this);
    }

    @Override
    public void onDriverLocChange(long orderId, double driverLat, double driverLng, float bearing, String driverPhone) {
        //司机位置更新
    }

    @Override
    public void receiveLoc(EmLoc emLoc) {
        //收到经纬度
        if (zhuancheFragment != null) {
            zhuancheFragment.receiveLoc(emLoc);
        }
    }

    @Override
    public void onOrderStatusChange(long orderId, int status, String type) {
        //订单状态更新
        if (zhuancheFragment != null) {
            zhuancheFragment.onOrderStatusChange(orderId, status, type);
        }
    }
}
