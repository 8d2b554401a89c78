package com.evterel.common.entity;

/**
 * Last known position of a driver.
 */
public class DriverLoc {

    public double latitude;
    public double longitude;
    public float bearing;
}
