package com.evterel.component.network;

import com.evterel.component.result.EmResult2;

import rx.functions.Func1;

/**
 * 用于 map: turns a result with the success code (1, or the one given) into its data, which may be
 * null; any other code ends the chain with an {@link ApiException} carrying the server's code and
 * message.
 */
public class HttpResultFunc2<T> implements Func1<EmResult2<T>, T> {

    private final int successCode;

    public HttpResultFunc2() {
        this(1);
    }

    public HttpResultFunc2(int successCode) {
        this.successCode = successCode;
    }

    @Override
    public T call(EmResult2<T> result) {
        if (result == null) {
            throw new ApiException(ErrCode.UNKNOWN_ERR.getCode(), ErrCode.UNKNOWN_ERR.getMsg());
        }
        if (result.getCode() != successCode) {
            throw new ApiException(result.getCode(), result.getMessage());
        }
        return result.getData();
    }
}
