/*
 * Defines the three roles of the order-flow screen and how they split the work. The view renders
 * the order, the cancel dialog, the title and the fragment switch, and exposes its RxManager. The
 * presenter drives the map, the markers, route planning, zooming and timed order queries, and
 * mirrors the activity lifecycle. The model returns Observables for the order, the line detail,
 * the driver location and driver info.
 */
package com.garvoza.dzbus.mvp.dzbus;

import android.support.v4.app.Fragment;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.route.DriveRouteResult;
import com.evterel.common.entity.DriverInfo;
import com.evterel.common.entity.DriverLoc;
import com.evterel.component.entity.BusOrder;
import com.evterel.component.rxmvp.RxManager;
import com.garvoza.dzbus.entity.LineDetailBean;

import rx.Observable;

public interface FlowContract {

    interface View {
        void showOrder(BusOrder busOrder); //展示订单信息

        void showDialog();  //弹框

        void setTitle(BusOrder order); //设置标题

        void switchFragment(Fragment to); //fragment切换

        void onCancelOrderSuc();

        RxManager getRxManager();
    }

    interface Presenter {
        void initMap();

        void getSites();//获得站点

        void locRefresh(); //刷新位置

        void onStart();

        void onResume();

        void onPause();

        void onStop();

        void onDestroy();

        /**
         * Starts the timed order query for this id; cancelQueryInTime is the matching stop call.
         */
        void queryOrderInTime(long orderId); //定时查询订单

        void cancelQueryInTime(); //取消定时查询订单

        void showDriveMarker(double latitude, double longitude, float bearing); //设置司机图标的位置

        void addStartAndEndMarker(); //设置添加头尾部图标

        void zoomMapByOrderStatus();

        void routePlanByOrderStatus();

        void shareTravel();

        /**
         * The argument order here is driverId, lineUuid, busLineId, orderId, unlike
         * Model.getDriverLoc, so arguments must be reordered when passed through.
         */
        void getDriverLoc(long driverId, String lineUuid, long busLineId, long orderId);

        void zoomMap(int padding, LatLng endLatLng); //将地图设置缩放自适应起点终点

        //规划线路
        void showPath(DriveRouteResult driveRouteResult);

        void routePlanByRouteSearch(LatLng latLng, LatLng endLatLng);

        void showDialog();
    }

    interface Model {
        Observable<BusOrder> getBusOrder(long orderId);

        Observable<LineDetailBean> getLineDetail(String lineUuid);

        /**
         * Takes busLineId first and driverId last, the reverse of the presenter method of the same
         * name.
         */
        Observable<DriverLoc> getDriverLoc(long busLineId, String lineUuid, long driverId);

        Observable<DriverInfo> queryDriver(long driverId);
    }
}
