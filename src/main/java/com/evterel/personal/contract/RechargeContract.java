/*
 * Recharge screen contract: the presenter fetches the preset amounts and the passenger's balance
 * as separate requests, delivering them through showPaySet and showPassengerMoney.
 */
package com.evterel.personal.contract;

import com.evterel.component.rxmvp.RxManager;
import com.evterel.personal.entity.MyMoneyBean;
import com.evterel.personal.entity.RechargeConfig;

public interface RechargeContract {

    interface View {
        RxManager getRxManager();

        void showPaySet(RechargeConfig config);

        void showPassengerMoney(MyMoneyBean myMoneyBean);
    }

    interface Presenter {
        void rechargeConfigure();

        void getPassengerMoney(long passengerId);
    }
}
