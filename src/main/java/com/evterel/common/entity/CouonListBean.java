package com.evterel.common.entity;

/**
 * A coupon of the passenger; status 1 means usable, couponType 1 means a discount.
 */
public class CouonListBean {

    public long id;
    public int status;
    public int couponType;
    public double discount;
    public double deductible;
    public String name;
    /**
     * Seconds.
     */
    public long created;
    /**
     * Days.
     */
    public int termOfValidity;
}
