/*
 * Shows the schedules between two stations for seven days starting today, with one fragment per
 * day in a ViewPager tied to a TabLayout. initViews reads the stations and a day from the Intent.
 * initTab then builds the fragments, labels the tabs, preselects the tab whose label contains that
 * day, and trims each tab to its text width. mCurrentPos is shared between the tab listener and
 * the arrow buttons: the buttons move it and select a tab, and the listener resets it from the
 * selected tab and updates which arrows are enabled.
 */
package com.quanora.cityline.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.widget.CusToolbar;
import com.luck.picture.lib.tools.ScreenUtils;
import com.quanora.cityline.R;
import com.quanora.cityline.adapter.VpAdapter;
import com.quanora.cityline.entity.Station;
import com.quanora.cityline.fragment.BanciInfoFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BanciInfoActivity extends RxBaseActivity{

    /**
     * Both stations come from the Intent in initViews and are passed on to every day fragment;
     * initToolBar reads their stationName for the title, so both must be set by then.
     */
    public Station startStation;
    public Station endStation;


    /**
     * Day text from the Intent, matched with contains() against each tab label to choose the tab
     * shown first, so it must not be null.
     */
    public String day;

    /**
     * Back and forward arrows, each stepping one tab at a time.
     */
    ImageView sub;
    ImageView add;
    TabLayout tabLayout;
    ViewPager viewPager;

    /**
     * Seven BanciInfoFragments in tab order, one per day; the adapter is built from this list.
     */
    private List<Fragment> fragments;
    private VpAdapter adapter;

    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setLeftBack(v -> this.finish());
        // The title joins the two names with a dash, so stations named A and B give A-B.
        toolbar.setTitle(startStation.stationName + "-" + endStation.stationName)
                .setSelect(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_cityline_banci_info;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        startStation = (Station) getIntent().getSerializableExtra("startStation");
        endStation = (Station) getIntent().getSerializableExtra("endStation");
        day = getIntent().getStringExtra("day");

        sub = findViewById(R.id.sub);
        add = findViewById(R.id.add);

        tabLayout = findViewById(R.id.tab_tl);
        viewPager = findViewById(R.id.view_pager);

        initTab();
        // The back arrow starts disabled on tab 0. Nothing disables add here; that only happens
        // in the tab listener once tab 6 is reached.
        sub.setEnabled(mCurrentPos > 0);
        // Clicks stay within 0 to 6 because the listener disables sub at tab 0 and add at tab 6;
        // selecting the tab fires the listener, which sets mCurrentPos again from the tab itself.
        sub.setOnClickListener(v -> {
            mCurrentPos--;
            tabLayout.getTabAt(mCurrentPos).select();

        });

        add.setOnClickListener(v -> {
            mCurrentPos++;
            tabLayout.getTabAt(mCurrentPos).select();

        });
    }


    private void initTab() {
        // Linked before the adapter is set; the labelling loop below calls getTabAt(i) for 0 to 6
        // and so relies on the seven tabs the adapter produces.
        tabLayout.setupWithViewPager(viewPager);
        initTabData();
        // A limit of 7 with only 7 pages keeps every day fragment alive once it is created, so
        // switching days does not rebuild them.
        viewPager.setOffscreenPageLimit(7);
        adapter = new VpAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mCurrentPos = tab.getPosition();
                if (mCurrentPos == 0) {
                    sub.setEnabled(false);
                } else {
                    sub.setEnabled(true);
                }

                // Tab 6 is the last of the seven; re-enabling each arrow on every other selection
                // undoes a disable left over from an edge tab.
                if (mCurrentPos == 6) {
                    add.setEnabled(false);
                } else {
                    add.setEnabled(true);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        for (int i = 0; i < 7; i++) {
            // Day offset in ms: i * 86,400,000 stays within int range for i up to 6 (at most
            // 518,400,000) before it is added to the long timestamp. Labels use MM月dd日, while the
            // fragment for the same offset gets yyyy-MM-dd.
            String tag = TimeUtil.getTime("MM月dd日", System.currentTimeMillis() + i * 24 * 60 * 60 * 1000);
            if (i == 0) {
                tag += "今天";
            }
            tabLayout.getTabAt(i).setText(tag);

            // This only matches when day is given in the same MM月dd日 form; a yyyy-MM-dd day never
            // matches, so tab 0 stays selected. The listener above is already added, so
            // mCurrentPos and the arrow states follow the selected day.
            if (tag.contains(day)) {
                // The loop keeps going after a match, so if several labels contained day, the last
                // of them ends up selected.
                tabLayout.getTabAt(i).select();
            }
        }

        // Runs after the labels are set, since the width measured inside reflex comes from the tab
        // text.
        reflex(tabLayout);
    }

    /**
     * Index of the selected tab, 0 to 6; it starts at 0, so sub starts disabled in initViews.
     */
    private int mCurrentPos = 0;

    /**
     * Must run before the adapter is created in initTab, because it fills the list the adapter
     * receives; each fragment gets its own Bundle holding a yyyy-MM-dd day and both stations.
     */
    private void initTabData() {
        fragments = new ArrayList<>();

        for (int i = 0; i < 7; i++) {
            final BanciInfoFragment fragment = new BanciInfoFragment();
            Bundle arg = new Bundle();
            String currDay = TimeUtil.getTime("yyyy-MM-dd", System.currentTimeMillis() + i * 24 * 60 * 60 * 1000);
            arg.putString("day", currDay);
            arg.putSerializable("startStation", startStation);
            arg.putSerializable("endStation", endStation);
            fragment.setArguments(arg);
            fragments.add(fragment);
        }

    }

    /**
     * Posted to the tab layout's queue so it runs after the tabs are laid out. Each tab view loses
     * its padding and is resized to exactly its text width, with a 16dp left margin, and the last
     * tab also gets a 16dp right margin.
     */
    public void reflex(final TabLayout tabLayout) {
        //了解源码得知 线的宽度是根据 tabView的宽度来设置的
        tabLayout.post(() -> {
            try {
                //拿到tabLayout的mTabStrip属性
                LinearLayout mTabStrip = (LinearLayout) tabLayout.getChildAt(0);

                // Converted to pixels once for this screen's density and reused for every tab.
                int dp16 = ScreenUtils.dip2px(this, 16);

                for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                    View tabView = mTabStrip.getChildAt(i);

                    //拿到tabView的mTextView属性  tab的字数不固定一定用反射取mTextView
                    Field mTextViewField = tabView.getClass().getDeclaredField("mTextView");
                    mTextViewField.setAccessible(true);

                    TextView mTextView = (TextView) mTextViewField.get(tabView);

                    tabView.setPadding(0, 0, 0, 0);

                    //因为我想要的效果是    字多宽线就多宽，所以测量mTextView的宽度
                    int width = mTextView.getWidth();
                    // A tab not yet laid out reports width 0; measure(0, 0) passes UNSPECIFIED
                    // specs, so the measured width is the text's natural width.
                    if (width == 0) {
                        mTextView.measure(0, 0);
                        width = mTextView.getMeasuredWidth();
                    }

                    //设置tab左间距为16dp（最后一个tab另加右间距）  注意这里不能使用Padding 因为源码中线的宽度是根据 tabView的宽度来设置的
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                    params.width = width;
                    params.leftMargin = dp16;
                    if (i == mTabStrip.getChildCount() - 1) {
                        params.rightMargin = dp16;
                    }
                    tabView.setLayoutParams(params);

                    tabView.invalidate();
                }

            } catch (NoSuchFieldException e) {
                // A missing field or blocked access ends the loop at that tab and is only printed;
                // tabs handled before it keep their new size and margins.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        });
    }
}
