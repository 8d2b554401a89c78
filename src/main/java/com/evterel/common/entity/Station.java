/*
 * Plain serializable record of one station: id, name, city code, coordinates, address and first
 * letter.
 */
package com.evterel.common.entity;

import java.io.Serializable;

/**
 * A pick-up or drop-off station.
 */
public class Station implements Serializable {

    public long id;
    public String stationName;
    public String cityCode;
    public double latitude;
    public double longitude;
    public String address;
    public String firstLetter;
}
