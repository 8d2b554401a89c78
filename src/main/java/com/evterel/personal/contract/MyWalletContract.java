/*
 * Wallet screen contract: the presenter loads the account for a passenger id and passes it to
 * showPassengerMoney.
 */
package com.evterel.personal.contract;

import com.evterel.component.rxmvp.RxManager;
import com.evterel.personal.entity.MyMoneyBean;

public interface MyWalletContract {

    interface View {
        RxManager getRxManager();

        void showPassengerMoney(MyMoneyBean myMoneyBean);
    }

    interface Presenter {
        void getPassengerMoney(long id);
    }
}
