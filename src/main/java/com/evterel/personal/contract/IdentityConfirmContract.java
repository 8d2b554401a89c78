/*
 * Splits real-name verification into view, presenter and model: the presenter calls the model's
 * observables, adds their subscriptions to the view's manager, and reports back through the view
 * callbacks. The view asks for a photo to be taken or chosen at a given width and height.
 * getQiNiuToken supplies the upload token, which arrives through getTokenSuccess. registration
 * then sends the ID number, name and both photo addresses for the passenger id.
 */
package com.evterel.personal.contract;

import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.personal.entity.QiNiuYunTokenResult;

import rx.Observable;

/**
 * Real-name verification: submit name, ID number and both ID photo addresses.
 */
public interface IdentityConfirmContract {

    interface IdentityConfirmView {
        void showIdentityInfo();

        void showPassengerInfo(PassengerInfoResult passengerInfoResult);

        void identityConfirmSuccess();

        void getTokenSuccess(QiNiuYunTokenResult result);

        RxManager getManager();
    }

    interface IdentityConfirmPresenter {
        /**
         * Parameters go in this order to the model and on to the server call, so the face and back
         * addresses must not be swapped.
         */
        void registration(long id, String idcardNum, String realName, String idcardFace_url, String idcardBack_url);

        void takeAPicture(int width, int heigh);

        void chooseAPic(int width, int heigh);

        void getQiNiuToken();

        void getPassengerInfo(long id);

        /**
         * The model answers with a plain Object, so the status is whatever envelope the server
         * returned.
         */
        void isConfirmed();
    }

    interface IdentityConfirmModel {
        Observable<Object> registration(long id, String idcardNum, String realName, String idcardFace_url, String idcardBack_url);

        Observable<QiNiuYunTokenResult> getQiNiuToken();

        Observable<PassengerInfoResult> getPassengerInfo(long id);

        Observable<Object> isConfirmed();
    }
}
