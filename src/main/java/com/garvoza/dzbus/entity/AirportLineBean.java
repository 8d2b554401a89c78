package com.garvoza.dzbus.entity;

/**
 * One row of the custom-bus home list and of the collected lines. Item type 0 is the search
 * header the home puts at row 0; rows built by Gson (no-arg constructor) are line rows.
 */
public class AirportLineBean {

    public long id;
    public String startStation;
    public String endStation;
    public String startCityCode;
    public String endCityCode;
    public String lineDescribe;
    /**
     * Collected (true) or not.
     */
    public boolean status;

    private int itemType;

    public AirportLineBean() {
        this(1);
    }

    public AirportLineBean(int itemType) {
        this.itemType = itemType;
    }

    public int getItemType() {
        return itemType;
    }
}
