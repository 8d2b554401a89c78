/*
 * Contract for the personal centre: the presenter loads the passenger profile by id and the unread
 * message count, and hands each to its own view callback.
 */
package com.evterel.personal.contract;

import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.rxmvp.RxManager;

public interface GetPassengerInfoContract {

    interface View {
        RxManager getRxManager();

        void showPassengerInfo(PassengerInfoResult passengerInfoResult);

        void showMsgNum(int msgNum);
    }

    interface Presenter {
        void getPassengerInfo(long id);

        void unreadMsgNum();
    }
}
