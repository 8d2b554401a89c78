/*
 * Serves as the single AMap location listener. Each successful fix becomes an EmLoc whose null
 * text fields are replaced by "" and whose empty POI name becomes "未知". It is saved as JSON under
 * EmUtil.SP_LAST_LOC and then handed to every registered LocObserver in the order they were added.
 * The singleton owns the observer list, so an observer stays registered until deleteObserver
 * removes it.
 */
package com.evterel.component.loc;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.utils.EmUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位分发: receives the fixes of the location service started by {@link XApp#startLocService()},
 * stores each as the last location ({@link EmUtil#getLastLoc()}) and hands it to every registered
 * {@link LocObserver}.
 */
public class LocReceiver implements AMapLocationListener {

    private static LocReceiver instance;

    private final List<LocObserver> observers = new ArrayList<>();

    private LocReceiver() {
    }

    public static LocReceiver getInstance() {
        if (null == instance) {
            instance = new LocReceiver();
        }
        return instance;
    }

    public void addObserver(LocObserver observer) {
        // Null and repeated registrations are ignored, so each observer gets one call per fix.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void deleteObserver(LocObserver observer) {
        // Removing an observer that was never added changes nothing.
        observers.remove(observer);
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // 定位失败的结果不分发
        if (location == null || location.getErrorCode() != 0) {
            return;
        }
        EmLoc loc = new EmLoc();
        loc.latitude = location.getLatitude();
        loc.longitude = location.getLongitude();
        loc.city = nonNull(location.getCity());
        loc.district = nonNull(location.getDistrict());
        loc.address = nonNull(location.getAddress());
        // A null or empty POI name falls back to "未知", the same default EmLoc uses.
        loc.poiName = location.getPoiName() == null || location.getPoiName().isEmpty()
                ? "未知" : location.getPoiName();
        loc.adCode = nonNull(location.getAdCode());
        loc.cityCode = nonNull(location.getCityCode());
        loc.accuracy = location.getAccuracy();
        loc.locationType = location.getLocationType();
        receiveLoc(loc);
    }

    /**
     * 保存并分发一个位置
     */
    private void receiveLoc(EmLoc loc) {
        // Saved before any observer runs, so an observer that reads the last location gets this
        // same fix.
        XApp.getEditor().putString(EmUtil.SP_LAST_LOC, new Gson().toJson(loc)).apply();
        // Observers may remove themselves while being told.
        for (LocObserver observer : new ArrayList<>(observers)) {
            observer.receiveLoc(loc);
        }
    }

    private static String nonNull(String s) {
        // Keeps the EmLoc text fields non-null for observers and for the stored JSON.
        return s == null ? "" : s;
    }
}
