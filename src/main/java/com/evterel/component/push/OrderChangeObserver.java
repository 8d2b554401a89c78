/*
 * Receives order events: a new status, or the driver's position and bearing, each with the order
 * id and service type.
 */
package com.evterel.component.push;

/**
 * 订单变化观察者, registered with {@link MessageReceiver#addObserver(OrderChangeObserver)}.
 */
public interface OrderChangeObserver {

    void onOrderStatusChange(long orderId, int status, String serviceType);

    void onDriverLocChange(long orderId, double lat, double lng, float bearing, String serviceType);
}
