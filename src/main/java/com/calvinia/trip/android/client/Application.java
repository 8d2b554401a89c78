/*
 * Keeps one order-status receiver registered for the app process: onCreate registers it for the
 * order-status-change action, guarded by the permission from EmUtil.getBroadCastPermission(), and
 * onTerminate unregisters it. MainConfig is built with this application in attachBaseContext,
 * which Android calls before onCreate.
 */
package com.calvinia.trip.android.client;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.evterel.component.app.XApp;
import com.evterel.component.utils.EmUtil;
import com.calvinia.trip.android.client.config.MainConfig;

public class Application extends XApp {

    private OrderStatusChangeReceiver orderStatusChangeReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        //动态注册订单状态改变通知
        orderStatusChangeReceiver = new OrderStatusChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evterel.component.MSG_ORDER_STATUS_CHANGE");
        // From API 33 the five-argument overload passes RECEIVER_NOT_EXPORTED, so broadcasts sent
        // by other apps are not delivered; older releases use the overload without flags.
        if (Build.VERSION.SDK_INT >= 33) {
            // Android 14 refuses a receiver for app broadcasts registered without an export flag.
            registerReceiver(orderStatusChangeReceiver, intentFilter, EmUtil.getBroadCastPermission(), null, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(orderStatusChangeReceiver, intentFilter, EmUtil.getBroadCastPermission(), null);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        new MainConfig(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The field is assigned only in onCreate, so this check skips unregistering when
        // registration never happened.
        if(orderStatusChangeReceiver != null){
            unregisterReceiver(orderStatusChangeReceiver);
        }
    }
}
