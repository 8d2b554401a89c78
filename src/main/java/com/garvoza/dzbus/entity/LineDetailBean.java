/*
 * Route detail model filled from JSON by Gson, holding the route's fares, schedule counts, current
 * stop and ordered stop list. Its String getters turn a missing value into an empty string, and
 * getStations turns a missing list into an empty one, so callers can read any field without null
 * checks. Primitive fields left out of the JSON stay 0.
 */
package com.garvoza.dzbus.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LineDetailBean {
    private long id;
    private long companyId;//公司id
    private String name;//路线名称
    private String shortName;
    private String startStation;//起始站
    private String endStation;//终点站
    private int minute;//单程行驶时长
    private float fullTicket;//单人单次单程总票价
    private float fullDistance;
    private int schedule;//班次剩余次数
    private int scheduleNumber;//班次总次数
    private int impose;
    /**
     * created and updated are kept as raw longs, with no unit conversion in this class.
     */
    private long created;//时间戳
    private long updated;//时间戳
    private String appKey;
    private int throughTicket;
    private int throughMoney;
    private int type;
    private long currentStationId;//当前站点id
    /**
     * Gson accepts the stop list under either the key stations or stationVos, so both response
     * shapes fill the same field.
     */
    @SerializedName(value = "stations", alternate = {"stationVos"})
    private ArrayList<LineDetailListBean> stations;//当前线路站点列表
    private long firstHour;//第一班车的时间

    public long getCurrentStationId() {
        return currentStationId;
    }

    public void setCurrentStationId(long currentStationId) {
        this.currentStationId = currentStationId;
    }

    public long getFirstHour() {
        return firstHour;
    }

    public void setFirstHour(long firstHour) {
        this.firstHour = firstHour;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    /**
     * Returns an empty string instead of null. The other String getters follow the same rule,
     * while setters store null as given.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName == null ? "" : shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getStartStation() {
        return startStation == null ? "" : startStation;
    }

    public void setStartStation(String startStation) {
        this.startStation = startStation;
    }

    public String getEndStation() {
        return endStation == null ? "" : endStation;
    }

    public void setEndStation(String endStation) {
        this.endStation = endStation;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public float getFullTicket() {
        return fullTicket;
    }

    public void setFullTicket(float fullTicket) {
        this.fullTicket = fullTicket;
    }

    public float getFullDistance() {
        return fullDistance;
    }

    public void setFullDistance(float fullDistance) {
        this.fullDistance = fullDistance;
    }

    public int getSchedule() {
        return schedule;

    }

    public void setSchedule(int schedule) {
        this.schedule = schedule;
    }

    public int getScheduleNumber() {
        return scheduleNumber;
    }

    public void setScheduleNumber(int scheduleNumber) {
        this.scheduleNumber = scheduleNumber;
    }

    public int getImpose() {
        return impose;
    }

    public void setImpose(int impose) {
        this.impose = impose;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getAppKey() {
        return appKey == null ? "" : appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public int getThroughTicket() {
        return throughTicket;
    }

    public void setThroughTicket(int throughTicket) {
        this.throughTicket = throughTicket;
    }

    public int getThroughMoney() {
        return throughMoney;
    }

    public void setThroughMoney(int throughMoney) {
        this.throughMoney = throughMoney;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * When no list was received, this returns a new empty list on each call without storing it.
     * Items added to that result are lost; call setStations to keep a list.
     */
    public ArrayList<LineDetailListBean> getStations() {
        if (stations == null){
            return new ArrayList<>();
        }
        // Returns the stored list itself, so changes to it change this bean.
        return stations;
    }

    /**
     * Stores the given list as is, including null, after which getStations again hands out fresh
     * empty lists.
     */
    public void setStations(ArrayList<LineDetailListBean> stations) {
        this.stations = stations;
    }
}
