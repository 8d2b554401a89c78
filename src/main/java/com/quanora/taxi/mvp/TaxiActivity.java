package com.quanora.taxi.mvp;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.quanora.zhuanche.mvp.ZhuancheActivity;

/**
 * 出租车主界面: the special-car screen under the taxi route. The order comes as "taxiOrder" and
 * is handed on as the "zhuancheOrder" the special-car screen reads.
 */
@Route(path = "/taxi/TaxiActivity")
public class TaxiActivity extends ZhuancheActivity {

    @Override
    public void initViews(@Nullable Bundle savedInstanceState) {
        if (getIntent().hasExtra("taxiOrder")) {
            getIntent().putExtra("zhuancheOrder", getIntent().getStringExtra("taxiOrder"));
        }
        super.initViews(savedInstanceState);
    }
}
