/*
 * Turns order-status-change broadcasts into system notifications. onReceive reads serviceType,
 * orderId and status from the intent; for four service types it maps selected status codes to a
 * Chinese message. It then builds an intent that opens that type's order screen, carrying a JSON
 * order holding only the id plus a fromNotify flag. newShowNotify wraps that intent in a
 * PendingIntent and posts a notification keyed by the order id, creating the notification channel
 * on first use on Android 8 and later. The only state is the channel-created flag kept on the
 * receiver instance.
 */
package com.calvinia.trip.android.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evterel.component.app.XApp;
import com.evterel.component.entity.CitylineOrder;
import com.evterel.component.entity.PincheOrder;
import com.evterel.component.entity.ZhuancheOrder;
import com.google.gson.Gson;
import com.garvoza.pinche.mvp.pinche.FlowActivity;
import com.quanora.cityline.mvp.CitylineActivity;
import com.quanora.taxi.entity.TaxiOrder;
import com.quanora.taxi.mvp.TaxiActivity;
import com.quanora.zhuanche.mvp.ZhuancheActivity;

public class OrderStatusChangeReceiver extends BroadcastReceiver {

    /**
     * Belongs to this receiver instance, so a fresh instance starts at false and creates the
     * channel again on its first notification.
     */
    private boolean isCreateChannel = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returns early for a null intent or any other action, so an explicit intent sent to this
        // receiver with a different action posts nothing.
        if(intent == null || !"com.evterel.component.MSG_ORDER_STATUS_CHANGE".equals(intent.getAction())){
            return;
        }
        String serviceType = intent.getStringExtra("serviceType");
        // Missing extras fall back to 0: status 0 matches no branch below, while a valid status
        // with no orderId posts under notification id 0.
        long orderId = intent.getLongExtra("orderId", 0L);
        int status = intent.getIntExtra("status", 0);

        // Calling equals on the constant keeps a null serviceType from throwing; it then matches
        // no branch and no notification is posted.
        if ("special".equals(serviceType)) { //专车
            String msgBody = "";
            // Only orderId is set, so the target activity receives JSON in which every other order
            // field has its default value.
            ZhuancheOrder zhuancheOrder = new ZhuancheOrder();
            zhuancheOrder.orderId = orderId;
            Intent notifyIntent = new Intent(context, ZhuancheActivity.class);
            notifyIntent.putExtra("zhuancheOrder", new Gson().toJson(zhuancheOrder));
            notifyIntent.putExtra("fromNotify", true);
            // Special and taxi orders react to 5, 10, 15, 20 and 45; any other code still builds
            // the intent but posts nothing, e.g. taxi status 35.
            if (status == 5) {
                msgBody = "订单已指派";
                newShowNotify(context, "", "专车订单", msgBody, orderId, notifyIntent);
            } else if (status == 10) {
                msgBody = "司机已接单";
                newShowNotify(context, "", "专车订单", msgBody, orderId, notifyIntent);
            } else if (status == 15) {
                msgBody = "司机正在前往预约地";
                newShowNotify(context, "", "专车订单", msgBody, orderId, notifyIntent);
            } else if (status == 20) {
                msgBody = "司机已到达预约地";
                newShowNotify(context, "", "专车订单", msgBody, orderId, notifyIntent);
            } else if (status == 45) {
                msgBody = "订单已取消";
                newShowNotify(context, "", "专车订单", msgBody, orderId, notifyIntent);
            }
        } else if ("taxi".equals(serviceType)) { //出租车
            String msgBody = "";
            TaxiOrder taxiOrder = new TaxiOrder();
            taxiOrder.orderId = orderId;

            Intent notifyIntent = new Intent(context, TaxiActivity.class);
            notifyIntent.putExtra("taxiOrder", new Gson().toJson(taxiOrder));
            notifyIntent.putExtra("fromNotify", true);
            if (status == 5) {
                msgBody = "订单已指派";
                newShowNotify(context, "", "出租车订单", msgBody, orderId, notifyIntent);
            } else if (status == 10) {
                msgBody = "司机已接单";
                newShowNotify(context, "", "出租车订单", msgBody, orderId, notifyIntent);
            } else if (status == 15) {
                msgBody = "司机正在前往预约地";
                newShowNotify(context, "", "出租车订单", msgBody, orderId, notifyIntent);
            } else if (status == 20) {
                msgBody = "司机已到达预约地";
                newShowNotify(context, "", "出租车订单", msgBody, orderId, notifyIntent);
            } else if (status == 45) {
                msgBody = "订单已取消";
                newShowNotify(context, "", "出租车订单", msgBody, orderId, notifyIntent);
            }
        } else if ("cityline".equals(serviceType)) { //城际专线
            String msgBody = "";
            CitylineOrder citylineOrder = new CitylineOrder();
            citylineOrder.orderId = orderId;

            Intent notifyIntent = new Intent(context, CitylineActivity.class);
            notifyIntent.putExtra("citylineOrder", new Gson().toJson(citylineOrder));
            notifyIntent.putExtra("fromNotify", true);
            // Codes are read per service type: cityline treats 20 as the driver skipping your
            // pickup, while special and taxi treat 20 as arrival at the pickup point.
            if (status == 10) {
                msgBody = "司机已开始接人";
                newShowNotify(context, "", "城际专线订单", msgBody, orderId, notifyIntent);
            } else if (status == 20) {
                msgBody = "司机已跳过接送你";
                newShowNotify(context, "", "城际专线订单", msgBody, orderId, notifyIntent);
            } else if (status == 35) {
                msgBody = "专线订单已取消";
                newShowNotify(context, "", "城际专线订单", msgBody, orderId, notifyIntent);
            }
        } else if ("chartered".equals(serviceType)) { //包车
        } else if ("rental".equals(serviceType)) { //城际包车
        } else if ("country".equals(serviceType)) { //定制
        } else if ("carpool".equals(serviceType)) { //拼车
            // Carpool opens FlowActivity and reacts to 10, 15, 20, 35 and 45; here 10 means the
            // order was assigned, whereas special and taxi use 5 for that.
            String msgBody = "";
            PincheOrder pincheOrder = new PincheOrder();
            pincheOrder.orderId = orderId;

            Intent notifyIntent = new Intent(context, FlowActivity.class);
            notifyIntent.putExtra("pincheOrder", new Gson().toJson(pincheOrder));
            notifyIntent.putExtra("fromNotify", true);
            if (status == 10) {
                msgBody = "订单已指派";
                newShowNotify(context, "", "城际拼车订单", msgBody, orderId, notifyIntent);
            } else if (status == 15) {
                msgBody = "司机正在前往预约地";
                newShowNotify(context, "", "城际拼车订单", msgBody, orderId, notifyIntent);
            } else if (status == 20) {
                msgBody = "司机已到达预约地";
                newShowNotify(context, "", "城际拼车订单", msgBody, orderId, notifyIntent);
            } else if (status == 35) {
                msgBody = "司机已跳过接送你";
                newShowNotify(context, "", "城际拼车订单", msgBody, orderId, notifyIntent);
            } else if (status == 45) {
                msgBody = "订单已取消";
                newShowNotify(context, "", "城际拼车订单", msgBody, orderId, notifyIntent);
            }
        }
    }


    /**
     * 显示订单状态通知
     */
    private void newShowNotify(Context context, String tickerText, String contentTitle, String contentText,
                               long what, Intent intent) {

        // Taken from the XApp singleton rather than the passed context and may be null, so both
        // channel creation and notify are guarded against null.
        NotificationManager mNotificationManager = (NotificationManager) XApp
                .getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        // One request code per order, so each notification keeps its own order's extras.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context,
                (int) what, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The builder also uses the XApp instance, while icons and color are read through the
        // passed context's resources.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(XApp.getInstance());
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        builder.setColor(context.getResources().getColor(R.color.colorPrimary));
        builder.setTicker(tickerText);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setContentIntent(mPendingIntent);

        // Notification channels exist only from API 26; on older releases the notification is
        // built without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The package name serves as the single channel id, so every order notification shares
            // one user-visible channel.
            String  channelId = context.getPackageName();
            NotificationChannel channel = null;
            if (!isCreateChannel) {
                channel = new NotificationChannel(channelId,
                        "NotificationChannel",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.setShowBadge(true);
                // No sound is set on the channel; once a channel exists, Android keeps its
                // settings, so later edits here won't change it on installed devices.
                channel.setSound(null, null);
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(channel);
                }
                // Set even when the manager was null, so in that case creation is not retried by
                // this instance.
                isCreateChannel = true;
            }
            // Applied on every call, whether or not the channel was created during this one.
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();
        // Added after build so tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (mNotificationManager != null) {
            // The same int serves as request code and notification id, so a later status for one
            // order replaces its earlier notification; the cast keeps only the low 32 bits, so ids
            // 4294967297 and 1 collide.
            mNotificationManager.notify((int) what, notification);
        }
    }


}
