/*
 * Gson-mapped schedule entry with renamed keys for the last passed station, its station list and
 * the ticket price. It is Serializable because BanciAdapter passes it as an Intent extra.
 */
package com.garvoza.bus.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BanciInfo implements Serializable {
    public long id;
    public String lineName;

    //司机上一个经过的站
    @SerializedName("lastStationId")
    public long currentId;
    @SerializedName("stationVos")
    public List<LineStation> lineStations;
    @SerializedName("ticket")
    public double money;
    public double startLat;
    public double startLng;
    public long    dis;
    public String startStation;
}
