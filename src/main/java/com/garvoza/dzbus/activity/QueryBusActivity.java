/*
 * Shows bus results for one route over seven days in a row, starting today, as a tab strip paired
 * with a ViewPager. initTabData builds one QueryBusFragment per day. Each fragment gets the route
 * extras from the launching intent plus its own "yyyy-MM-dd" date. initTab labels the tabs with
 * the matching dates and preselects the one equal to the "day" extra. The sub and add arrows only
 * move mCurrentPos and select a tab; the tab listener then syncs mCurrentPos and switches the
 * arrows on or off at the ends. reflex runs after layout to shrink each tab to its text width.
 */
package com.garvoza.dzbus.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterel.common.adapter.VpAdapter;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.widget.CusToolbar;
import com.luck.picture.lib.tools.ScreenUtils;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.fragment.QueryBusFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class QueryBusActivity extends RxBaseActivity {

    ImageView sub, add;

    TabLayout tabLayout;
    ViewPager viewPager;

    /**
     * Holds the "day" extra; the tab loop in initTab reads it with substring(5), so it is expected
     * in "yyyy-MM-dd" form or empty/null.
     */
    public String day;
    private List<Fragment> fragments;
    private VpAdapter adapter;
    /**
     * Index of the selected tab, 0 to 6; onTabSelected keeps it in step with the TabLayout
     * whichever way the selection changed.
     */
    private int mCurrentPos = 0;


    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setLeftBack(view -> finish());
        toolbar.setTitle(getIntent().getStringExtra("startName") + "-" + getIntent().getStringExtra("endName"));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_query_bus;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {

        // Read before initTab runs, because the labelling loop there compares each tab against it
        // to pick the initial selection.
        day = getIntent().getStringExtra("day");

        sub = findViewById(R.id.sub);
        add = findViewById(R.id.add);
        tabLayout = findViewById(R.id.tab_tl);
        viewPager = findViewById(R.id.view_pager);
        // Tab 0 is selected at first, so there is no earlier day to step back to; add starts
        // enabled because six later days exist.
        sub.setEnabled(false);
        add.setEnabled(true);
        initTab();

        // The handlers only step the index and select a tab; selecting fires onTabSelected, which
        // rewrites mCurrentPos and the arrow states, so the disabled arrow at either end stops the
        // index leaving 0..6.
        sub.setOnClickListener(view -> {
            mCurrentPos--;
            tabLayout.getTabAt(mCurrentPos).select();
        });
        add.setOnClickListener(view -> {
            mCurrentPos++;
            tabLayout.getTabAt(mCurrentPos).select();

        });

    }

    private void initTab() {
        // Linked before the adapter is set, so setting the adapter below fills the TabLayout with
        // one tab per fragment; getTabAt(i) in the labelling loop relies on those tabs existing.
        tabLayout.setupWithViewPager(viewPager);
        initTabData();
        // A limit of 7 covers all seven pages, so the ViewPager keeps every day's fragment alive
        // instead of rebuilding it on swipe.
        viewPager.setOffscreenPageLimit(7);
        adapter = new VpAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        reflex(tabLayout);

        // Registered before the labelling loop so that the select() call there also updates
        // mCurrentPos and the arrows.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mCurrentPos = tab.getPosition();
                if (mCurrentPos == 0) {
                    sub.setEnabled(false);
                } else {
                    sub.setEnabled(true);
                }
                // 6 is the last index of the seven tabs; it must change together with the loop
                // bounds in this method and in initTabData.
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

        // Tab i shows the date i days ahead: the offset is i * 86,400,000 ms, e.g. 172,800,000 for
        // i = 2, at most 518,400,000 for i = 6, which still fits in an int. Only tab 0 gets the
        // extra suffix.
        for (int i = 0; i < 7; i++) {
            String day = TimeUtil.getTime("MM-dd", System.currentTimeMillis() + i * 24 * 60 * 60 * 1000).replace("-", "月") + "日";
            if (i == 0) {
                day += " 今天";
            }
            tabLayout.getTabAt(i).setText(day);

            // substring(5) assumes day is "yyyy-MM-dd", so "2024-03-07" gives "03-07", written
            // like the label as "03月07".
            if (!TextUtils.isEmpty(this.day) && day.contains(this.day.substring(5).replace("-", "月"))) {
                // Matching is by month and day only, via contains on the label; selecting here
                // fires onTabSelected, so the arrows reflect the preselected day.
                tabLayout.getTabAt(i).select();
            }
        }

    }

    /**
     * Fragment i gets the date i days ahead in "yyyy-MM-dd", using the same offset as tab i's
     * label, so page and label always refer to the same day. Missing ids default to 0 and
     * startSequence to 1.
     */
    private void initTabData() {
        fragments = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            QueryBusFragment queryBusFragment = new QueryBusFragment();
            Bundle bundle = new Bundle();
            bundle.putString("day", TimeUtil.getTime("yyyy-MM-dd", System.currentTimeMillis() + i * 24 * 60 * 60 * 1000));
            bundle.putLong("startId", getIntent().getLongExtra("startId", 0));
            bundle.putLong("endId", getIntent().getLongExtra("endId", 0));
            bundle.putString("startName", getIntent().getStringExtra("startName"));
            bundle.putString("endName", getIntent().getStringExtra("endName"));
            bundle.putString("startAddress", getIntent().getStringExtra("startAddress"));
            bundle.putString("endAddress", getIntent().getStringExtra("endAddress"));
            bundle.putInt("startSequence", getIntent().getIntExtra("startSequence", 1));
            queryBusFragment.setArguments(bundle);
            fragments.add(queryBusFragment);
        }
    }


    /**
     * 通过反射调整tab宽度与间距
     *
     * @param tablayout 要调整的TabLayout
     */
    public void reflex(final TabLayout tablayout) {
        // Posted so it runs after the TabLayout has been laid out, when the tab views exist and
        // usually have real widths.
        tablayout.post(() -> {
            try {
                //拿到tabLayout的mTabStrip属性
                LinearLayout mTabStrip = (LinearLayout) tablayout.getChildAt(0);
                // dp10 holds 16dp converted to pixels and is used as the gap between tabs.
                int dp10 = ScreenUtils.dip2px(QueryBusActivity.this, 16f);
                for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                    View tabView = mTabStrip.getChildAt(i);
                    //拿到tabView的mTextView属性
                    Field mTextViewField = tabView.getClass().getDeclaredField("mTextView");
                    mTextViewField.setAccessible(true);

                    TextView mTextView = (TextView) mTextViewField.get(tabView);

                    tabView.setPadding(0, 0, 0, 0);

                    //测量mTextView的宽度，使tab宽度与文字宽度一致
                    int width = mTextView.getWidth();
                    // A width of 0 means the text view has not been laid out yet; measure(0, 0)
                    // passes UNSPECIFIED specs, so getMeasuredWidth gives the text's natural
                    // width.
                    if (width == 0) {
                        mTextView.measure(0, 0);
                        width = mTextView.getMeasuredWidth();
                    }

                    //设置tab左间距为16dp，最后一个tab另加16dp右间距
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                    // Padding was cleared above, so the tab is exactly as wide as its text; the
                    // margins alone supply the spacing.
                    params.width = width;
                    params.leftMargin = dp10;
                    if (i == mTabStrip.getChildCount() - 1) {
                        params.rightMargin = dp10;
                    }
                    tabView.setLayoutParams(params);
                    tabView.invalidate();
                }

            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        });
    }


    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
