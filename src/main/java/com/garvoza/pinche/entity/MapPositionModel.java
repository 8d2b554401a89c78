/*
 * A write-only address holder: each private field has a setter, and nothing in this class reads
 * the values back.
 */
package com.garvoza.pinche.entity;

/**
 * One address of the order (orderAddress JSON): type 1 start, 3 end.
 */
public class MapPositionModel {

    private String address;
    private double latitude;
    private double longitude;
    private int sort;
    /**
     * Any int is stored unchecked; keeping to the start and end codes is left to the caller.
     */
    private int type;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setType(int type) {
        this.type = type;
    }
}
