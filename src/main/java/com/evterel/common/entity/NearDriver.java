package com.evterel.common.entity;

/**
 * An idle driver near the passenger.
 */
public class NearDriver {

    public double lat;
    public double lng;
    public float bearing;
}
