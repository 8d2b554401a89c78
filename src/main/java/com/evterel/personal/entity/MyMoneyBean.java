package com.evterel.personal.entity;

/**
 * Passenger account: the balance plus the phone and name it belongs to.
 */
public class MyMoneyBean {
    public double presentBalance;
    public String passengerPhone;
    public String passengerName;
}
