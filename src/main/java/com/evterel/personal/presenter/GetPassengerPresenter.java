/*
 * Backs the profile view: it asks GetPassengerModel for the passenger record and for the unread
 * message count and hands each result to the view. Every subscription is added to the view's
 * RxManager. A fetched passenger record is also saved as JSON under "userInfo" through XApp's
 * editor before the view receives it.
 */
package com.evterel.personal.presenter;

import android.content.Context;

import com.evterel.common.entity.NoticeNumberResult;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.app.XApp;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.personal.contract.GetPassengerInfoContract;
import com.evterel.personal.model.GetPassengerModel;
import com.google.gson.Gson;

/**
 * 根据用户id获取用户信息
 *
 */
public class GetPassengerPresenter implements GetPassengerInfoContract.Presenter {

    private GetPassengerInfoContract.View view;
    private GetPassengerModel model;
    private Context context;

    /**
     * The model is created from the same context that every MySubscriber here receives.
     */
    public GetPassengerPresenter(Context context, GetPassengerInfoContract.View view) {
        this.view = view;
        this.context = context;
        model = new GetPassengerModel(context);
    }

    @Override
    public void getPassengerInfo(long id) {

        view.getRxManager().add(model.getPassengerInfo(id)
                .subscribe(new MySubscriber<>(context, false, true, new NoErrSubscriberListener<PassengerInfoResult>() {
                    @Override
                    public void onNext(PassengerInfoResult passengerInfoResult) {

                        // Saved before showPassengerInfo runs, so code reacting to the view update
                        // can already read the new record under "userInfo".
                        XApp.getEditor().putString("userInfo", new Gson().toJson(passengerInfoResult)).apply();

                        view.showPassengerInfo(passengerInfoResult);
                    }
                }))
        );

    }

    @Override
    public void unreadMsgNum() {
        view.getRxManager().add(model.unreadMsgNum()
                .subscribe(new MySubscriber<>(context, false, true, new NoErrSubscriberListener<NoticeNumberResult>() {
                    @Override
                    public void onNext(NoticeNumberResult noticeNumberResult) {

                        // Only the data field of the result reaches the view.
                        view.showMsgNum(noticeNumberResult.data);
                    }
                }))
        );
    }
}
