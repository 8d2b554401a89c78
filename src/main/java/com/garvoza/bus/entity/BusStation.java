/*
 * Gson-mapped station whose JSON name, latitude and longitude keys are renamed. It is Serializable
 * so it can be an Intent extra.
 */
package com.garvoza.bus.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BusStation implements Serializable {
    public long id;
    @SerializedName("name")
    public String stationName;
    @SerializedName("latitude")
    public double lat;
    @SerializedName("longitude")
    public double lng;
}
