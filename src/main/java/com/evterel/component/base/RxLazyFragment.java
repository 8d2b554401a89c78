/*
 * Runs as a ViewPager page whose first data load waits until the view exists and the page is shown
 * to the user. onViewCreated and setUserVisibleHint both lead to tryLazyLoad, so whichever of the
 * two comes last starts lazyLoad. isPrepared and isLoaded are both cleared in onDestroyView, so a
 * view that is built again loads again.
 */
package com.evterel.component.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evterel.component.rxmvp.RxManager;

/**
 * 懒加载 Fragment (pages of a ViewPager): the view {@link #getLayoutResId()} is inflated, then
 * {@link #finishCreateView(Bundle)} runs; {@link #lazyLoad()} runs once the page is both created
 * and shown to the user, once per created view.
 */
public abstract class RxLazyFragment extends Fragment {

    protected View parentView;

    protected RxManager mRxManager = new RxManager();

    /**
     * True only between onViewCreated and onDestroyView.
     */
    private boolean isPrepared;

    private boolean isLoaded;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parentView = inflater.inflate(getLayoutResId(), container, false);
        return parentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        finishCreateView(savedInstanceState);
        isPrepared = true;
        tryLazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        tryLazyLoad();
    }

    private void tryLazyLoad() {
        // Example: the hint turns true before the view exists, so nothing happens; onViewCreated
        // then finds all three conditions true and loads. isLoaded is set before lazyLoad runs, so
        // a call made from inside lazyLoad does not load a second time.
        if (isPrepared && getUserVisibleHint() && !isLoaded) {
            isLoaded = true;
            lazyLoad();
        }
    }

    public abstract int getLayoutResId();

    public abstract void finishCreateView(Bundle state);

    /**
     * 页面第一次可见时加载
     */
    protected void lazyLoad() {
    }

    /**
     * 加载数据
     */
    protected void loadData() {
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        // Searches the inflated view, so it works only after onCreateView; with the unchecked
        // cast, a wrong T fails where the caller assigns the result.
        return (T) parentView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        isPrepared = false;
        // Cleared together with isPrepared, so the next view of this same instance loads its data
        // again.
        isLoaded = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mRxManager.clear();
        super.onDestroy();
    }
}
