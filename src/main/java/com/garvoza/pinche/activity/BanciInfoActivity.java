/*
 * Shows Banci information for one start and end station pair over seven days in a row, starting
 * today, with one BanciInfoFragment page per day in a ViewPager tied to a TabLayout. The stations
 * and a day string come from the launching Intent, and each page gets the stations plus its own
 * yyyy-MM-dd date as arguments. The sub and add arrows move the selected tab back and forth. The
 * tab listener keeps mCurrentPos and the arrows' enabled state matched to the selected tab. After
 * layout, reflex narrows each tab to the width of its text and spaces the tabs 16dp apart.
 */
package com.garvoza.pinche.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.common.adapter.VpAdapter;
import com.evterel.common.entity.Station;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.utils.Log;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.widget.CusToolbar;
import com.luck.picture.lib.tools.ScreenUtils;
import com.garvoza.pinche.R;
import com.garvoza.pinche.fragment.BanciInfoFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered with ARouter under this path; callers must put startStation, endStation and day
 * extras into the Intent.
 */
@Route(path = "/pinche/BanciInfoActivity")
public class BanciInfoActivity extends RxBaseActivity {


    ImageView sub;
    ImageView add;
    TabLayout tabLayout;
    ViewPager viewPager;
    private List<Fragment> fragments;
    private VpAdapter adapter;
    public Station startStation;
    public Station endStation;
    public String day;

    private int mCurrentPos = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pinche_banci_info;
    }

    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar cusToolbar = findViewById(R.id.cus_toolbar);
        cusToolbar.setLeftBack(v -> finish());
        // Both stations must be non-null here, or the title concatenation throws.
        cusToolbar.setTitle(startStation.stationName + "-" + endStation.stationName).setSelect(true);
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

        // The arrows start matched to tab 0. The tab listener updates them later if initTab
        // selects another tab.
        sub.setEnabled(false);
        add.setEnabled(true);
        initTab();

        // Arrows are disabled at the edges (tab 0 for sub, tab 6 for add), so the index stays
        // within 0..6 and getTabAt never returns null here.
        sub.setOnClickListener(view -> {
            mCurrentPos--;
            TabLayout.Tab tab = tabLayout.getTabAt(mCurrentPos);
            tab.select();
        });
        add.setOnClickListener(view -> {
            mCurrentPos++;
            TabLayout.Tab tab = tabLayout.getTabAt(mCurrentPos);
            tab.select();
        });
    }

    private void initTab() {
        initTabData();
        // A limit of 7 keeps all seven day pages alive, so switching days doesn't recreate
        // fragments.
        viewPager.setOffscreenPageLimit(7);
        adapter = new VpAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // reflex posts its work, so it runs after the tab labels below are set and measures their
        // final text.
        reflex(tabLayout);

        // The listener is added before the loop below selects a tab, so a selection there also
        // updates mCurrentPos and the arrows.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mCurrentPos = tab.getPosition();
                Log.e("BanciInfoActivity", "onTabSelected" + mCurrentPos);

                if (mCurrentPos == 0) {
                    sub.setEnabled(false);
                } else {
                    sub.setEnabled(true);
                }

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
            // For i=2 the offset is 2 × 86,400,000 = 172,800,000 ms. The largest, at i=6, is
            // 518,400,000, which still fits in an int before it is added to the long time.
            String time = TimeUtil.getTime("MM月dd日", System.currentTimeMillis() + i * 24 * 60 * 60 * 1000);
            if (i == 0) {
                time += "今天";
            }
            tabLayout.getTabAt(i).setText(time);

            // Any tab whose label contains the day extra is selected. If several match, the last
            // one wins, and if none match, tab 0 stays selected.
            if (time.contains(day)) {
                tabLayout.getTabAt(i).select();
            }
        }
    }

    private void initTabData() {
        fragments = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            BanciInfoFragment fragment = new BanciInfoFragment();
            Bundle bundle = new Bundle();
            // Uses the same day offsets as the tab labels, so page i and tab i refer to the same
            // date.
            bundle.putString("day", TimeUtil.getTime("yyyy-MM-dd", System.currentTimeMillis() + i * 24 * 60 * 60 * 1000));
            bundle.putSerializable("startStation", startStation);
            bundle.putSerializable("endStation", endStation);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
    }

    /**
     * Resizes each tab view to the width of its text. The tab strip is the TabLayout's first
     * child, and each label is read through the private mTextView field.
     */
    public void reflex(final TabLayout tabLayout) {
        //线的宽度是根据 tabView的宽度来设置的
        tabLayout.post(() -> {
            try {
                //拿到tabLayout的mTabStrip属性
                LinearLayout mTabStrip = (LinearLayout) tabLayout.getChildAt(0);
                // 16dp converted to pixels for the current screen density; it is used as the gap
                // before each tab and after the last one.
                int dp16 = ScreenUtils.dip2px(this, 16.0F);
                for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                    View tabView = mTabStrip.getChildAt(i);
                    //拿到tabView的mTextView属性  tab的字数不固定一定用反射取mTextView
                    Field mTextViewField = tabView.getClass().getDeclaredField("mTextView");
                    mTextViewField.setAccessible(true);
                    TextView mTextView = (TextView) mTextViewField.get(tabView);
                    tabView.setPadding(0, 0, 0, 0);
                    //字多宽线就多宽，所以测量mTextView的宽度
                    int width = mTextView.getWidth();
                    // Before layout a width of 0 is read, so the text is measured with unspecified
                    // specs to get its natural width.
                    if (width == 0) {
                        mTextView.measure(0, 0);
                        width = mTextView.getMeasuredWidth();
                    }
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                    params.width = width;
                    params.leftMargin = dp16;
                    // Only the last tab gets a right margin, so the strip ends with the same 16dp
                    // gap it starts with.
                    if (i == mTabStrip.getChildCount() - 1) {
                        params.rightMargin = dp16;
                    }
                    tabView.setLayoutParams(params);

                    tabView.invalidate();
                }
            } catch (NoSuchFieldException e) {
                // If the field lookup fails, the remaining tabs keep their default size and no
                // error reaches the user.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        });
    }
}
