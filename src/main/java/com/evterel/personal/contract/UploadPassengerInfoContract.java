package com.evterel.personal.contract;

import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.personal.entity.QiNiuYunTokenResult;

/**
 * Personal data screen: profile plus the upload token for a new avatar.
 */
public interface UploadPassengerInfoContract {

    interface View {
        RxManager getRxManager();

        void showPassengerInfo(PassengerInfoResult passengerInfoResult);

        void getTokenSuccess(QiNiuYunTokenResult result);
    }

    interface Presenter {
        void getPassengerInfo(long id);

        void getQiNiuToken();
    }
}
