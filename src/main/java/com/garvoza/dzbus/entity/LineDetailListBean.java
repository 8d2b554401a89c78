package com.garvoza.dzbus.entity;

/**
 * One station of a line or schedule. time is the minutes from the station before; timeDesc and
 * needDraw are filled on the client.
 */
public class LineDetailListBean {

    private long id;
    private String name;
    private String describe;
    private int time;
    private double latitude;
    private double longitude;
    private transient String timeDesc;
    private transient boolean needDraw = true;

    public long getId() {
        return id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getDescribe() {
        return describe == null ? "" : describe;
    }

    public int getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTimeDesc() {
        return timeDesc;
    }

    public void setTimeDesc(String timeDesc) {
        this.timeDesc = timeDesc;
    }

    public boolean isNeedDraw() {
        return needDraw;
    }

    public void setNeedDraw(boolean needDraw) {
        this.needDraw = needDraw;
    }
}
