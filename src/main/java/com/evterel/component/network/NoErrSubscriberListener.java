package com.evterel.component.network;

/**
 * 只关心成功结果; errors are shown as a toast by {@link MySubscriber}.
 */
public interface NoErrSubscriberListener<T> extends MySubscriberListener<T> {
}
