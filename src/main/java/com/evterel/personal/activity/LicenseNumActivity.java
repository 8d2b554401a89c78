/*
 * Sets up a screen with a fixed toolbar title and a back icon that closes the activity, and keeps
 * references to an input field and the root layout.
 */
package com.evterel.personal.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterel.component.base.RxBaseActivity;
import com.evterel.personal.R;

public class LicenseNumActivity extends RxBaseActivity {

    private EditText etLicense;
    private LinearLayout activityLicense;

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_license_num;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        TextView tvRight = findViewById(R.id.toolbar_tv);
        tvRight.setText("车牌号码");
        ImageView icon = toolbar.findViewById(R.id.icon_iv);


        // The toolbar icon acts as a back button by finishing the activity.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        etLicense = (EditText) findViewById(R.id.et_license);
        activityLicense = (LinearLayout) findViewById(R.id.activity_license);

    }

    @Override
    public boolean isEnableSwipe() {
        // Reports false from isEnableSwipe to the base activity, unlike the list screens, which
        // return true.
        return false;
    }
}
