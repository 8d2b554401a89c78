/*
 * Holds one bookable trip slot with its stations, coordinates, times, price and ticket counts;
 * being Serializable, it can be written to a Bundle or stream.
 */
package com.garvoza.pinche.entity;

import java.io.Serializable;

public class BanciInfo implements Serializable {

    public String startCityCode;
    public long lineId;
    public long startId;
    public long endId;
    public long timeSlotId;//时刻表id
    public String startStaton;
    public String endStaton;
    public long startTime;
    public long endTime;
    public double price;
    /**
     * Read as seconds, since BanciInfoAdapter scales it by 1000 before comparing it with the
     * clock.
     */
    public long stopTime;
    public int tickets;//剩余票数
    public int markingTicket;//是否开启划线价
    public String markingPrice;
    public String lineName;//线路名称
    public boolean showTitle;//显示名称
    public double startLng, startLat, endLng, endLat;
    public String startAddress, endAddress;
    public String endCityCode;
}
