package com.evterel.common.entity;

/**
 * One selectable reason for cancelling an order.
 */
public class CancelReason {

    public String tagContent;
}
