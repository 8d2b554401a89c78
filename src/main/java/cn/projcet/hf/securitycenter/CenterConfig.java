package cn.projcet.hf.securitycenter;

import cn.projcet.hf.securitycenter.entity.SecOrderInfo;

/**
 * Module-wide state of the security center. MainDialog's constructor fills it, and the share
 * dialog and the police screen read it, since they are opened without arguments.
 */
public class CenterConfig {

    /** Whether backend calls are encrypted; copied from the app's Config at start-up. */
    public static boolean IS_ENCRYPT = false;

    public static long PASSENGER_ID;
    public static String APP_KEY;
    public static String AES_KEY;
    public static String TOKEN;
    /** 0 when there is no order (e.g. while waiting for a driver). */
    public static int ORDER_ID;
    /** The order snapshot, or null when there is no order. */
    public static SecOrderInfo ORDER_INFO;
    public static String PASSENGER_PHONE;
    public static String ADDRESS;
    public static double LAT;
    public static double LNG;
    public static String QQ_APP_ID;
    public static String WX_APP_ID;
    public static String PASSENGER_NAME;
    public static String HOST;
    public static String H5_HOST;
}
