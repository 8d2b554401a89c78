package com.evterel.common.entity;

/**
 * Driver of an order.
 */
public class DriverInfo {

    public long id;
    public String name;
    public String phone;
}
