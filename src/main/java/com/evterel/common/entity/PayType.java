package com.evterel.common.entity;

/**
 * Payment channels enabled for the passenger.
 */
public class PayType {

    public boolean aliPay;
    public boolean weChat;
    public boolean balance;
}
