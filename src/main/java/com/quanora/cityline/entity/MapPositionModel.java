/*
 * A mutable bean for one order address, with a plain getter and setter for each field. None of the
 * setters checks its value, so the getters return exactly what was last set, or the Java defaults
 * of null and zero.
 */
package com.quanora.cityline.entity;

/**
 * One address of the order (orderAddress JSON): type 1 start, 3 end.
 */
public class MapPositionModel {

    private String address;
    private double latitude;
    private double longitude;
    /**
     * Stored and returned unchanged; nothing in this class sorts by it.
     */
    private int sort;
    /**
     * Not checked against the start and end codes; any int is kept.
     */
    private int type;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
