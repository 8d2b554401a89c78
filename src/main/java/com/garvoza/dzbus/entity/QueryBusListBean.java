/*
 * One trip from the trip search, Serializable so QueryBusFragment can pass it to the order screen
 * as an Intent extra. time is in seconds, since that fragment scales it by 1000 against the
 * millisecond clock.
 */
package com.garvoza.dzbus.entity;

import com.evterel.component.result.EmResult;

import java.io.Serializable;

public class QueryBusListBean extends EmResult implements Serializable {

    public long id;
    public long lineId;
    public long time;
    public double ticket;
    public int seats;
    public long startId;
    public long endId;
    public String endStationName;
    public String startStationName;
    public long totalTime;
    public int stopSaleMinute;//停售时间 分钟
    public int waitTime;  //分钟

    public String markingPrice;
    public int markingTicket;

    public int status;
    public int restrict;  //是否限制参乘总量  1：不限制
    public String startAddress;
    public String endAddress;

}
