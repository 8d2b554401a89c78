/*
 * Reads the IMEI and IMSI from the telephony service, turning a missing service, a null answer or
 * any exception into an empty string.
 */
package com.evterel.component.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Device identifiers sent with the login. They need READ_PHONE_STATE; newer systems refuse them
 * to ordinary apps, which gives "".
 */
public class MobileInfoUtil {

    /**
     * The lint checks are silenced because permission and identifier failures are caught below.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // A refused permission, which the system reports by throwing, ends here.
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMSI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }
}
