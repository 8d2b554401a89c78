package com.quanora.cityline.entity;

import java.io.Serializable;

/**
 * 班次: one schedule of a line on one day, with the searched start and end stations.
 */
public class BanciInfo implements Serializable {

    /**
     * 班次id (scheduleId)
     */
    public long id;
    public String lineName;
    /**
     * Shown on the first schedule of each line.
     */
    public boolean showTitle;

    /**
     * yyyy-MM-dd
     */
    public String day;
    /**
     * HH:mm
     */
    public String hour;
    /**
     * Departure (day + hour) in milliseconds, sent as bookTime.
     */
    public long time;
    /**
     * 停售: sales stop this many minutes before departure.
     */
    public int minute;

    /**
     * Price of one ticket.
     */
    public double ticket;
    /**
     * 余票
     */
    public int seats;
    /**
     * 1 = on sale
     */
    public int status;

    public long startId;
    public String startStation;
    public double startLat;
    public double startLng;
    public String startAddress;

    public long endId;
    public String endStation;
    public double endLat;
    public double endLng;
    public String endAddress;
}
