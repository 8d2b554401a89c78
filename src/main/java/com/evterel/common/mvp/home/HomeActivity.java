/*
 * Shows the home screen: a banner pager with a dot indicator laid over it in a frame layout, above
 * a four-column pull-to-refresh grid of home entries. initViews builds both, so it must run before
 * any presenter callback touches them. HomePresenter pushes data in through setBannerList and
 * setHomeInfo, and each of these rebuilds only when the incoming list is not equal to the one
 * shown.
 */
package com.evterel.common.mvp.home;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evterel.common.JumpUtil;
import com.evterel.common.R;
import com.evterel.common.activity.BaseHomeActivity;
import com.evterel.common.adapter.AdvPagerAdapter;
import com.evterel.common.adapter.HomeAdapter;
import com.evterel.common.entity.AdvInfo;
import com.evterel.common.entity.HomeInfo;
import com.evterel.common.widget.BusinessDecoration;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.utils.DensityUtil;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.widget.SwipeRecyclerView;

import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.circlenavigator.CircleNavigator;

public class HomeActivity extends BaseHomeActivity {
    private AdvPagerAdapter advPagerAdapter;

    private ViewPager viewPager;
    private MagicIndicator magicIndicator;

    private HomeAdapter adapter;
    private SwipeRecyclerView selectRv;
    private LinearLayout homeLl;
    private FrameLayout famelayout;

    /**
     * Each base-class timer tick advances the banner pager through changeViewPager.
     */
    @Override
    protected void onTimerChange() {
        changeViewPager(viewPager, advPagerAdapter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_common_home;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        famelayout = (FrameLayout) findViewById(R.id.frame_layout);
        homeLl = findViewById(R.id.home_ll);
        selectRv = findViewById(R.id.business_recycler);

        // The order matters here: initViewPager needs famelayout and initRecyclerView needs
        // selectRv, and both are found just above.
        initViewPager();
        initRecyclerView();
    }

    /**
     * Keeps the grid's sex state in step with the base class. The null check skips the adapter
     * when it has not been created yet.
     */
    @Override
    public void setState(int sexType) {
        super.setState(sexType);
        if (adapter != null) {
            adapter.setSexState(sexType);
        }
    }

    /**
     * 初始化广告栏
     */
    private void initViewPager() {
        viewPager = new ViewPager(HomeActivity.this);

        int margin = DensityUtil.dp2px(HomeActivity.this, 10);

        // The pager spans the screen width minus a margin on each side and is two thirds as tall
        // as it is wide. For example, a 1080 px screen with 10 dp = 30 px gives width 1020 and
        // height 680.
        int width = DensityUtil.getScreenWidth(HomeActivity.this) - margin * 2;
        int height = (int) (width / 3.0F * 2.0F);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                width, height
        );

        layoutParams.bottomMargin = margin;
        layoutParams.topMargin = margin;

        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;

        // The pager is added first so that the indicator added next is drawn above it in the frame
        // layout.
        famelayout.addView(viewPager, layoutParams);

        magicIndicator = new MagicIndicator(this);
        FrameLayout.LayoutParams indiParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                DensityUtil.dp2px(HomeActivity.this, 40)
        );
        // A 40 dp strip pinned to the bottom centre, lying over the lower edge of the pager.
        indiParam.gravity = Gravity.BOTTOM | Gravity.CENTER;
        famelayout.addView(magicIndicator, indiParam);

        advPagerAdapter = new AdvPagerAdapter(false);
        viewPager.setAdapter(advPagerAdapter);
    }

    @Override
    public void initRecyclerView() {

        findViewById(R.id.home_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JumpUtil.jumpToRegionSelect(HomeActivity.this);
            }
        });

        // Only pull-to-refresh is used, and each refresh asks the presenter to reload the home
        // entries, so onLoadMore stays empty.
        selectRv.setLoadMoreEnable(false);
        selectRv.setRefreshEnable(true);
        selectRv.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                presenter.loadHomeInfo();
            }

            @Override
            public void onLoadMore() {

            }
        });

        GridLayoutManager gridLayoutManager = new GridLayoutManager(
                this,
                4
        );
        selectRv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        selectRv.setLayoutManager(gridLayoutManager);
        adapter = new HomeAdapter(this, R.layout.home_item);
        selectRv.setAdapter(adapter);
        // Seeds the adapter with the state known at creation. Later changes arrive through
        // setState.
        adapter.setSexState(currentState);
        // The decoration is given the same column count, 4, as the grid layout manager.
        selectRv.getRecyclerView().addItemDecoration(new BusinessDecoration(this, 4));
    }

    /**
     * Ends the refresh animation. The presenter calls this after both a successful and a failed
     * loadHomeInfo.
     */
    @Override
    public void stopRefresh() {
        selectRv.complete();
    }

    @Override
    public void setHomeInfo(List<HomeInfo> homeInfos) {
        // An empty list switches to the empty layout before any data is set.
        setRegion(homeInfos.isEmpty());
        // The check uses List.equals, so a refresh that returns identical entries leaves the
        // adapter untouched.
        if (!adapter.getData().equals(homeInfos)) {
            adapter.setNewData(homeInfos);
        }
    }

    @Override
    public void setBannerList(List<AdvInfo> bannerList) {
        // Relies on AdvInfo.equals. An unchanged list skips resetting the adapter, the indicator
        // and lunBo.
        if (!advPagerAdapter.getAdvInfos().equals(bannerList)) {
            advPagerAdapter.setAdvInfos(bannerList);

            // One banner or none needs no dots.
            if (bannerList.size() <= 1) {
                magicIndicator.setVisibility(View.GONE);
            } else {
                magicIndicator.setVisibility(View.VISIBLE);
            }
            initIndicator(bannerList.size());
            lunBo();
        }
    }

    /**
     * Builds a fresh navigator on each call so its circle count matches the new banner count. It
     * then marks page 0 as selected and binds the indicator to the pager so that swipes move the
     * dots.
     */
    public void initIndicator(int size) {
        CircleNavigator circleNavigator = new CircleNavigator(this);
        circleNavigator.setCircleCount(size);
        circleNavigator.setCircleColor(Color.WHITE);
        magicIndicator.setNavigator(circleNavigator);
        magicIndicator.onPageSelected(0);
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    @Override
    public void setRegion(boolean empty) {
        CompanyInfo companyInfo = EmUtil.getCompanyInfo();

        // The company area wins. An empty area falls back to the district of the last known
        // location.
        if (TextUtils.isEmpty(companyInfo.area)) {
            cusToolbar.setTitle(EmUtil.getLastLoc().district);
        } else {
            cusToolbar.setTitle(companyInfo.area);
        }

        // When empty, homeLl replaces the grid. Exactly one of the two is visible.
        if (empty) {
            selectRv.setVisibility(View.GONE);
            homeLl.setVisibility(View.VISIBLE);
        } else {
            selectRv.setVisibility(View.VISIBLE);
            homeLl.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer. It leaves the screen only when the drawer is already
        // closed.
        if (homeDrawer.isDrawerOpen(Gravity.START)) {
            homeDrawer.closeDrawer(Gravity.START);
        } else {
            finishActivity();
        }
    }

    /**
     * This screen ignores the driver location, order status, location and dialog-dismiss
     * callbacks.
     */
    @Override
    public void onDriverLocChange(long orderId, double lat, double lng, float info, String locType) {

    }

    @Override
    public void onOrderStatusChange(long orderId, int status, String msg) {

    }

    @Override
    public void receiveLoc(EmLoc loc) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the refresh indicator each time the screen resumes.
        selectRv.setRefreshing(true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels the base-class timer each time the screen stops.
        cancelTimer();
    }

    @Override
    public void onDialogDismiss(int status) {
    }
}
