package cn.projcet.hf.securitycenter.entity;

/**
 * A snapshot of the current order handed to the security center.
 */
public class SecOrderInfo {
    public long orderId;
    public long driverId;
    public String driverName;
    public double star;
    public String brand;
    public String model;
    public String vehicleColor;
    public String vehicleNo;
    /** Driver photo path. */
    public String portraitPath;
    /** Car photo path. */
    public String photo;
    public String driverPhone;
    /** Booking time; 0 for an immediate order. Callers pass seconds or milliseconds. */
    public long appointTime;
    public String appointAddress;
    public String endAddress;
    public String orderNo;
    public String serviceType;
    public int status;

    public SecOrderInfo() {
    }
}
