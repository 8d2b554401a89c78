package com.garvoza.dzbus.entity;

/**
 * A station name with its detail line, for ChooseStationAdapter.
 */
public class StationNameBean {

    public String name;
    public String nameDetail;
}
