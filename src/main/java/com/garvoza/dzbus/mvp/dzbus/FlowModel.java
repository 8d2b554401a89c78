package com.garvoza.dzbus.mvp.dzbus;

import com.evterel.common.entity.DriverInfo;
import com.evterel.common.entity.DriverLoc;
import com.evterel.component.Config;
import com.evterel.component.entity.BusOrder;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.garvoza.dzbus.BusService;
import com.garvoza.dzbus.entity.LineDetailBean;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Model of the trip screen. Every result is unwrapped, requested on io and delivered on the main
 * thread (the presenter subscribes from its polling timer's thread).
 */
public class FlowModel implements FlowContract.Model {

    private BusService service() {
        return ApiManager.getInstance().createApi(Config.HOST, BusService.class);
    }

    private static <T> Observable<T> io(Observable<T> observable) {
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<BusOrder> getBusOrder(long orderId) {
        return io(service().getBusOrder(orderId).map(new HttpResultFunc2<BusOrder>()));
    }

    @Override
    public Observable<LineDetailBean> getLineDetail(String lineUuid) {
        return io(service().getLineDetail(lineUuid).map(new HttpResultFunc2<LineDetailBean>()));
    }

    /**
     * The presenter passes (driverId, serviceType, companyId) here, whatever the contract calls
     * the parameters.
     */
    @Override
    public Observable<DriverLoc> getDriverLoc(long driverId, String serviceType, long companyId) {
        return io(service().getDriverLoc(driverId, serviceType, companyId).map(new HttpResultFunc2<DriverLoc>()));
    }

    @Override
    public Observable<DriverInfo> queryDriver(long driverId) {
        return io(service().queryDriver(driverId).map(new HttpResultFunc2<DriverInfo>()));
    }
}
