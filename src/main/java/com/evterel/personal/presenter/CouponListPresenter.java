/*
 * Runs the coupon page request for the coupon screen: CommonService.couponList at Config.HOST,
 * kept or dropped by HttpResultFunc3, then delivered on the main thread to a MySubscriber. Success
 * passes the envelope to showCouponList and an error passes null, so the view handles both
 * outcomes in one callback. The subscription is added to the view's manager.
 */
package com.evterel.personal.presenter;

import android.content.Context;

import com.evterel.common.CommonService;
import com.evterel.common.entity.CouonListBean;
import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc3;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.result.EmResult2;
import com.evterel.personal.contract.CouponContract;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads the passenger's coupons, optionally for one business (serviceType).
 */
public class CouponListPresenter implements CouponContract.Presenter {

    private CouponContract.View view;
    /**
     * Handed to MySubscriber on each request.
     */
    private Context context;

    public CouponListPresenter(Context context, CouponContract.View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void couponList(long passengerId, String serviceType, int page, int size) {
        // The service takes page and size before serviceType, while the contract puts serviceType
        // first, so the reordering here is deliberate.
        view.getRxManager().add(ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .couponList(passengerId, page, size, serviceType)
                .filter(new HttpResultFunc3<List<CouonListBean>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(context, false, false, new HaveErrSubscriberListener<EmResult2<List<CouonListBean>>>() {
                    @Override
                    public void onNext(EmResult2<List<CouonListBean>> result) {
                        view.showCouponList(result);
                    }

                    @Override
                    public void onError(int code) {
                        // null ends the spinner and shows the empty image.
                        view.showCouponList(null);
                    }
                })));
    }
}
