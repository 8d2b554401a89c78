/*
 * Holds one bus order as a Serializable record whose public fields are filled from JSON, with
 * annotations renaming keys where field names differ. Getters derive start and end details from
 * the first route point of type 1 or type 3, returning an empty string or 0 when the list is null,
 * empty or lacks that type.
 */
package com.evterel.component.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BusOrder implements Serializable {

    /**
     * Codes are not in trip order: PAY is 1 while NEW is 5, and REFOUND (35) and UNKNOWN (45) lie
     * past CANCEL, so numeric ranges over status do not follow trip progress.
     */
    public final static int CITY_COUNTRY_STATUS_NEW = 5;//乘客改签，等待新接单
    public final static int CITY_COUNTRY_STATUS_PAY = 1;//已支付，未上车
    public final static int CITY_COUNTRY_STATUS_COMING = 6;//司机到达出发站点
    public final static int CITY_COUNTRY_STATUS_ARRIVED = 8;//已上车
    public final static int CITY_COUNTRY_STATUS_RUNNING = 10;//行程开始
    public final static int CITY_COUNTRY_STATUS_FINISH = 15;//行程结束
    public final static int CITY_COUNTRY_ORDER_REFOUND = 35;
    public final static int CITY_COUNTRY_STATUS_INVALID = 20;//忽略
    public final static int CITY_COUNTRY_STATUS_REVIEW = 25;//已评价
    public final static int CITY_COUNTRY_STATUS_CANCEL = 30;//已取消
    public final static int CITY_COUNTRY_ORDER_UNKNOWN = 45;

    public String startAddress;
    public String endAddress;
    /**
     * The JSON key id fills orderId and the key orderId fills orderId2, so the two hold separate
     * values and either stays 0 when its key is absent.
     */
    @SerializedName("id")
    public long orderId;
    @SerializedName("orderId")
    public long orderId2;

    public String driverNickName;

    public long passengerId;
    public String passengerName;
    public String passengerPhone;

    public String serviceType;  //产品类型名称
    public int isCancelButton;  //取消按钮的类型  0-取消  1-退票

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
    public long companyId;
    public long finishTime;

    public long bookTime;
    public long arriveTime;

    public long created;

    public double money;
    public int payMinute;
    public String channelAlias;
    public double refundMoney;
    public String brand;

    public int waitMinute;
    public long scheduleId;
    public String orderNo;
    public String lineName;
    public long lineId;

    public long startStationId;
    public long endStationId;
    public String startStationName;
    public String endStationName;
    public String orderRemark;
    public long driverId;
    public String rideCode;
    /**
     * Route points read by every getter below; a null or empty list is treated as having no
     * points.
     */
    public List<OrderLoc> orderAddressVos;
    public int ticketNumber;

    public class OrderLoc implements Serializable {
        public double latitude;
        public double longitude;
        public String address;
        public int type; //1起点，2途径点，3终点
    }

    /**
     * Returns the address of the first type-1 point in list order; for points typed 2, 1, 1 with
     * addresses A, B, C it returns B, and that address may itself be null.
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

    /**
     * Same scan as getStartAddr but for the first type-3 point; gives an empty string when none
     * exists.
     */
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
     * Returns 0 when no start point exists, which cannot be told apart from a real latitude of 0.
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

    /**
     * Reads the same first type-1 point as getStartLat, so the pair comes from one point while the
     * list is unchanged.
     */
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

    /**
     * Takes the latitude of the first type-3 point, defaulting to 0 like the start getters.
     */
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
