package com.evterel.component.entity;

/**
 * An unfinished order of any business, as the running-order queries list it.
 */
public class QuanoraBaseOrder {

    public long id;
    public String orderNo;
    /**
     * "country", "custom", "carpool", "special" ...
     */
    public String orderType;
    public int status;
}
