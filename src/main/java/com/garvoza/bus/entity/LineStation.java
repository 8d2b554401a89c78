package com.garvoza.bus.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 运行线路上的站点
 */
public class LineStation implements Serializable {
    /**
     * Serializable, as BanciInfo holds a list of these and is itself passed as an Intent extra.
     */
    public long id;
    @SerializedName("name")
    public String stationName;
    @SerializedName("latitude")
    public double lat;
    @SerializedName("longitude")
    public double lng;
    public int flag;//标识该站点的类型，否是上车点或下车点
    public boolean isCurrent;//是否为当前站点
}
