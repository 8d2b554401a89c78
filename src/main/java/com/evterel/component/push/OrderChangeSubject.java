/*
 * Keeps order observers and passes driver positions and status changes on to them; only the status
 * path takes a Context.
 */
package com.evterel.component.push;

import android.content.Context;

/**
 * 订单变化被观察者
 */
public interface OrderChangeSubject {

    void addObserver(OrderChangeObserver observer);

    void deleteObserver(OrderChangeObserver observer);

    void onDriverLocChange(long orderId, double lat, double lng, float bearing, String serviceType);

    void onOrderStatusChange(Context context, long orderId, int status, String serviceType);
}
