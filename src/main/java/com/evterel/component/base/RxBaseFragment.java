package com.evterel.component.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evterel.component.entity.EmLoc;
import com.evterel.component.rxmvp.RxManager;

/**
 * 首页业务 Fragment 基类: the view {@link #getLayoutResId()} is inflated into {@link #parentView},
 * then {@link #finishCreateView(Bundle)} runs. The host calls {@link #onTryVisible()} when it shows
 * the page and {@link #onInvisible()} when it hides it; {@link #onVisible()} runs once the view
 * exists (at once, or right after it has been created).
 */
public abstract class RxBaseFragment extends Fragment {

    public Activity activity;

    protected View parentView;

    protected RxManager mRxManager = new RxManager();

    private boolean isPrepared;

    private boolean pendingVisible;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        parentView = inflater.inflate(getLayoutResId(), container, false);
        return parentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        finishCreateView(savedInstanceState);
        isPrepared = true;
        if (pendingVisible) {
            pendingVisible = false;
            onVisible();
        }
    }

    public abstract int getLayoutResId();

    public abstract void finishCreateView(Bundle state);

    /**
     * 页面被显示
     */
    public void onTryVisible() {
        if (isPrepared) {
            onVisible();
        } else {
            pendingVisible = true;
        }
    }

    /**
     * 页面可见, with its view ready
     */
    public void onVisible() {
    }

    /**
     * 页面被隐藏
     */
    public void onInvisible() {
        pendingVisible = false;
    }

    /**
     * 返回键交给页面处理时被点击的控件
     */
    public View getClickView() {
        return parentView;
    }

    /**
     * 定位, forwarded by the host
     */
    public void receiveLoc(EmLoc loc) {
    }

    /**
     * 订单状态变化, forwarded by the host
     */
    public void onOrderStatusChange(long orderId, int status, String serviceType) {
    }

    /**
     * 司机位置变化, forwarded by the host
     */
    public void onDriverLocChange(long orderId, double lat, double lng, float bearing, String serviceType) {
    }

    @Override
    public void onDestroyView() {
        isPrepared = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mRxManager.clear();
        super.onDestroy();
    }
}
