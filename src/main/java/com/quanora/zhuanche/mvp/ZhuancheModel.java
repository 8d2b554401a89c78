/*
 * Turns each contract call into a request on ZhuancheService or CommonService at Config.HOST,
 * unwraps the reply with HttpResultFunc2 and passes the stream through io. The model keeps no
 * results and no API instance, so repeated calls send fresh requests. Subscribing and
 * unsubscribing are left to the caller. Only createOrder adds values of its own to what the caller
 * passed.
 */
package com.quanora.zhuanche.mvp;

import android.content.Context;

import com.evterel.common.CommonService;
import com.evterel.common.entity.DriverInfo;
import com.evterel.common.entity.DriverLoc;
import com.evterel.component.Config;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.entity.QuanoraBaseOrder;
import com.evterel.component.entity.ZhuancheOrder;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.quanora.zhuanche.ZhuancheService;
import com.quanora.zhuanche.entity.BudgetBean;
import com.quanora.zhuanche.entity.BusinessResult;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Model of the special-car screen. Parameters follow the order the presenter passes them (the
 * contract's parameter names do not describe them); every result is unwrapped, requested on io and
 * delivered on the main thread.
 */
public class ZhuancheModel implements ZhuancheContract.Model {

    private Context context;

    public ZhuancheModel(Context context) {
        this.context = context;
    }

    /**
     * Asks ApiManager for the API on every call instead of keeping it in a field.
     */
    private ZhuancheService service() {
        return ApiManager.getInstance().createApi(Config.HOST, ZhuancheService.class);
    }

    /**
     * subscribeOn runs the request on the io pool, and observeOn moves both results and errors to
     * the main thread, so subscribers may update views.
     */
    private static <T> Observable<T> io(Observable<T> observable) {
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<String> queryStatus() {
        return io(service().queryStatus().map(new HttpResultFunc2<String>()));
    }

    @Override
    public Observable<Object> cancelOrder(long orderId) {
        return io(service().cancelOrder(orderId).map(new HttpResultFunc2<Object>()));
    }

    @Override
    public Observable<CompanyInfo> queryCompany(double lat, double lng, String cityCode, String adCode) {
        // Passes adCode before cityCode, the reverse of this method's own parameter order.
        return io(ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getCompany(lat, lng, adCode, cityCode)
                .map(new HttpResultFunc2<CompanyInfo>()));
    }

    @Override
    public Observable<Long> createOrder(long bookTime, double budgetFee, long businessId,
                                        long companyId, long couponId, double couponFee, long modelId,
                                        long passengerId, String passengerName, String orderAddress,
                                        String passengerPhone, boolean prepayment, int time, double distance) {
        // Inserts the fixed strings "passenger" and "special" among the caller's values; every
        // other argument is passed through in the caller's order.
        return io(service().createOrder(bookTime, budgetFee, businessId, "passenger", companyId,
                couponId, couponFee, modelId, passengerId, passengerName, orderAddress, "special",
                passengerPhone, prepayment, time, distance)
                .map(new HttpResultFunc2<Long>()));
    }

    @Override
    public Observable<BudgetBean> queryPrice(Long businessId, Long companyId, Double distance,
                                             Long modelId, Long time, long couponId) {
        // The boxed parameters are forwarded as given, so a null reaches the service call
        // unchanged.
        return io(service().queryPrice(businessId, companyId, distance, modelId, time, couponId)
                .map(new HttpResultFunc2<BudgetBean>()));
    }

    @Override
    public Observable<ZhuancheOrder> getTaxiOrder(long orderId) {
        return io(service().getTaxiOrder(orderId).map(new HttpResultFunc2<ZhuancheOrder>()));
    }

    @Override
    public Observable<DriverInfo> queryDriver(long driverId) {
        return io(service().queryDriver(driverId).map(new HttpResultFunc2<DriverInfo>()));
    }

    @Override
    public Observable<DriverLoc> getDriverLoc(long driverId, String serviceType, long companyId) {
        return io(service().getDriverLoc(driverId, serviceType, companyId)
                .map(new HttpResultFunc2<DriverLoc>()));
    }

    @Override
    public Observable<BusinessResult> queryZcBusiness(long companyId) {
        return io(service().queryZcBusiness(companyId).map(new HttpResultFunc2<BusinessResult>()));
    }

    @Override
    public Observable<List<QuanoraBaseOrder>> getRunningOrder(String serviceType) {
        // Running orders come from CommonService rather than ZhuancheService, requested for the
        // given serviceType.
        return io(ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getRunningOrders(serviceType)
                .map(new HttpResultFunc2<List<QuanoraBaseOrder>>()));
    }

    @Override
    public Observable<Object> payOrder(long orderId, String channel, String payType) {
        return io(service().payOrder(orderId, channel, payType).map(new HttpResultFunc2<Object>()));
    }
}
