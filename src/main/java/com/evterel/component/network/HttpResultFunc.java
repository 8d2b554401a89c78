package com.evterel.component.network;

import com.evterel.component.result.EmResult;

import rx.functions.Func1;

/**
 * 用于 filter: lets a result with the success code (1) through; any other code ends the chain with
 * an {@link ApiException} carrying the server's code and message.
 */
public class HttpResultFunc<T extends EmResult> implements Func1<T, Boolean> {

    @Override
    public Boolean call(T t) {
        if (t == null) {
            throw new ApiException(ErrCode.UNKNOWN_ERR.getCode(), ErrCode.UNKNOWN_ERR.getMsg());
        }
        if (t.getCode() != 1) {
            throw new ApiException(t.getCode(), t.getMessage());
        }
        return true;
    }
}
