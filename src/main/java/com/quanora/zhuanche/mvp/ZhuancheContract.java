/*
 * Declares the roles of the ride-order MVP screen. Model methods return RxJava Observables for
 * server calls such as order creation, price, status and driver queries, cancellation and payment.
 * Presenter methods all return void, so their results reach the screen only through View
 * callbacks. View also exposes its RxManager to the presenter.
 */
package com.quanora.zhuanche.mvp;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.services.route.DriveRouteResult;
import com.evterel.common.entity.DriverInfo;
import com.evterel.common.entity.DriverLoc;
import com.evterel.common.entity.NearDriver;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.entity.ZhuancheOrder;
import com.evterel.component.entity.QuanoraBaseOrder;
import com.evterel.component.rxmvp.RxManager;
import com.quanora.zhuanche.entity.BudgetBean;
import com.quanora.zhuanche.entity.BusinessResult;
import com.quanora.zhuanche.entity.ZcBusiness;

import java.util.List;

import rx.Observable;

public interface ZhuancheContract {

    /**
     * Results and errors come through the returned Observables, so callers must subscribe to
     * receive them.
     */
    interface Model {
        Observable<String> queryStatus();

        Observable<Object> cancelOrder(long orderId);

        Observable<CompanyInfo> queryCompany(double lat, double lng, String code, String adCode);

        /**
         * Presenter.createOrder has the same fourteen parameters in the same order, so a change to
         * one list must be mirrored in the other.
         */
        Observable<Long> createOrder(long passengerId, double budgetFee, long businessId,
                                     long companyId, long modelId, double distance, long bookTime,
                                     long duration, String passengerPhone, String startAddr,
                                     String endAddr, boolean isBook, int orderType, double couponFee);

        /**
         * The boxed Long and Double parameters can be null, unlike the primitive orderType;
         * Presenter.queryPrice repeats this signature.
         */
        Observable<BudgetBean> queryPrice(Long cityCode, Long vehicleTypeId, Double distance,
                                          Long overTypeId, Long companyId, long orderType);

        Observable<ZhuancheOrder> getTaxiOrder(long orderId);

        Observable<DriverInfo> queryDriver(long orderId);

        /**
         * The parameters differ from Presenter.getDriverLoc, which takes driverId, orderNo,
         * orderMysql and deliverTime, so the presenter must map between the two sets.
         */
        Observable<DriverLoc> getDriverLoc(long orderId, String orderNo, long driver);

        Observable<BusinessResult> queryZcBusiness(long cityCode);

        /**
         * Takes the passenger id as a String, while createOrder takes it as a long.
         */
        Observable<List<QuanoraBaseOrder>> getRunningOrder(String passengerId);

        Observable<Object> payOrder(long orderId, String aliNo, String orderSn);
    }

    /**
     * Callbacks through which a presenter pushes results to the screen, because no Presenter
     * method returns a value.
     */
    interface View {
        void initView();

        void actFinish();

        void getGeoAddress(String address, String cityCode);

        void orderNotExist();

        void showDriverLoc(long driverId, double lat, double lng, float bearing, String name);

        void showOrder(ZhuancheOrder order);

        void showCouponSize(int size);

        void initFragment();

        void initToolbar();

        void finishOrRestore();

        void onCancelOrderSuc();

        void showBudgetFee(BudgetBean budgetBean);

        void addCenterMarker();

        void setLocPos(AMapLocation aMapLocation);

        void showPath(DriveRouteResult result);//显示驾车路线

        /**
         * Overload for a navigation path, with an int distance array alongside it, rather than a
         * DriveRouteResult.
         */
        void showPath(int[] distance, AMapNaviPath path);//显示驾车路线

        void showNearDriver(List<NearDriver> driverLocs);

        void showDriveMarker(double driverLat, double driverLng, float driverBearing);

        void createOrderSuc(ZhuancheOrder order);

        void addStartAndEndZoomLoc(LatLng from, LatLng to);

        void showPrePay(ZhuancheOrder order);

        void showLeft(int hour, int minute);

        void showZcBusType(List<ZcBusiness> data);

        RxManager getRxManager();

        void showStatus(String status);

        void showPayDialog(boolean hasCoupon, Context context);

        void payFail();

        void paySuc();

        void initMap();
    }

    /**
     * User and lifecycle entry points; each one returns void.
     */
    interface Presenter {
        void queryOrder(long orderId);

        void queryNearDriver(double lat, double lng);

        void queryOrderInTime(long orderId);

        void getAddressByLatlng(LatLng latLng);

        void routePlanByRouteSearch(LatLng from, LatLng to);

        /**
         * Overload taking two nullable Double values instead of a pair of LatLng points.
         */
        void routePlanByRouteSearch(Double orGLatVarible, Double orGLonVarible);

        void getDriverLoc(long driverId, String orderNo, long orderMysql, long deliverTime);

        void queryZcBusiness(long cityId);

        void queryPrice(Long cityCode, Long vehicleTypeId, Double distance, Long overTypeId, Long companyId, long orderType);

        void onDestory();

        void queryDriver(ZhuancheOrder order);

        void queryCompany(double lat, double lng, String code, String adCode);

        void queryStatus();

        void createOrder(long passengerId, double budgetFee, long businessId, long companyId, long modelId, double distance, long bookTime, long duration, String passengerPhone, String startAddr, String endAddr, boolean isBook, int orderType, double couponFee);

        /**
         * Takes the whole order, while Model.cancelOrder needs only its orderId.
         */
        void cancelOrder(ZhuancheOrder zhuancheOrder);

        void cancelQueryInTime();

        void getRunningOrder();

        /**
         * Takes hasCoupon, while Model.payOrder takes aliNo and orderSn, so the presenter must
         * supply those values itself.
         */
        void payOrder(long orderId, String orderNo, boolean hasCoupon);

        void queryCoupons();
    }
}
