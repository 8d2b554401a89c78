/*
 * A plain latitude and longitude pair with no checks.
 */
package com.quanora.cityline.entity;

/**
 * 电子围栏的一个顶点
 */
public class WeilanInfo {

    public double latitude;
    public double longitude;
}
