/*
 * Holds one order as a Gson-mapped, Serializable record: public fields receive JSON values, and
 * SerializedName renames several keys. Status is a plain int compared against the constants below.
 * Every location getter follows one rule. It scans orderAddressVos in list order and takes the
 * first entry of type 1 for the start or of type 3 for the end. It falls back to an empty string
 * or 0.0 when the list is null or empty, or when nothing matches.
 */
package com.evterel.component.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PincheOrder implements Serializable {

    /**
     * Codes rise in steps of 5 from 5 to 45, then 55, while PINCHE_STATUS_PAY is 1, below the
     * whole series, so a test such as status >= PINCHE_STATUS_NEW excludes it.
     */
    public static final int PINCHE_STATUS_NEW = 5;
    public static final int PINCHE_STATUS_ASSIGN = 10;
    public static final int PINCHE_STATUS_START = 15;
    public static final int PINCHE_STATUS_ARRIVED = 20;
    public static final int PINCHE_STATUS_RUNNING = 25;
    public static final int PINCHE_STATUS_FINISH = 30;
    public static final int PINCHE_STATUS_SKIP = 35;
    public static final int PINCHE_STATUS_REVIEW = 40;
    public static final int PINCHE_STATUS_CANCEL = 45;
    public static final int CARPOOL_ORDER_REFOUND = 55;
    public static final int PINCHE_STATUS_PAY = 1;

    public String companyPhone; //公司电话
    public long driverId;       //    司机编号
    public String orderNo;      //    订单编号
    /**
     * Gson fills this from the JSON key id, while orderId2 takes the key orderId, so the two
     * fields come from different keys.
     */
    @SerializedName(value = "id")
    public long orderId;        //    订单编号
    public double money;        //合计金额
    /**
     * Filled from the JSON key star.
     */
    @SerializedName(value = "star")
    public double driverStar;   //    司机信用等级
    public String driverNickName; //    司机昵称
    public String vehicleNo;    //    车牌号
    public String brand;        //品牌
    public String model;        //型号
    public String vehicleColor; //颜色
    public String startAddress; //    乘客起点
    public String startStationName; //    上车点站点名称
    public long startStationId; // 上车点站点Id
    public String endStationName; //    下车点站点名称
    public long endStationId;   //   下车点站点Id
    public String endAddress;   //    乘客终点
    public String driverPhone;  //    司机电话
    /**
     * Filled from the JSON key photo; driverPhoto below comes from portraitPath.
     */
    @SerializedName(value = "photo")
    public String carPhoto;     //    车辆照片
    @SerializedName(value = "portraitPath")
    public String driverPhoto;  //    司机照片
    public long passengerId;    //    乘客编号
    public String passengerPhone; //    乘客电话
    public String passengerName; //    乘客姓名
    public String timeSlot;     //    班次，枚举，早班，晚班
    public int payMinute;       //    车辆到达上车点后多少分钟后发车 如：5 表示车辆到达上车点后5分钟后车发车
    public long bookTime;       //    预约时间戳
    public long lineId;         //    线路Id
    public String lineName;     //    线路名称
    public String orderRemark;  //    乘客订单备注
    public int ticketNumber;    //    票数
    public int status;          // 订单状态
    public double refundMoney;  // 退款金额
    public int waitMinute;      //    到站等待分钟数
    public int isCancelButton;  //    1有0无  0不能取消限制
    public long created;
    public long finishTime;
    public long arriveTime;     //  乘客上车确认时间戳 订单到上车点的送达时间
    public long companyId;      //公司iD
    public String serviceType;
    /**
     * Read by every getter below; only entries of type 1 or 3 are used, and entries of any other
     * type are skipped.
     */
    public List<OrderLoc> orderAddressVos;

    /**
     * Separate from orderId: this one is filled from the JSON key orderId.
     */
    @SerializedName(value = "orderId")
    public long orderId2;

    /**
     * Non-static inner class, so each instance belongs to an enclosing PincheOrder.
     */
    public class OrderLoc implements Serializable {
        public double latitude;
        public double longitude;
        public int type;
        public String address;
    }

    /**
     * 得到起点
     */
    public String getStartAddr() {
        // A null or empty list returns an empty string at once, the same value as when no type-1
        // entry exists.
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return "";
        }

        // Only the first type-1 entry counts: for entries [type 3 "B", type 1 "A", type 1 "C"] the
        // result is "A"; its address is returned as is, even if null.
        for (OrderLoc addr : orderAddressVos) {
            if (addr.type == 1) {
                return addr.address;
            }
        }

        return "";
    }

    /**
     * 得到下车点地址
     */
    public String getEndAddr() {
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return "";
        }

        for (OrderLoc addr : orderAddressVos) {
            if (addr.type == 3) {
                return addr.address;
            }
        }

        return "";
    }


    /**
     * 得到起点纬度
     */
    public double getStartLat() {
        // Returns 0.0 here and after a search with no match, so callers cannot tell a missing
        // start from a real latitude of 0.
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return 0.0;
        }

        for (OrderLoc addr : orderAddressVos) {
            if (addr.type == 1) {
                return addr.latitude;
            }
        }

        return 0.0;
    }

    /**
     * 得到起点经度
     */
    public double getStartLng() {
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return 0.0;
        }

        // Same first type-1 entry as getStartLat, so both coordinates come from one entry.
        for (OrderLoc addr : orderAddressVos) {
            if (addr.type == 1) {
                return addr.longitude;
            }
        }

        return 0.0;
    }


    /**
     * 得到终点纬度
     */
    public double getEndLat() {
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return 0.0;
        }

        // First type-3 entry; 0.0 when there is none.
        for (OrderLoc addr : orderAddressVos) {
            if (addr.type == 3) {
                return addr.latitude;
            }
        }

        return 0.0;
    }

    /**
     * 得到终点经度
     */
    public double getEndLng() {
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return 0.0;
        }

        // Same first type-3 entry as getEndLat.
        for (OrderLoc addr : orderAddressVos) {
            if (addr.type == 3) {
                return addr.longitude;
            }
        }

        return 0.0;
    }
}
