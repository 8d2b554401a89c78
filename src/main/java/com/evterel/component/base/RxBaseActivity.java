package com.evterel.component.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.evterel.component.rxmvp.RxManager;

/**
 * 页面基类: onCreate inflates {@link #getLayoutId()} (0 = no layout), then calls
 * {@link #initViews(Bundle)} and then {@link #initToolBar()}. Subscriptions added to
 * {@link #mRxManager} are cancelled when the page is destroyed.
 */
public abstract class RxBaseActivity extends AppCompatActivity {

    protected RxManager mRxManager = new RxManager();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
        }
        initViews(savedInstanceState);
        initToolBar();
    }

    /**
     * 布局id
     */
    public abstract int getLayoutId();

    /**
     * 初始化控件, after the layout is set
     */
    public abstract void initViews(Bundle savedInstanceState);

    /**
     * 是否可以侧滑返回
     */
    public abstract boolean isEnableSwipe();

    /**
     * 初始化标题栏, after {@link #initViews(Bundle)}
     */
    public void initToolBar() {
    }

    /**
     * 初始化列表, for pages that have one (they call it themselves)
     */
    public void initRecyclerView() {
    }

    @Override
    protected void onDestroy() {
        mRxManager.clear();
        super.onDestroy();
    }
}
