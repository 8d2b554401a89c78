package com.quanora.zhuanche.entity;

/**
 * Special-car settings of the server.
 */
public class ZhuancheConfig {

    public double passengerDistance;//乘客端搜索附近司机的距离(km)
}
