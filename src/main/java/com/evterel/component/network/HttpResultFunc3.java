package com.evterel.component.network;

import com.evterel.component.result.EmResult2;

import rx.functions.Func1;

/**
 * 用于 filter on an {@link EmResult2}: the whole result (data and total) goes on when the code is
 * the success code (1); any other code ends the chain with an {@link ApiException}.
 */
public class HttpResultFunc3<T> implements Func1<EmResult2<T>, Boolean> {

    @Override
    public Boolean call(EmResult2<T> result) {
        if (result == null) {
            throw new ApiException(ErrCode.UNKNOWN_ERR.getCode(), ErrCode.UNKNOWN_ERR.getMsg());
        }
        if (result.getCode() != 1) {
            throw new ApiException(result.getCode(), result.getMessage());
        }
        return true;
    }
}
