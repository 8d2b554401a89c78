package com.garvoza.dzbus.entity;

/**
 * A line between two cities on the chosen day; the hours are seconds.
 */
public class Busline {

    public long id;
    public long startStationId;
    public long endStationId;
    public String shortName;
    public String startCityCode;
    public long firstHour;
    public long lastHour;
}
