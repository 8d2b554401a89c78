/*
 * Turns MQTT payloads relayed as app broadcasts into order updates for the passenger app.
 * onReceive parses the JSON held in the "msg" extra, branches on its "msg" field, speaks a status
 * prompt through XApp for some cases, and routes each update to onOrderStatusChange or
 * onDriverLocChange. Those fan out to observers kept in a static list shared by every instance.
 * When no observer is registered, status updates fall back to a permission-protected broadcast
 * inside this package, while location updates are dropped.
 */
package com.evterel.component.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evterel.component.app.XApp;
import com.evterel.component.entity.DymOrder;
import com.evterel.component.utils.EmUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * desc ;接收mqtt指令并做出相应处理
 */
public class MessageReceiver extends BroadcastReceiver implements OrderChangeSubject

{
    /**
     * Static, so the singleton from getInstance and any other instance delivering broadcasts share
     * one list; it stays null until the first addObserver call.
     */
    private static List<OrderChangeObserver> observers;//1.声明一个集合

    public static final String MSG_ORDER_STATUS_CHANGE = "com.evterel.component.MSG_ORDER_STATUS_CHANGE";

    public static final String MSG_RENTAL_CHANGE = "com.evterel.component.RENTAL_CHANGE";
    public static final String MSG_CHARTERED_CHANGE = "com.evterel.component.CHARTERED_CHANGE";

    private static MessageReceiver instance;

    private MessageReceiver() {

    }

    public static MessageReceiver getInstance() {
        if (null == instance)
            instance = new MessageReceiver();
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        //获取接收消息的主题
        final String action = intent.getAction();

        // Only the action set by MqttManager's messageArrived is handled; any other action ends
        // the call with no effect.
        if (MqttManager.MQTT_MSG.equals(action)) {
            String content = intent.getStringExtra("msg");
            try {
                // A null or malformed payload makes the JSONObject constructor throw, which the
                // catch at the bottom logs, so nothing is spoken or forwarded.
                JSONObject object = new JSONObject(content);

                String msg = object.optString("msg");

                if ("statusChange".equals(msg)) {
                    // optJSONObject returns null when "data" is missing, so the chained call
                    // throws and is caught below; missing numeric keys read as 0.
                    long orderID = object.optJSONObject("data").optLong("orderId");
                    int status = object.optJSONObject("data").optInt("status");
                    String serviceType = object.optJSONObject("data").optString("serviceType");

                    // optString gives "" rather than null for a missing key, so equals never has a
                    // null receiver; only statuses 10, 15, 20, 25 and 30 of "special" orders get a
                    // spoken prompt.
                    if (serviceType.equals("special")) {
                        if (status == 10) {
                            XApp.getInstance().syntheticVoice("司机已接单");
                        } else if (status == 15) {
                            XApp.getInstance().syntheticVoice("司机即将到达,请保持通讯畅通");
                        } else if (status == 20) {
                            XApp.getInstance().syntheticVoice("司机已到达指定地点,请您尽快上车");
                        } else if (status == 25) {
                            XApp.getInstance().syntheticVoice("行程已开始,请您系好安全带");
                        } else if (status == 30) {
                            XApp.getInstance().syntheticVoice("已到达目的地,请携带好随身物品");
                        }
                    }

                    // Runs before the cache deletion below, so a DymOrder lookup made during this
                    // notification still finds the entry.
                    onOrderStatusChange(context, orderID, status, serviceType);

                    // 专车订单到达目的地后删除本地缓存的订单
                    DymOrder dymOrder = DymOrder.findByIDType(orderID, serviceType);
                    // Deletes only when the cached entry's own orderType is "special" and status
                    // is 30 or more, e.g. status 25 keeps it and 30 removes it.
                    if (null != dymOrder && dymOrder.orderType.equals("special") && status >= 30) {
                        dymOrder.delete();
                    }

                } else if ("gps".equals(msg)) {
                    double latitude = object.optJSONObject("data").optDouble("latitude");
                    double longitude = object.optJSONObject("data").optDouble("longitude");
                    String serviceType = object.optJSONObject("data").optString("serviceType");
                    // Read as a double and narrowed to float to fit the observer signature.
                    float bearing = (float) object.optJSONObject("data").optDouble("bearing");
                    long orderId = object.optJSONObject("data").optLong("orderId");
                    long driverId = object.optJSONObject("data").optLong("driverId");
                    int status = object.optJSONObject("data").optInt("status");
                    onDriverLocChange(orderId, latitude, longitude, bearing, serviceType);
                } else if ("chartered".equals(msg)) {
                    // 包车
                    long applyId = object.optLong("data");
                    // Here "data" is the id itself rather than an object, and a separate
                    // package-only broadcast carries it under the "applyId" extra.
                    Intent appIntent = new Intent();
                    appIntent.putExtra("applyId", applyId);
                    appIntent.setAction(MSG_CHARTERED_CHANGE);
                    appIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(appIntent);
                    // The message carries no status, so -1 is passed with serviceType "chartered".
                    onOrderStatusChange(context, applyId, -1, "chartered");
                } else if ("rental".equals(msg)) {
                    // 租车
                    long rentalId = object.optLong("data");
                    Intent appIntent = new Intent();
                    // Rental reuses the "applyId" key, so receivers of MSG_RENTAL_CHANGE read the
                    // rental id under that name.
                    appIntent.putExtra("applyId", rentalId);
                    appIntent.setAction(MSG_RENTAL_CHANGE);
                    appIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(appIntent);
                    onOrderStatusChange(context, rentalId, -1, "rental");
                } else if ("scheduleStatusChange".equals(msg)) {
                    long clineId = object.optJSONObject("data").optLong("orderId");
                    // Always reports status 10 with type "cityline"; only orderId is taken from
                    // the message.
                    onOrderStatusChange(context, clineId, 10, "cityline");
                } else if ("cancel".equals(msg)) {
                    int status = object.optJSONObject("data").optInt("status");
                    String serviceType = object.optJSONObject("data").optString("serviceType");
                    long orderId = object.optJSONObject("data").optLong("orderId");

                    // TextUtils.equals accepts null on either side; prompts exist only for country
                    // 30/35 and carpool 45/55, but every cancel is still forwarded below.
                    if (TextUtils.equals(serviceType, "country")) {
                        if (status == 30) {
                            XApp.getInstance().syntheticVoice("您的班车订单已被取消");
                        } else if (status == 35) {
                            XApp.getInstance().syntheticVoice("您的班车订单已退款");
                        }
                    } else if (TextUtils.equals(serviceType, "carpool")) {
                        if (status == 45) {
                            XApp.getInstance().syntheticVoice("您的拼车订单已被取消");
                        } else if (status == 55) {
                            XApp.getInstance().syntheticVoice("您的拼车订单已退款");
                        }
                    }
                    onOrderStatusChange(context, orderId, status, serviceType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void addObserver(OrderChangeObserver orderObserver) {
        // Compares by reference, so the same object registered twice is kept once: adding A, B, A
        // leaves [A, B]; two distinct but equal objects are both kept.
        if (observers == null) {
            observers = new ArrayList<OrderChangeObserver>();
        }
        boolean add = false;
        for (OrderChangeObserver observer : observers) {
            if (orderObserver == observer) {     //看集合中是否存在当前注册的观察者
                add = true;
            }
        }
        if (!add) {
            observers.add(orderObserver);      //如果没有，在将当前注册的观察者添加到集合中
        }
    }

    @Override
    public void deleteObserver(OrderChangeObserver observer) {
        // Removing before any observer was added does nothing; remove uses equals and drops only
        // the first match.
        if (observers == null) {
            return;
        }
        observers.remove(observer);    //将集合中的当前传入的观察者（订阅者）删除掉

    }

    @Override
    public void onDriverLocChange(long orderID, double lat, double lng, float bearing, String serviceType) {
        // With no observers a location update is discarded, unlike a status change, which falls
        // back to a broadcast.
        if (observers == null || observers.size() == 0) {
            //没有注册观察者(订阅者)，可以处理没有订阅的情况
            return;
        }
        // Observers must not call addObserver or deleteObserver from this callback, because the
        // list is iterated directly and ArrayList's iterator throws
        // ConcurrentModificationException if it changes mid-loop.
        for (OrderChangeObserver observer : observers) {    //如果有，注册了几个观察者。就遍历几个观察者，让每个观察者都执行一下各自的更新方法
            observer.onDriverLocChange(orderID, lat, lng, bearing, serviceType);
        }
    }

    @Override
    public void onOrderStatusChange(Context context, long orderID, int status, String serviceType) {
        if (observers == null || observers.size() == 0) {
            //没有注册观察者(订阅者)，可以处理没有订阅的情况
            Intent appIntent = new Intent();
            appIntent.setAction(MSG_ORDER_STATUS_CHANGE);
            appIntent.putExtra("orderId", orderID);
            appIntent.putExtra("serviceType", serviceType);
            appIntent.putExtra("status", status);
            appIntent.setPackage(context.getPackageName());
            // Sent with the permission from EmUtil, so only receivers holding it get the orderId,
            // serviceType and status extras.
            context.sendBroadcast(appIntent, EmUtil.getBroadCastPermission());
            return;
        }
        for (OrderChangeObserver observer : observers) {    //如果有，注册了几个观察者。就遍历几个观察者，让每个观察者都执行一下各自的更新方法
            observer.onOrderStatusChange(orderID, status, serviceType);
        }
    }
}
