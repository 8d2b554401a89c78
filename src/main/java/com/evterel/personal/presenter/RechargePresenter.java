/*
 * Feeds the recharge screen from two independent requests, each added to the view's manager. The
 * preset amounts come straight from PersenalService.rechargeConfigure. The balance comes through
 * MyWalletModel, which already applies the result filter and thread switches. Both use
 * NoErrSubscriberListener with only onNext, so a failure reaches no view callback. Each also skips
 * its callback when the payload is missing, and neither request reads what the other loaded.
 */
package com.evterel.personal.presenter;

import android.content.Context;

import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.personal.PersenalService;
import com.evterel.personal.contract.RechargeContract;
import com.evterel.personal.entity.MyMoneyBeanResult;
import com.evterel.personal.entity.RechargeConfig;
import com.evterel.personal.model.MyWalletModel;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Recharge presets and the current balance for the recharge screen.
 */
public class RechargePresenter implements RechargeContract.Presenter {

    private RechargeContract.View view;
    private Context context;
    private MyWalletModel walletModel;

    public RechargePresenter(Context context, RechargeContract.View view) {
        this.context = context;
        this.view = view;
        // One model serves the presenter's whole life, but each getPassengerMoney call still
        // builds a new request.
        walletModel = new MyWalletModel(context);
    }

    @Override
    public void rechargeConfigure() {
        // Built here rather than through a model; the filter drops envelopes that HttpResultFunc
        // rejects.
        view.getRxManager().add(ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                .rechargeConfigure()
                .filter(new HttpResultFunc<RechargeConfig>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(context, false, false, new NoErrSubscriberListener<RechargeConfig>() {
                    @Override
                    public void onNext(RechargeConfig config) {
                        // Without presets the screen keeps its boxes and only the typed amount counts.
                        if (config.object != null) {
                            view.showPaySet(config);
                        }
                    }
                })));
    }

    @Override
    public void getPassengerMoney(long passengerId) {
        // No subscribeOn or observeOn here, because MyWalletModel's observable already does its
        // work on io and delivers on the main thread.
        view.getRxManager().add(walletModel.getPassengerMoney(passengerId)
                .subscribe(new MySubscriber<>(context, false, false, new NoErrSubscriberListener<MyMoneyBeanResult>() {
                    @Override
                    public void onNext(MyMoneyBeanResult result) {
                        // A kept envelope can still lack data; the view is then not called and
                        // keeps whatever balance it last showed.
                        if (result.data != null) {
                            view.showPassengerMoney(result.data);
                        }
                    }
                })));
    }
}
