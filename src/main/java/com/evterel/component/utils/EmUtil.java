package com.evterel.component.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvinia.trip.android.client.Manifest;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.push.MqttManager;
import com.google.gson.Gson;

import java.security.SecureRandom;

/**
 * The session and app state, read from the preferences the login, the splash and the location
 * service write.
 */
public class EmUtil {

    /**
     * Preference holding the last location fix as Gson JSON of {@link EmLoc}.
     */
    public static final String SP_LAST_LOC = "last_loc";

    private static final String RANDOM_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The last stored location; never null. Without a stored fix it is an EmLoc with the defaults,
     * whose poiName is "未知".
     */
    public static EmLoc getLastLoc() {
        String json = XApp.getMyPreferences().getString(SP_LAST_LOC, "");
        EmLoc loc = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                loc = new Gson().fromJson(json, EmLoc.class);
            } catch (Exception e) {
                loc = null;
            }
        }
        return loc == null ? new EmLoc() : loc;
    }

    /**
     * The logged-in passenger's id (the login stores it as "driverId"), 0 when logged out.
     */
    public static long getPasId() {
        return XApp.getMyPreferences().getLong("driverId", 0);
    }

    public static boolean getIsLogin() {
        return XApp.getMyPreferences().getBoolean("isLogin", false);
    }

    /**
     * The id of the current service area's company, 0 when there is none.
     */
    public static long getCompanyId() {
        CompanyInfo companyInfo = getCompanyInfo();
        return companyInfo == null ? 0 : companyInfo.id;
    }

    /**
     * The company saved by the splash or the region choice, or null before one is saved.
     */
    public static CompanyInfo getCompanyInfo() {
        String json = XApp.getMyPreferences().getString("SP_COMPANY_INFO", "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, CompanyInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The fallback for an area without business: no company (id 0), placed at the last location.
     */
    public static CompanyInfo getDefaultCompany() {
        EmLoc loc = getLastLoc();
        CompanyInfo companyInfo = new CompanyInfo();
        companyInfo.id = 0;
        companyInfo.companyName = "";
        companyInfo.telephone = "";
        companyInfo.lat = loc.latitude;
        companyInfo.lon = loc.longitude;
        companyInfo.city = loc.city;
        companyInfo.area = loc.district;
        companyInfo.cityCode = loc.cityCode;
        companyInfo.adCode = loc.adCode;
        return companyInfo;
    }

    /**
     * A random string of exactly len letters and digits (URL-safe).
     */
    public static String getRandomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    public static String getAppKey() {
        return Config.APP_KEY;
    }

    /**
     * The permission senders of the app's internal broadcasts must hold.
     */
    public static String getBroadCastPermission() {
        return Manifest.permission.permission;
    }

    /**
     * Local logout: clears the session, closes the push connection and restarts the app from its
     * launcher screen as a logged-out user.
     */
    public static void employLogout(Context context) {
        SharedPreferences.Editor editor = XApp.getEditor();
        editor.remove("isLogin")
                .remove("sp_token")
                .remove("driverId")
                .remove("passenger_name")
                .remove("passenger_phone")
                .remove("aes_password")
                .remove("userInfo")
                .apply();
        MqttManager.release();

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } else if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
