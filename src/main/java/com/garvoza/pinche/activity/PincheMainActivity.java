/*
 * Hosts the PinCheFragment declared in the layout and forwards this screen's resume and pause to
 * its onTryVisible and onInvisible, so the fragment is told when the screen becomes shown or
 * hidden.
 */
package com.garvoza.pinche.activity;

import android.os.Bundle;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.widget.CusToolbar;
import com.garvoza.pinche.R;
import com.garvoza.pinche.fragment.PinCheFragment;

/**
 * 城际拼车
 */
@Route(path = "/pinche/PincheMainActivity")
public class PincheMainActivity extends RxBaseActivity {

    private PinCheFragment fragment;

    @Override
    public void initToolBar() {
        super.initToolBar();

        CusToolbar toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setLeftBack(v -> finish());
        toolbar.setTitle("城际拼车");

        // The fragment is looked up here, after the layout is set; the null checks in onResume and
        // onPause cover a layout without it.
        fragment = (PinCheFragment) getSupportFragmentManager().findFragmentById(R.id.pinChe);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pinche_main;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fragment != null) {
            fragment.onTryVisible();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fragment != null) {
            fragment.onInvisible();
        }
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
