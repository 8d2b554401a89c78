/*
 * Implements the verification model on top of UploadHeadPhotoModel, which supplies
 * getPassengerInfo and getQiNiuToken, and adds the registration and status calls. Each call asks
 * ApiManager for a PersenalService proxy and filters the envelope with HttpResultFunc. It widens
 * the kept envelope to Object to match the contract, does the work on io and delivers on the main
 * thread. An envelope the filter drops emits no item, so the subscriber sees only completion.
 */
package com.evterel.personal.model;

import android.content.Context;

import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.result.EmResult;
import com.evterel.personal.PersenalService;
import com.evterel.personal.contract.IdentityConfirmContract;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Real-name registration and its status; profile and upload token as {@link UploadHeadPhotoModel}.
 */
public class IdentityConfirmModelImpl extends UploadHeadPhotoModel
        implements IdentityConfirmContract.IdentityConfirmModel {

    public IdentityConfirmModelImpl(Context context) {
        super(context);
    }

    /**
     * Called once per request, so each request gets its service from ApiManager at that moment.
     */
    private PersenalService service() {
        return ApiManager.getInstance().createApi(Config.HOST, PersenalService.class);
    }

    @Override
    public Observable<Object> registration(long id, String idcardNum, String realName,
                                           String idcardFace_url, String idcardBack_url) {
        // Arguments pass through unchanged; the two URLs are the addresses of the uploaded ID
        // photos.
        return service()
                .registration(id, idcardNum, realName, idcardFace_url, idcardBack_url)
                .filter(new HttpResultFunc<EmResult>())
                .map(result -> (Object) result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Object> isConfirmed() {
        // The map to Object changes only the static type; the subscriber still receives the
        // EmResult itself.
        return service()
                .realNameStatus()
                .filter(new HttpResultFunc<EmResult>())
                .map(result -> (Object) result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
