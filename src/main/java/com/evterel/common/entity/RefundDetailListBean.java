package com.evterel.common.entity;

/**
 * One fee row: name and amount text.
 */
public class RefundDetailListBean {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
