package com.evterel.personal.entity;

/**
 * The Alipay result string as the recharge screen reads it; parsed as
 * {@link com.evterel.component.result.PayResult} does.
 */
public class PayResult extends com.evterel.component.result.PayResult {

    public PayResult(String raw) {
        super(raw);
    }
}
