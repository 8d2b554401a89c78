package com.evterel.component.network;

/**
 * 成功和失败都要处理; onError gets the server's code ({@link ErrCode}) or {@link ErrCode#NET_ERR}.
 */
public interface HaveErrSubscriberListener<T> extends MySubscriberListener<T> {
    void onError(int code);
}
