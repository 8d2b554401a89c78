package com.garvoza.bus.adapter;

import com.garvoza.bus.entity.BusStation;

/**
 * Callback for the start and end buttons in a station's map info window.
 */
public interface OnInfowindowBtmClickListener {
    /**
     * 返回此站点的信息
     * @param busStation 此站点
     * @param clickType 点击事件类型 0为开始 1为结束
     */
    void onClick(BusStation busStation,int clickType);
}
