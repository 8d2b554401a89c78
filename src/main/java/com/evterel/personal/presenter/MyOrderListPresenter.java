/*
 * Loads a page of orders for the order list view. getOrderList gets the request from the
 * overridable orders hook, filters it with HttpResultFunc, runs it on io and delivers on the main
 * thread. Success sends the whole MyOrderResult, total included, to showOrderList, and failure
 * sends MySubscriber's error code to showErr. Subclasses change only the hook, as
 * MyCancelOrderListPresenter does for cancelled orders.
 */
package com.evterel.personal.presenter;

import android.content.Context;

import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.personal.PersenalService;
import com.evterel.personal.contract.MyOrderListContract;
import com.evterel.personal.entity.MyOrderResult;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads one page of the passenger's orders.
 */
public class MyOrderListPresenter implements MyOrderListContract.Presenter {

    private MyOrderListContract.View view;
    private Context context;

    public MyOrderListPresenter(Context context, MyOrderListContract.View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void getOrderList(int page, int size) {
        // The service is created here and handed to the hook, so overrides only choose which call
        // to make.
        PersenalService api = ApiManager.getInstance().createApi(Config.HOST, PersenalService.class);
        // The hook's observable is built before the filter and scheduling are added, so every
        // subclass gets the same handling.
        view.getRxManager().add(orders(api, page, size)
                .filter(new HttpResultFunc<MyOrderResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(context, false, false, new HaveErrSubscriberListener<MyOrderResult>() {
                    @Override
                    public void onNext(MyOrderResult result) {
                        view.showOrderList(result);
                    }

                    @Override
                    public void onError(int code) {
                        // The code is passed on unchanged; the view decides what to show for it.
                        view.showErr(code);
                    }
                })));
    }

    /** The page of orders this list shows. */
    protected Observable<MyOrderResult> orders(PersenalService api, int page, int size) {
        return api.getOrders(page, size);
    }
}
