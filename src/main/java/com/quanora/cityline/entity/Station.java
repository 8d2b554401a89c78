package com.quanora.cityline.entity;

import java.io.Serializable;

/**
 * 城际专线站点; firstLetter is the upper-case initial of the name's pinyin ("#" when not A-Z).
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
