/*
 * Holds one order as a Gson-mapped, Serializable record with nested driver, vehicle, location and
 * fee objects. Null-guarded getters turn the nested objects into display values. They substitute
 * an empty string, or a 5.0 star rating, when driverVo or vehicleVo is absent. The location
 * getters scan orderAddressVos in list order and take the first type-1 entry as the start and the
 * first type-3 entry as the end. They give an empty string or 0.0 when the list is null or empty,
 * or when nothing matches.
 */
package com.evterel.component.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ZhuancheOrder implements Serializable {

    /**
     * Comparisons use these numbers, not the order of declaration: STATUS_ASSIGN (5) sorts before
     * STATUS_TAKE (10) though it is declared after it.
     */
    public static final int STATUS_NEW = 1;                     //新订单
    public static final int STATUS_TAKE = 10;                   //接单
    public static final int STATUS_ASSIGN = 5;                  //已分配
    public static final int STATUS_GO_TO_BOOK_PLACE = 15;       // 前往预约地点
    public static final int STATUS_ARRIVAL_BOOK_PLACE = 20;     // 到达预约地点
    public static final int STATUS_GO_TO_DESTINATION = 25;     // 前往目的地
    public static final int STATUS_ARRIVAL_DESTINATION_ORDER = 30;     // 到达目的地
    public static final int STATUS_FINISH_ORDER = 35;     // 订单完成
    public static final int STATUS_RATED_ORDER = 40;     // 订单评价
    public static final int STATUS_CANCEL = 45;     // 订单取消

    /**
     * Filled from the JSON key id.
     */
    @SerializedName(value = "id")
    public long orderId;          // id
    public String orderNo;          // 订单编号
    public long companyId;         //businessId=companyId
    public long passengerId;        // 乘客
    public long driverId;         //    车辆分配给司机就能拿到driverId
    public String driverNickName;   // 司机昵称
    public String driverPhone;      //司机手机号
    public String companyPhone;
    public int status;
    public String serviceType;
    public long bookTime; //预约上车时间 0：正常单
    /**
     * May be null; getCarType and getCarNumber check it before reading.
     */
    public Vehicle vehicleVo;

    public boolean paid;//是否已支付,是否显示重新支付
    public boolean prepayment;//是否提前支付 是否显示重新支付

    public List<OrderLoc> orderAddressVos;
    /**
     * May be null; getDriverPhoto and getDriverStar check it before reading.
     */
    public Driver driverVo;

    public OrderFee orderFee;


    public class Driver {
        public double star; // 司机信用等级
        /**
         * Filled from the JSON key portraitPath.
         */
        @SerializedName(value = "portraitPath")
        public String photo;
    }

    public class Vehicle {
        public String vehicleNo;    //    车牌号
        public String brand;        //品牌
        public String model;        //型号
        public String vehicleColor; //颜色
        public String photo;        //车辆照片
    }

    public class OrderLoc implements Serializable {
        public double latitude;
        public double longitude;
        public int type;
        public String address;
    }

    /**
     * No getter here reads orderFee, so every caller has to check it for null itself.
     */
    public class OrderFee {
        public double budgetFee;//预估金额
        public double totalFee;//订单金额
        public double shouldPay;//应付,就是待付金额
        public double couponFee;//优惠金额
    }

    public String getDriverPhoto() {
        // Returns driverVo.photo as is, which can be null even when driverVo exists; the empty
        // string comes only when driverVo is missing.
        if (driverVo != null) {
            return driverVo.photo;
        }
        return "";
    }

    public double getDriverStar() {
        if (driverVo != null) {
            return driverVo.star;
        }
        // A missing driverVo gives a 5.0 rating, not 0.
        return 5.0;
    }

    public String getCarType() {
        if (vehicleVo != null) {
            // Joins color, then model, with no separator: color "White" and model "Sedan" give
            // "WhiteSedan", and a null part appears as the text "null".
            return vehicleVo.vehicleColor + vehicleVo.model;
        }
        return "";
    }

    public String getCarNumber() {
        if (vehicleVo != null) {
            return vehicleVo.vehicleNo;
        }
        return "";
    }

    /**
     * 得到起点
     */
    public String getStartAddr() {
        // A null or empty list returns an empty string, the same as when no type-1 entry exists.
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return "";
        }

        // The first type-1 entry wins; later type-1 entries are ignored.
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
        // Returns 0.0 here and after a search with no match, so a missing start looks like
        // latitude 0.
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

        // Same first type-1 entry as getStartLat.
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

        for (OrderLoc addr : orderAddressVos) {
            if (addr.type == 3) {
                return addr.longitude;
            }
        }

        return 0.0;
    }


    /**
     * 得到起点
     */
    public String getStartAddress() {
        // Same search and result as getStartAddr, so any change to the start rule must be made in
        // both methods.
        if (orderAddressVos == null || orderAddressVos.size() == 0) {
            return "";
        }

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
    public String getEndAddress() {
        // Same search and result as getEndAddr: the first type-3 address, or an empty string.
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
}
