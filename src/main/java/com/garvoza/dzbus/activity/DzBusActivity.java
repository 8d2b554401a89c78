/*
 * Hosts a custom-bus fragment declared in the layout under a toolbar whose title it sets. It
 * passes its resume and pause to the fragment's onTryVisible and onInvisible. The toolbar's left
 * icon is the only view wired to onClick, and it closes the screen.
 */
package com.garvoza.dzbus.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.widget.CusToolbar;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.fragment.DzBusFragment;

@Route(path = "/dzbus/DzBusActivity")
public class DzBusActivity extends RxBaseActivity implements View.OnClickListener{

    private CusToolbar cusToolbar;
    private DzBusFragment fragment;

    @Override
    public int getLayoutId() {
        return R.layout.activity_dz_bus;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        cusToolbar = (CusToolbar) findViewById(R.id.cus_toolbar);
        ImageView ivFinish = (ImageView) cusToolbar.findViewById(R.id.left_icon);
        ivFinish.setOnClickListener(this);
        TextView title = (TextView) cusToolbar.findViewById(R.id.title);
        title.setText(R.string.custom_bus);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment comes from the layout by id; it can be null, which is why onResume and
        // onPause check it first.
        fragment = (DzBusFragment) fm.findFragmentById(R.id.dzBus);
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
    public void onClick(View v) {
        // Finishes on any click, since only the toolbar's left icon registers this listener.
        finish();
    }
}
