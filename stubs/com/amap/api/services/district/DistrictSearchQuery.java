// Stand-in for the AMap SDK (com.amap.api.services.district.DistrictSearchQuery): the district search keyword.
package com.amap.api.services.district;

public class DistrictSearchQuery {

    private String keywords;

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }

    /** Boundaries are not kept by the stand-in. */
    public void setShowBoundary(boolean showBoundary) {
    }
}
