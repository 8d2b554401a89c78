/*
 * Declares a non-swipeable activity whose layout id is 0 and whose initViews does nothing.
 */
package com.quanora.cityline.activity;

import android.os.Bundle;

import com.evterel.component.base.RxBaseActivity;

public class CouponActivity extends RxBaseActivity {
    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {

    }
}
