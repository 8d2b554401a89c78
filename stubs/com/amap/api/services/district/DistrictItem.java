// Stand-in for the AMap SDK (com.amap.api.services.district.DistrictItem): one district with its codes, centre and sub-districts.
package com.amap.api.services.district;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class DistrictItem {

    /**
     * No name or level is kept, unlike the SDK's DistrictItem with getName and getLevel.
     */
    private final String citycode;
    private final String adcode;
    private final LatLonPoint center;
    final List<DistrictItem> subDistrict = new ArrayList<>();

    DistrictItem(String citycode, String adcode, LatLonPoint center) {
        this.citycode = citycode;
        this.adcode = adcode;
        this.center = center;
    }

    public String getCitycode() {
        return citycode;
    }

    public String getAdcode() {
        return adcode;
    }

    public LatLonPoint getCenter() {
        return center;
    }

    public List<DistrictItem> getSubDistrict() {
        return subDistrict;
    }
}
