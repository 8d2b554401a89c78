/*
 * Chains two page transformers for a ViewPager. Each transformPage call first runs the held
 * delegate, if non-null, and then the subclass's pageTransform. Because the subclass runs last,
 * any property both of them set ends with the subclass's value.
 */
package com.evterel.component.widget.transformer;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

abstract class BasePageTransformer implements ViewPager.PageTransformer {

    protected ViewPager.PageTransformer mPageTransformer = NonPageTransformer.INSTANCE;
    protected float DEFAULT_CENTER = 0.5f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        if (mPageTransformer != null) {
            mPageTransformer.transformPage(page, position);
        }
        pageTransform(page, position);
    }

    protected abstract void pageTransform(View page, float position);
}
