/*
 * Backs the avatar upload screen: it loads the passenger record, saving it as JSON under
 * "userInfo" before showing it, and fetches the token for uploading through UploadHeadPhotoModel.
 * Both subscriptions go into the view's RxManager.
 */
package com.evterel.personal.presenter;

import android.content.Context;

import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.app.XApp;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.personal.contract.UploadPassengerInfoContract;
import com.evterel.personal.entity.QiNiuYunTokenResult;
import com.evterel.personal.model.UploadHeadPhotoModel;
import com.google.gson.Gson;

/**
 * 获取乘客信息及上传头像所需的七牛token
 */

public class UploadHeadPhotoPresenter implements UploadPassengerInfoContract.Presenter {

    private UploadPassengerInfoContract.View view;
    private UploadHeadPhotoModel model;
    private Context context;

    public UploadHeadPhotoPresenter(Context context, UploadPassengerInfoContract.View view) {
        this.view = view;
        this.context = context;
        model = new UploadHeadPhotoModel(context);
    }

    @Override
    public void getPassengerInfo(long id) {

        view.getRxManager().add(model.getPassengerInfo(id)
                .subscribe(new MySubscriber<PassengerInfoResult>(context, true, true, new NoErrSubscriberListener<PassengerInfoResult>() {
                    @Override
                    public void onNext(PassengerInfoResult passengerInfoResult) {

                        // Written before the view update, so the stored "userInfo" already matches
                        // the record the view displays.
                        XApp.getEditor().putString("userInfo", new Gson().toJson(passengerInfoResult)).apply();

                        view.showPassengerInfo(passengerInfoResult);
                    }
                }))
        );

    }

    @Override
    public void getQiNiuToken() {

        view.getRxManager().add(model.getQiNiuToken()
                .subscribe(new MySubscriber<>(context, false, false, new NoErrSubscriberListener<QiNiuYunTokenResult>() {
                    @Override
                    public void onNext(QiNiuYunTokenResult qiNiuYunTokenResult) {
                        view.getTokenSuccess(qiNiuYunTokenResult);
                    }
                }))
        );
    }
}
