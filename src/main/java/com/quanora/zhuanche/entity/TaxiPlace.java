package com.quanora.zhuanche.entity;

/**
 * A pickup or destination the passenger chose.
 */
public class TaxiPlace {

    public double lat;
    public double lng;
    public String address;
    public String detailAddr;
    public String city;
}
