/*
 * Builds the two personal-centre requests against Config.HOST through ApiManager: the profile by
 * passenger id, and the unread notice count. Both do their work on the io scheduler and deliver on
 * the Android main thread, and neither is sent until a caller subscribes. UploadHeadPhotoModel and
 * IdentityConfirmYesOrNotModelImpl extend this class to reuse the profile request.
 */
package com.evterel.personal.model;

import android.content.Context;

import com.evterel.common.CommonService;
import com.evterel.common.entity.NoticeNumberResult;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Passenger profile and unread notice count for the personal centre.
 */
public class GetPassengerModel {

    private Context context;

    public GetPassengerModel(Context context) {
        this.context = context;
    }

    public Observable<PassengerInfoResult> getPassengerInfo(long id) {
        // Unlike unreadMsgNum, this result passes through HttpResultFunc2 before it reaches the
        // subscriber.
        return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getPassengerInfo(id)
                .map(new HttpResultFunc2<PassengerInfoResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<NoticeNumberResult> unreadMsgNum() {
        // No result function is applied, so the subscriber receives the NoticeNumberResult as the
        // service returned it.
        return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .unreadMsgNum()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
