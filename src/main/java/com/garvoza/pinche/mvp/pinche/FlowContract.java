/*
 * Defines the MVP contract for the carpool order screen: the View that FlowActivity implements,
 * the Presenter it drives, and the Model the presenter reads orders, driver location and driver
 * details from as RxJava Observables.
 */
package com.garvoza.pinche.mvp.pinche;

import android.support.v4.app.Fragment;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.route.DriveRouteResult;
import com.evterel.common.entity.DriverInfo;
import com.evterel.common.entity.DriverLoc;
import com.evterel.component.entity.PincheOrder;
import com.evterel.component.rxmvp.RxManager;

import rx.Observable;

public interface FlowContract {

    interface View {
        /**
         * Lets the presenter register its subscriptions with the view's RxManager.
         */
        RxManager getRxManager();

        void showOrder(PincheOrder pincheOrder);

        void switchFragment(Fragment fragment);

        //更新标题
        void setTitle(PincheOrder pincheOrder);

        //弹出提示框
        void showDialog();

        void onCancelOrderSuc();
    }

    /**
     * onResume through onDestroy are called from the matching FlowActivity lifecycle callbacks,
     * and FlowActivity calls initMap once just after creating the presenter.
     */
    interface Presenter {
        void onResume();

        void onPause();

        void onStart();

        void onStop();

        void onDestroy();

        void routePlanByRouteSearch(LatLng startLL, LatLng endLL);

        void routePlanByOrderStatus();

        void showDriveMarker(double latitude, double longitude, float bearing);

        void initMap();

        void addStartAndEndMarker();

        void zoomMapByOrderStatus();

        void zoomMap(int padding, LatLng carLatLng);

        void showPath(DriveRouteResult driveRouteResult);

        void queryOrderInTime(long orderId);

        void showDialog();

        void locRefresh();

        void shareTravel();

        void getDriverLoc(long orderId, String carLevel, long subscriberId, long driverId);

        void cancelQueryInTime();
    }

    /**
     * Each query returns an rx Observable, so nothing runs until the caller subscribes.
     */
    interface Model {
        //查看拼车订单状态
        Observable<PincheOrder> getPincheOrder(long orderId);

        Observable<DriverLoc> getDriverLoc(long orderId, String carLevel, long subscriberId);

        Observable<DriverInfo> queryDriver(long driverId);
    }
}
