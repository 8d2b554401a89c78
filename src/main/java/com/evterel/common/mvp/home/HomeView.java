/*
 * Callbacks through which HomePresenter delivers results to the home screen. getRxManager supplies
 * the container its subscriptions are added to.
 */
package com.evterel.common.mvp.home;

import com.evterel.common.entity.AdvInfo;
import com.evterel.common.entity.HomeInfo;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.rxmvp.RxManager;

import java.util.List;

/**
 * HomeView
 */

public interface HomeView {
    /**
     * 设置乘客信息
     *
     * @param passengerResult 乘客信息
     */
    void setInfo(PassengerInfoResult passengerResult);

    //    设置城市
    void setRegion(boolean isNotOpen);

    // 显示反馈数量
    void showFeedBack(int feedBackCount);

    //未读消息个数
    void showMsgNum(int msgNum);

    /**
     * Receives banners already filtered to positions 1 and 3 and sorted.
     */
    void setBannerList(List<AdvInfo> advInfoList);

    RxManager getRxManager();

    void stopRefresh();

    void setHomeInfo(List<HomeInfo> homeInfos);

    /**
     * status is the sex configuration value from getSexConfig.
     */
    void setState(int status);
}
