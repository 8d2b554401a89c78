package com.garvoza.pinche.mvp.pinche;

import com.evterel.common.entity.DriverInfo;
import com.evterel.common.entity.DriverLoc;
import com.evterel.component.Config;
import com.evterel.component.entity.PincheOrder;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.garvoza.pinche.PincheService;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Model of the trip screen. Every result is unwrapped, requested on io and delivered on the main
 * thread (the presenter subscribes from its polling timer's thread).
 */
public class FlowModel implements FlowContract.Model {

    private PincheService service() {
        return ApiManager.getInstance().createApi(Config.HOST, PincheService.class);
    }

    private static <T> Observable<T> io(Observable<T> observable) {
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<PincheOrder> getPincheOrder(long orderId) {
        return io(service().getOrderInfo(orderId).map(new HttpResultFunc2<PincheOrder>()));
    }

    /**
     * The presenter passes (driverId, serviceType, companyId) here, whatever the contract calls
     * the parameters.
     */
    @Override
    public Observable<DriverLoc> getDriverLoc(long driverId, String serviceType, long companyId) {
        return io(service().getDriverLoc(driverId, serviceType, companyId)
                .map(new HttpResultFunc2<DriverLoc>()));
    }

    @Override
    public Observable<DriverInfo> queryDriver(long driverId) {
        return io(service().queryDriver(driverId).map(new HttpResultFunc2<DriverInfo>()));
    }
}
