/*
 * Advert entry from the advert API. displayPosition decides whether it goes to the home banner,
 * the popup dialog or both, and sort orders it within each list.
 */
package com.evterel.common.entity;

import android.support.annotation.NonNull;

public class AdvInfo implements Comparable<AdvInfo> {

    public String advertisementImg; // 广告图
    public String urlAddress; // 广告连接
    public int sort; // 广告显示顺序
    public int displayPosition; // 广告显示位置：1 首页，2 弹窗，3 首页和弹窗
    public String elasticFrame;


    @Override
    public int compareTo(@NonNull AdvInfo o) {
        if (sort > o.sort) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdvInfo advInfo = (AdvInfo) o;

        if (sort != advInfo.sort) return false;
        if (displayPosition != advInfo.displayPosition) return false;
        if (advertisementImg != null ? !advertisementImg.equals(advInfo.advertisementImg) : advInfo.advertisementImg != null)
            return false;
        if (urlAddress != null ? !urlAddress.equals(advInfo.urlAddress) : advInfo.urlAddress != null)
            return false;
        return elasticFrame != null ? elasticFrame.equals(advInfo.elasticFrame) : advInfo.elasticFrame == null;

    }

    @Override
    public int hashCode() {
        int result = advertisementImg != null ? advertisementImg.hashCode() : 0;
        result = 31 * result + (urlAddress != null ? urlAddress.hashCode() : 0);
        result = 31 * result + sort;
        result = 31 * result + displayPosition;
        result = 31 * result + (elasticFrame != null ? elasticFrame.hashCode() : 0);
        return result;
    }
}
