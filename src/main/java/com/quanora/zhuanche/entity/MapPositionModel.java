/*
 * Carries one point of an order's address list: coordinates, place name, detail text and city,
 * plus its sort position and type. Only latitude and longitude have getters; the other fields are
 * write-only within this class.
 */
package com.quanora.zhuanche.entity;

/**
 * One address of an order as it is sent (orderAddress JSON): sort 0 first; type 1 pickup, 3
 * destination.
 */
public class MapPositionModel {

    private double latitude;
    private double longitude;
    private String address;
    private String detailAddress;
    private String city;
    private int sort;
    private int type;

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

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setType(int type) {
        this.type = type;
    }
}
