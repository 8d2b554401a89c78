/*
 * Shows the airport-line screen: getLayoutId supplies its layout, and initViews titles the toolbar
 * and registers this activity as the toolbar's back-button listener. onClick serves only that back
 * button, so any click closes the screen, and isEnableSwipe returns false for this screen.
 */
package com.garvoza.airline.activity;

import android.os.Bundle;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.widget.CusToolbar;
import com.garvoza.airline.R;

@Route(path = "/airline/MainActivity")
public class MainActivity extends RxBaseActivity implements View.OnClickListener {

    private CusToolbar mainCtl;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mainCtl = (CusToolbar) findViewById(R.id.main_ctl);
        mainCtl.setTitle("机场专线").setLeftBack(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
