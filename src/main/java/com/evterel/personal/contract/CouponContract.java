/*
 * Contract between the coupon list screen and its presenter: the presenter requests one page of
 * coupons and answers only through showCouponList.
 */
package com.evterel.personal.contract;

import com.evterel.common.entity.CouonListBean;
import com.evterel.component.result.EmResult2;
import com.evterel.component.rxmvp.RxManager;

import java.util.List;

public interface CouponContract {

    interface View {
        RxManager getRxManager();

        /**
         * Called with null when the request fails.
         */
        void showCouponList(EmResult2<List<CouonListBean>> result);
    }

    interface Presenter {
        void couponList(long passengerId, String serviceType, int page, int size);
    }
}
