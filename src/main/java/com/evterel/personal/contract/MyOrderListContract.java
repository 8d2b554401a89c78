package com.evterel.personal.contract;

import com.evterel.component.rxmvp.RxManager;
import com.evterel.personal.entity.MyOrderResult;

/**
 * Shared by the order list and the cancelled order list.
 */
public interface MyOrderListContract {

    interface View {
        RxManager getRxManager();

        void showOrderList(MyOrderResult myOrderResult);

        void showErr(int code);
    }

    interface Presenter {
        void getOrderList(int page, int size);
    }
}
