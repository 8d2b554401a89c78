/*
 * Gson-mapped bus order with several JSON keys renamed, such as money to totalMoney and scheduleId
 * to banciId. It is Serializable, so it can be carried in an Intent or Bundle.
 */
package com.garvoza.bus.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BusOrder implements Serializable{
    public long id;
    public String lineName;
    public String driverNickName;
    @SerializedName("portraitPath")
    public String driverPhoto;
    @SerializedName("money")
    public double totalMoney;
    public String payType;
    public int status;
    @SerializedName("created")
    public long orderTime;
    public String serviceType;
    public long startStationId;
    public long endStationId;
    @SerializedName("scheduleId")
    public long banciId;
    @SerializedName("ticketNumber")
    public int ticketNo;

    /**
     * 订单状态
     */
    public static final int CITY_COUNTRY_STATUS_NEW =  5;            //新订单：接入的新订单
    /**
     * The status codes are not consecutive and not in the order declared here, so match status
     * against these constants by equality only.
     */
    public static final int CITY_COUNTRY_STATUS_PAY = 1;             //待支付 已下单，没有开始出行
    public static final int CITY_COUNTRY_STATUS_REVIEW = 20;          //审核中
    public static final int CITY_COUNTRY_STATUS_RUNNING = 10;        //执行中
    public static final int CITY_COUNTRY_STATUS_FINISH = 15;         //执行完毕
    public static final int CITY_COUNTRY_STATUS_INVALID  = 25;        //无效订单
}
