/*
 * Gets each successful result of a request made through MySubscriber.
 */
package com.evterel.component.network;

/**
 * 请求结果回调
 */
public interface MySubscriberListener<T> {
    void onNext(T t);
}
