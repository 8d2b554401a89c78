package com.evterel.personal.entity;

import com.evterel.personal.interfaces.IType;

import java.util.List;

/**
 * One order of any business in the order list. The list hands it on as JSON to the order screens
 * of each module: those read the order id from the key "id" (their orderId field) and some from
 * "orderId" as well, so both keys are carried; the address list and the driver fields use the
 * same names as the module order entities.
 */
public class MyOrderBean implements IType {

    public long id;
    /**
     * Same value as id, under the key the module order screens read as well. Filled from id when
     * the server omits it (see getIType, called before any row is shown or handed on).
     */
    public long orderId;
    public String orderNo;
    public String serviceType;
    public int status;
    /**
     * "custom" marks a custom bus order within serviceType country.
     */
    public String orderType;
    public long created;
    public long bookTime;
    public long passengerId;
    public long driverId;
    public long companyId;
    public String driverName;
    public String driverNickName;
    public String driverPhone;
    public OrderFee orderFee;
    public List<OrderLoc> orderAddressVos;

    public static class OrderFee {
        public double realPay;
        public double budgetFee;
        public double totalFee;
        public double shouldPay;
        public double couponFee;
    }

    /**
     * Address entry; type 1 is the start, type 3 the end.
     */
    public static class OrderLoc {
        public double latitude;
        public double longitude;
        public int type;
        public String address;
    }

    @Override
    public int getIType() {
        if (orderId == 0) {
            orderId = id;
        }
        return 100001;
    }

    /**
     * Start address; an empty entry when the order has none, so callers can read address directly.
     */
    public OrderLoc getStartSite() {
        return getSite(1);
    }

    public OrderLoc getEndSite() {
        return getSite(3);
    }

    private OrderLoc getSite(int type) {
        if (orderAddressVos != null) {
            for (OrderLoc loc : orderAddressVos) {
                if (loc != null && loc.type == type) {
                    return loc;
                }
            }
        }
        OrderLoc empty = new OrderLoc();
        empty.type = type;
        empty.address = "";
        return empty;
    }
}
