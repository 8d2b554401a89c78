/*
 * Reduced contract for the verification status screen: the presenter loads the profile by id
 * through the model's observable and hands it to showPassengerInfo.
 */
package com.evterel.personal.contract;

import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.rxmvp.RxManager;

import rx.Observable;

public interface IdentityConfirmYesOrNotContract {

    interface IdentityConfirmView {
        void showPassengerInfo(PassengerInfoResult passengerInfoResult);

        RxManager getManager();
    }

    interface IdentityConfirmPresenter {
        void getPassengerInfo(long id);
    }

    interface IdentityConfirmModel {
        Observable<PassengerInfoResult> getPassengerInfo(long id);
    }
}
