// Stand-in for the AMap SDK (com.amap.api.services.geocoder.RegeocodeAddress): address fields and nearby POIs
// of a reverse geocode; every text is non-null ("" when unknown).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {

    String formatAddress = "";
    String province = "";
    String city = "";
    String cityCode = "";
    String district = "";
    String township = "";
    final List<PoiItem> pois = new ArrayList<>();

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getTownship() {
        return township;
    }

    public List<PoiItem> getPois() {
        return pois;
    }
}
