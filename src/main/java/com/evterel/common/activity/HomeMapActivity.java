/*
 * Home screen that shows one of several business fragments in a single container and switches
 * between them from a tab row built from a HomeInfo list. setHomeInfo rebuilds the tabs and then
 * calls setRegion. Selecting a tab maps the entry's value to a fragment through getFragment, and
 * changeFragment swaps it in. When the list is empty, setRegion hides the tabs and forces the
 * "special" fragment. Fragments are created by class name on each onResume and kept in fields.
 * currentFragment is the shared state that changeFragment, getPosition, showDialog, setRegion and
 * onBackPressed all read. Location and order-status events are forwarded only to the "special" and
 * "taxi" fragments while the activity is between onStart and onStop.
 */
package com.evterel.common.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterel.common.JumpUtil;
import com.evterel.common.R;
import com.evterel.common.entity.AdvInfo;
import com.evterel.common.entity.HomeInfo;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.common.widget.SexInfoDialog;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseFragment;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.loc.LocReceiver;
import com.evterel.component.push.MessageReceiver;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.LogUtil;
import com.evterel.component.utils.ToastUtil;
import com.google.gson.Gson;
import com.luck.picture.lib.tools.ScreenUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HomeMapActivity extends BaseHomeActivity {
    /**
     * Panel shown instead of the tab row when the HomeInfo list is empty; see setRegion.
     */
    private LinearLayout homeMapDispatch;
    private TabLayout homeMapTl;
    /**
     * Entry of the selected tab, or the entry setRegion builds with value "special". getFragment
     * reads its value, so it must be set before changeFragment runs.
     */
    private HomeInfo homeInfo;

    private RxBaseFragment zhuancheFragment;
    private RxBaseFragment taxiFragment;
    private RxBaseFragment cityLineFragment;
    private RxBaseFragment dzBusFragment;
    private RxBaseFragment PincheFragment;
    private RxBaseFragment airLineFragment;
    /**
     * Fragment currently shown in the container. It stays null until the first successful
     * changeFragment.
     */
    private RxBaseFragment currentFragment;

    /**
     * List the tabs were last built from. The tab listener reads this field, so selections always
     * index the latest list.
     */
    private List<HomeInfo> currentList;
    private List<HomeInfo> homeInfoList;
    private SexInfoDialog dialog;
    private TabLayout.OnTabSelectedListener tabSelectedListener;

    @Override
    public int getLayoutId() {
        return R.layout.activity_home_map;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        homeMapTl = findViewById(R.id.home_map_tl);
        // Starts empty so getPosition and showDialog can read it before the first setHomeInfo.
        homeInfoList = new ArrayList<>();
        findView();
    }

    @Override
    public void onDialogDismiss( int type) {
        showDialog();
    }

    private void findView() {
        homeMapDispatch = (LinearLayout) findViewById(R.id.home_map_dispatch);
        // A clickable view consumes the touch events it receives, so touches on the panel do not
        // reach views behind it.
        homeMapDispatch.setClickable(true);
        findViewById(R.id.home_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JumpUtil.jumpToRegionSelect(HomeMapActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but the null checks inside mean only fragments that are still null
        // are created again.
        initFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.e("Fragment", "onPause");
        if (currentFragment != null) {
            // Paired with onTryVisible in changeFragment and setRegion, which give the shown
            // fragment its own visibility callbacks.
            currentFragment.onInvisible();
        }
    }

    /**
     * Fragments are created by class name so this module needs no compile-time dependency on them.
     * Each is created at most once because the null checks keep existing instances. A fragment
     * whose class is missing stays null on its own, and getFragment then returns null for its tab.
     */
    private void initFragment() {
        // One bundle with isWindow=true is shared by the first two fragments only. The other four
        // get no arguments.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isWindow", true);
        if (zhuancheFragment == null) {
            zhuancheFragment = newFragment("com.quanora.zhuanche.mvp.ZhuancheFragment", bundle);
        }
        if (taxiFragment == null) {
            taxiFragment = newFragment("com.quanora.taxi.mvp.TaxiFragment", bundle);
        }
        if (cityLineFragment == null) {
            cityLineFragment = newFragment("com.quanora.cityline.fragment.CityLineFragment", null);
        }
        if (dzBusFragment == null) {
            dzBusFragment = newFragment("com.garvoza.dzbus.fragment.DzBusFragment", null);
        }
        if (PincheFragment == null) {
            PincheFragment = newFragment("com.garvoza.pinche.fragment.PinCheFragment", null);
        }
        if (airLineFragment == null) {
            airLineFragment = newFragment("com.garvoza.airline.fragments.AirLineFragment", null);
        }
    }

    private RxBaseFragment newFragment(String className, Bundle args) {
        try {
            // Needs a public no-argument constructor. A class that exists but is not an
            // RxBaseFragment raises ClassCastException, which is caught like a missing class.
            RxBaseFragment fragment = (RxBaseFragment) Class.forName(className).newInstance();
            if (args != null) {
                fragment.setArguments(args);
            }
            return fragment;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e) {
            LogUtil.e("HomeMapActivity", "no fragment " + className);
            return null;
        }
    }

    @Override
    public void setHomeInfo(List<HomeInfo> list) {
        // The list is stored before setTabLayout and setRegion read it through homeInfoList and
        // getPosition.
        homeInfoList = list;
        setTabLayout(homeInfoList);
        setRegion(homeInfoList.isEmpty());
    }

    public void setTabLayout(List<HomeInfo> tabList) {
        // Skips rebuilding the tabs when the new list equals the last one by List.equals, which
        // compares element by element.
        if (currentList == null || !currentList.equals(tabList)) {
            currentList = tabList;
            if (homeMapTl != null) {
                // The listener is created and registered once. Later rebuilds reuse it, which
                // works because it reads currentList rather than its own argument.
                if (tabSelectedListener == null) {
                    tabSelectedListener = new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            homeInfo = currentList.get(tab.getPosition());
                            changeFragment();
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                        }
                    };
                    homeMapTl.setOnTabSelectedListener(tabSelectedListener);
                }
                // Tabs are added with selected=false, so no selection events fire while
                // rebuilding. A tab is selected explicitly afterwards, which triggers
                // onTabSelected and changeFragment.
                homeMapTl.removeAllTabs();
                for (HomeInfo info : tabList) {
                    TabLayout.Tab tab = homeMapTl.newTab().setText(info.getLabel());
                    homeMapTl.addTab(tab, false);
                }
                // Tab views exist only after this layout pass, so their widths are adjusted in a
                // posted task.
                reflex(homeMapTl);
                if (homeMapTl.getTabCount() > 0) {
                    // On the first build, the first tab is selected. Otherwise the tab whose value
                    // matches the fragment already shown is reselected.
                    if (currentFragment == null) {
                        if (homeMapTl.getTabAt(0) != null) {
                            homeMapTl.getTabAt(0).select();
                        }
                    } else {
                        if (homeMapTl.getTabCount() >= getPosition()) {
                            homeMapTl.getTabAt(getPosition()).select();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first entry whose value maps to currentFragment, using the same
     * mapping as getFragment, or 0 when none matches. Example: values [taxi, special] with the
     * "special" fragment shown returns 1. Because "custom" and "country" both map to
     * dzBusFragment, the first of them in the list wins.
     */
    private int getPosition() {
        int position = 0;
        for (int i = 0; i < homeInfoList.size(); i++) {
            if ((currentFragment == zhuancheFragment && TextUtils.equals(homeInfoList.get(i).getValue(), "special")) ||
                    (currentFragment == taxiFragment && TextUtils.equals(homeInfoList.get(i).getValue(), "taxi")) ||
                    (currentFragment == cityLineFragment && TextUtils.equals(homeInfoList.get(i).getValue(), "cityline")) ||
                    (currentFragment == dzBusFragment && (TextUtils.equals(homeInfoList.get(i).getValue(), "custom") ||
                            TextUtils.equals(homeInfoList.get(i).getValue(), "country"))) ||
                    (currentFragment == airLineFragment && TextUtils.equals(homeInfoList.get(i).getValue(), "airline")) ||
                    (currentFragment == PincheFragment && TextUtils.equals(homeInfoList.get(i).getValue(), "carpool"))) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Returns null for an unknown value and also for a known value whose fragment could not be
     * created in initFragment.
     */
    private RxBaseFragment getFragment() {
        if (TextUtils.equals(homeInfo.getValue(), "special")) {
            return zhuancheFragment;
        } else if (TextUtils.equals(homeInfo.getValue(), "taxi")) {
            return taxiFragment;
        } else if (TextUtils.equals(homeInfo.getValue(), "cityline")) {
            return cityLineFragment;
        } else if (TextUtils.equals(homeInfo.getValue(), "custom") ||
                TextUtils.equals(homeInfo.getValue(), "country")) {
            return dzBusFragment;
        } else if (TextUtils.equals(homeInfo.getValue(), "carpool")) {
            return PincheFragment;
        } else if (TextUtils.equals(homeInfo.getValue(), "airline")) {
            return airLineFragment;
        } else {
            return null;
        }
    }

    private void changeFragment() {
        RxBaseFragment targetFragment = getFragment();
        // With no fragment, a toast is shown and the current fragment stays visible, even though
        // the tab row now shows the new tab as selected.
        if (targetFragment == null) {
            ToastUtil.showMessage(this, "业务正在重新梳理中,敬请期待...");
            return;
        }
        if (targetFragment == currentFragment) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A fragment is added to the container only once. Afterwards it is switched only with hide
        // and show, so its view and state survive tab changes.
        if (!targetFragment.isAdded()) {
            transaction.add(R.id.home_map_fl, targetFragment);
        }
        if (currentFragment != null) {
            transaction.hide(currentFragment);
            // The old fragment is told it is hidden before the new one is told it may be visible.
            currentFragment.onInvisible();
        }
        transaction.show(targetFragment).commit();
        currentFragment = targetFragment;
        currentFragment.onTryVisible();
        // The sex prompt applies only to the "special" fragment, so every switch rechecks it.
        showDialog();
    }

    private void showDialog() {
        // All conditions must hold: the "special" fragment is shown, the tab list is not empty,
        // currentState is 1, and the presenter reports no pending dialogs.
        if (currentFragment == zhuancheFragment && homeInfoList != null && !homeInfoList.isEmpty()) {
            if (currentState == 1 && presenter.getDialogListSize() == 0) {
                String userInfo = XApp.getMyPreferences().getString("userInfo", "");
                if (userInfo != null && !TextUtils.isEmpty(userInfo)) {
                    // The saved JSON user info under key "userInfo" is parsed. Nothing is shown
                    // when that preference is empty.
                    PassengerInfoResult result = new Gson().fromJson(userInfo, PassengerInfoResult.class);
                    // ask for the sex when it is not set yet
                    if (result.sex == 3 || result.sex == 0) {
                        // One dialog instance is reused, and the isShowing check keeps repeated
                        // calls from stacking it.
                        if (dialog == null) {
                            dialog = new SexInfoDialog(this, null, true);
                        }
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onTimerChange() {
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. After that, the "special" and "taxi" fragments handle
        // back by clicking their own click view instead of leaving the activity.
        if (homeDrawer.isDrawerOpen(Gravity.START)) {
            homeDrawer.closeDrawer(Gravity.START);
        } else {
            if (currentFragment != null && (currentFragment == zhuancheFragment || currentFragment == taxiFragment)) {
                currentFragment.getClickView().performClick();
            } else {
                finishActivity();
            }
        }
    }

    public void reflex(final TabLayout tabLayout) {
        final HomeMapActivity activity = this;
        // size each tab to its text width, with margins between tabs
        tabLayout.post(() -> {
            try {
                LinearLayout mTabStrip = (LinearLayout) tabLayout.getChildAt(0);
                // The px value of 16dp. The second value is twice that, 32dp, despite the variable
                // names.
                int dp10 = ScreenUtils.dip2px(activity, 16);
                int dp20 = dp10 * 2;
                for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                    View tabView = mTabStrip.getChildAt(i);

                    Field mTextViewField = tabView.getClass().getDeclaredField("mTextView");
                    mTextViewField.setAccessible(true);

                    TextView mTextView = (TextView) mTextViewField.get(tabView);

                    tabView.setPadding(0, 0, 0, 0);

                    // An unlaid-out text has width 0. In that case it is measured with unspecified
                    // specs to get its natural width.
                    int width = mTextView.getWidth();
                    if (width == 0) {
                        mTextView.measure(0, 0);
                        width = mTextView.getMeasuredWidth();
                    }

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                    params.width = width;
                    // With three tabs: the first gets left 16dp and right 32dp, the middle gets
                    // right 32dp, and the last gets right 16dp. A single tab gets 16dp on both
                    // sides. Only the first tab's leftMargin is set here.
                    if (i == 0) {
                        params.leftMargin = dp10;
                    }
                    if (i == mTabStrip.getChildCount() - 1) {
                        params.rightMargin = dp10;
                    } else {
                        params.rightMargin = dp20;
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
    public void setRegion(boolean isEmpty) {
        CompanyInfo companyInfo = EmUtil.getCompanyInfo();
        // The title comes from the company area when set, otherwise from the district of the last
        // known location.
        if (TextUtils.isEmpty(companyInfo.area)) {
            cusToolbar.setTitle(EmUtil.getLastLoc().district);
        } else {
            cusToolbar.setTitle(companyInfo.area);
        }
        // With no tab entries, the dispatch panel replaces the tab row and the "special" fragment
        // is shown through a HomeInfo built on the spot.
        if (isEmpty) {
            homeMapDispatch.setVisibility(View.VISIBLE);
            homeMapTl.setVisibility(View.GONE);
            if (currentFragment == zhuancheFragment) {
                currentFragment.onTryVisible();
            } else {
                homeInfo = new HomeInfo();
                homeInfo.setValue("special");
                changeFragment();
            }
        } else {
            homeMapDispatch.setVisibility(View.GONE);
            homeMapTl.setVisibility(View.VISIBLE);
            // With tabs, the fragment chosen by setTabLayout is told it may be visible and the sex
            // prompt is rechecked.
            if (currentFragment != null) {
                currentFragment.onTryVisible();
                showDialog();
            }
        }
    }

    @Override
    public void stopRefresh() {

    }

    @Override
    public void setBannerList(List<AdvInfo> bannerList) {
        lunBo();
    }

    @Override
    public void setInfo(PassengerInfoResult passengerInfo) {
        super.setInfo(passengerInfo);
        // The base class has just taken the new passenger info, which may change the saved sex, so
        // the prompt is rechecked.
        showDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observers are registered only while the activity is started. onStop removes them again
        // and also cancels the timer.
        LocReceiver.getInstance().addObserver(this);
        MessageReceiver.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelTimer();
        LocReceiver.getInstance().deleteObserver(this);
        MessageReceiver.getInstance().deleteObserver(this);
    }

    @Override
    public void receiveLoc(EmLoc loc) {
        // Only the "special" and "taxi" fragments receive locations, and only once they have been
        // added to the container.
        if (zhuancheFragment != null && zhuancheFragment.isAdded()) {
            zhuancheFragment.receiveLoc(loc);
        }
        if (taxiFragment != null && taxiFragment.isAdded()) {
            taxiFragment.receiveLoc(loc);
        }
    }

    @Override
    public void onOrderStatusChange(long orderId, int status, String orderType) {
        // Order-status changes follow the same rule as locations: only the added "special" and
        // "taxi" fragments get them.
        if (zhuancheFragment != null && zhuancheFragment.isAdded()) {
            zhuancheFragment.onOrderStatusChange(orderId, status, orderType);
        }
        if (taxiFragment != null && taxiFragment.isAdded()) {
            taxiFragment.onOrderStatusChange(orderId, status, orderType);
        }
    }

    @Override
    public void onDriverLocChange(long orderId, double driverLat, double driverLng, float angle, String code) {

    }
}
