package com.evterel.component.entity;

/**
 * The last known location of the passenger, as the location service reports it. The defaults
 * describe "no fix yet": poiName is "未知" until a real place is known.
 */
public class EmLoc {

    public double latitude;
    public double longitude;
    public String city = "";
    public String district = "";
    public String address = "";
    public String poiName = "未知";
    public String adCode = "";
    public String cityCode = "";
    /**
     * Accuracy in metres.
     */
    public float accuracy;
    /**
     * Location type code of the map SDK (6 = cell tower).
     */
    public int locationType;
}
