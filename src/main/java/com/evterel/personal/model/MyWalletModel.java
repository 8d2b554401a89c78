/*
 * Builds the passenger balance request: finance(id) on PersenalService at Config.HOST, filtered by
 * HttpResultFunc, subscribed on io and observed on the main thread. Nothing is sent until the
 * caller subscribes; RechargePresenter does so and adds the subscription to the view's manager.
 */
package com.evterel.personal.model;

import android.content.Context;

import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.personal.PersenalService;
import com.evterel.personal.entity.MyMoneyBeanResult;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyWalletModel {

    private Context context;

    public MyWalletModel(Context context) {
        this.context = context;
    }

    public Observable<MyMoneyBeanResult> getPassengerMoney(long id) {
        return ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                .finance(id)
                .filter(new HttpResultFunc<MyMoneyBeanResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
