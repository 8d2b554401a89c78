package com.evterel.personal.model;

import android.content.Context;

import com.evterel.common.CommonService;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.personal.contract.IdentityConfirmYesOrNotContract;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IdentityConfirmYesOrNotModelImpl implements IdentityConfirmYesOrNotContract.IdentityConfirmModel {

    private Context context;

    public IdentityConfirmYesOrNotModelImpl(Context context) {
        this.context = context;
    }

    @Override
    public Observable<PassengerInfoResult> getPassengerInfo(long id) {
        return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getPassengerInfo(id)
                .map(new HttpResultFunc2<PassengerInfoResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
