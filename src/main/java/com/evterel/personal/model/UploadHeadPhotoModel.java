package com.evterel.personal.model;

import android.content.Context;

import com.evterel.common.CommonService;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.personal.PersenalService;
import com.evterel.personal.entity.QiNiuYunTokenResult;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UploadHeadPhotoModel {

    private Context context;

    public UploadHeadPhotoModel(Context context) {
        this.context = context;
    }

    public Observable<PassengerInfoResult> getPassengerInfo(long id) {
        return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getPassengerInfo(id)
                .map(new HttpResultFunc2<PassengerInfoResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<QiNiuYunTokenResult> getQiNiuToken() {
        return ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                .getQiNiuYunToken()
                .filter(new HttpResultFunc<QiNiuYunTokenResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
