package com.evterel.personal.model;

import android.content.Context;

import com.evterel.common.CommonService;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.result.EmResult;
import com.evterel.personal.PersenalService;
import com.evterel.personal.contract.IdentityConfirmContract;
import com.evterel.personal.entity.QiNiuYunTokenResult;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IdentityConfirmModelImpl implements IdentityConfirmContract.IdentityConfirmModel {

    private Context context;

    public IdentityConfirmModelImpl(Context context) {
        this.context = context;
    }

    private PersenalService service() {
        return ApiManager.getInstance().createApi(Config.HOST, PersenalService.class);
    }

    @Override
    public Observable<Object> registration(long id, String idcardNum, String realName,
                                           String idcardFace_url, String idcardBack_url) {
        return service()
                .registration(id, idcardNum, realName, idcardFace_url, idcardBack_url)
                .filter(new HttpResultFunc<EmResult>())
                .map(result -> (Object) result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<QiNiuYunTokenResult> getQiNiuToken() {
        return service()
                .getQiNiuYunToken()
                .filter(new HttpResultFunc<QiNiuYunTokenResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<PassengerInfoResult> getPassengerInfo(long id) {
        return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getPassengerInfo(id)
                .map(new HttpResultFunc2<PassengerInfoResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Object> isConfirmed() {
        return service()
                .realNameStatus()
                .filter(new HttpResultFunc<EmResult>())
                .map(result -> (Object) result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
