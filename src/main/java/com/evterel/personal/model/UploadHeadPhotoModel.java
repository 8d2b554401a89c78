/*
 * Adds the upload token request to the profile request inherited from GetPassengerModel, and
 * IdentityConfirmModelImpl builds on this class in turn. The token comes from
 * PersenalService.getQiNiuYunToken, filtered by HttpResultFunc, and its qiniuyun field is what
 * ImageUploadModel.upload sends.
 */
package com.evterel.personal.model;

import android.content.Context;

import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.personal.PersenalService;
import com.evterel.personal.entity.QiNiuYunTokenResult;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Passenger profile (as {@link GetPassengerModel}) and the upload token for a new photo.
 */
public class UploadHeadPhotoModel extends GetPassengerModel {

    public UploadHeadPhotoModel(Context context) {
        super(context);
    }

    /**
     * Each call returns a new request, so subscribing again fetches a fresh token.
     */
    public Observable<QiNiuYunTokenResult> getQiNiuToken() {
        return ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                .getQiNiuYunToken()
                .filter(new HttpResultFunc<QiNiuYunTokenResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
