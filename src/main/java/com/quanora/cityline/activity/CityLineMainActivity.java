/*
 * Entry screen of the city line feature, reachable through the ARouter path
 * /cityline/CityLineMainActivity. It draws its content under a transparent status bar and shifts
 * the toolbar down by the status bar height. It then shows a custom white title and a back icon
 * that closes the screen.
 */
package com.quanora.cityline.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.utils.AlexStatusBarUtils;
import com.evterel.component.utils.UIStatusBarHelper;
import com.quanora.cityline.R;

@Route(path = "/cityline/CityLineMainActivity")
public class CityLineMainActivity extends RxBaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_cityline_main;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {

        AlexStatusBarUtils.setTransparentStatusBar(this,null);
        Toolbar toolbar = findViewById(R.id.toolbar);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        // Without this margin the toolbar would sit under the transparent status bar; the cast
        // requires the toolbar's parent to be a FrameLayout.
        lp.topMargin = UIStatusBarHelper.getStatusbarHeight(this);
        toolbar.setLayoutParams(lp);
        setToolbar(toolbar, getString(R.string.special_car));
    }

    /**
     * Does nothing when toolbar or title is null. The built-in title is cleared so that only the
     * toolbar_tv TextView shows the text, in white at 18 sp.
     */
    protected void setToolbar(Toolbar toolbar, String title) {
        if (toolbar != null && title != null) {
            toolbar.setTitle("");
            TextView tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_tv);
            tvTitle.setText(title);
            tvTitle.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            tvTitle.setTextSize(18f);
            setSupportActionBar(toolbar);
            ImageView leftIcon = (ImageView) toolbar.findViewById(R.id.icon_iv);
            leftIcon.setImageResource(R.mipmap.center_back_white);
            toolbar.findViewById(R.id.icon_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
