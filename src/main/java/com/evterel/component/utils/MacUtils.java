/*
 * Looks up the Wi-Fi MAC address first from the wlan0 network interface, then from the Wi-Fi
 * manager, and gives a fixed placeholder when both fail.
 */
package com.evterel.component.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Collections;

public class MacUtils {

    private static final String UNKNOWN_MAC = "02:00:00:00:00:00";

    /**
     * The Wi-Fi MAC address as "aa:bb:cc:dd:ee:ff"; "02:00:00:00:00:00" when the system hides it.
     */
    public static String getMobileMAC(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] bytes = ni.getHardwareAddress();
                if (bytes == null || bytes.length == 0) {
                    // An interface without a hardware address stops the scan, and the method goes
                    // on to the Wi-Fi manager.
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Masking brings the byte into 0–255, so each one prints as two hex digits,
                    // e.g. -1 as ff.
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // fall through to the Wi-Fi manager
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null && info.getMacAddress() != null) {
                    // On systems that hide the address, this value can itself be the placeholder.
                    return info.getMacAddress();
                }
            }
        } catch (Exception e) {
            // no permission or no Wi-Fi
        }
        // Reached when neither source produced an address.
        return UNKNOWN_MAC;
    }
}
