package com.evterel.common.entity;

/**
 * An airport line between two stations.
 */
public class AirLine {

    public String startStation;
    public String endStation;
    public Station startStationVo;
    public Station endStationVo;
}
