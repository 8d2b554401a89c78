/*
 * Holds one intercity order as a Serializable record filled from JSON, with annotations mapping
 * keys such as id, star, bookTime and minute onto differently named fields. Getters pull the start
 * and end address and coordinates from the first route point of type 1 or type 3, falling back to
 * an empty string or 0.
 */
package com.evterel.component.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 城际顺风车订单信息
 */
public class CitylineOrder implements Serializable {

    /**
     * Codes are not ordered by trip stage: PAY is 1, NEW is 5, and SKIP at 20 sits between RUN at
     * 15 and FINISH at 25.
     */
    public final static int CITY_LINE_STATUS_NEW = 5;//新接单
    public final static int CITY_LINE_STATUS_PAY = 1;//已支付
    public final static int CITY_LINE_STATUS_TAKE = 10;//已接单
    public final static int CITY_LINE_STATUS_RUN = 15;//行程开始
    public final static int CITY_LINE_STATUS_FINISH = 25;//已结束
    public final static int CITY_LINE_STATUS_SKIP = 20;//已抢
    public final static int CITY_LINE_STATUS_REVIEW = 30;//已评价
    public final static int CITY_LINE_STATUS_CANCEL = 35;//已取消

    @SerializedName("id")
    public long orderId;
    public String orderNo;
    public String driverNickName;
    public long passengerId;
    public String serviceType;
    public String model;
    @SerializedName("star")
    public double driverStar;
    public String vehicleNo;//车牌

    public int status;
    public String vehicleColor;
    @SerializedName("portraitPath")
    public String driverPhoto;
    @SerializedName("photo")
    public String carPhoto;
    public String companyPhone;
    public String driverPhone;
    public String brand;
    public long driverId;
    public long companyId;
    public long updated;
    public String startStationName;
    public String endStationName;
    /**
     * The JSON key bookTime fills startDriveTime, and the key minute below fills acceptBefore; a
     * missing key leaves the field at 0.
     */
    @SerializedName("bookTime")
    public long startDriveTime;
    public List<OrderLoc> orderAddressVos;
    @SerializedName("minute")
    public int acceptBefore;

    public double money;




    public class OrderLoc implements Serializable {
        public double latitude;
        public double longitude;
        public String address;
        public int type; //1起点，2途径点，3终点
    }

    /**
     * Scans in list order and returns the first type-1 address, so any later start point is
     * ignored; a null or empty list gives an empty string.
     */
    public String getStartAddr() {
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return "";
        }

        for (OrderLoc item : orderAddressVos) {
            if (item.type == 1) {
                return item.address;
            }
        }

        return "";
    }

    public String getEndAddr() {
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return "";
        }

        for (OrderLoc item : orderAddressVos) {
            if (item.type == 3) {
                return item.address;
            }
        }

        return "";
    }

    /**
     * A missing start point yields 0, the same as a real zero latitude.
     */
    public double getStartLat() {
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return 0d;
        }

        for (OrderLoc item : orderAddressVos) {
            if (item.type == 1) {
                return item.latitude;
            }
        }

        return 0d;
    }

    public double getStartLng() {
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return 0d;
        }

        for (OrderLoc item : orderAddressVos) {
            if (item.type == 1) {
                return item.longitude;
            }
        }

        return 0d;
    }

    public double getEndLat() {
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return 0d;
        }

        for (OrderLoc item : orderAddressVos) {
            if (item.type == 3) {
                return item.latitude;
            }
        }

        return 0d;
    }

    /**
     * Returns the longitude of the first type-3 point, pairing with getEndLat while the list is
     * unchanged, or 0 if there is none.
     */
    public double getEndLng() {
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return 0d;
        }

        for (OrderLoc item : orderAddressVos) {
            if (item.type == 3) {
                return item.longitude;
            }
        }

        return 0d;
    }

}
