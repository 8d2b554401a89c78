package com.garvoza.dzbus.view;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * A BottomSheetBehavior whose scrolling child is the one on the ViewPager page in view, not the
 * first one in the view tree. After a page change, {@link #updateScrollingChild()} makes the sheet
 * follow the new page.
 */
public class ViewPagerBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * The support library (27.0.2) keeps the scrolling child in this package-private field and
     * fills it on each layout.
     */
    private static Field scrollingChildField;

    private WeakReference<V> sheetRef;

    public ViewPagerBottomSheetBehavior() {
    }

    public ViewPagerBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        boolean handled = super.onLayoutChild(parent, child, layoutDirection);
        sheetRef = new WeakReference<>(child);
        updateScrollingChild();
        return handled;
    }

    /**
     * Takes the scrolling view of the page now shown as the sheet's scrolling child.
     */
    public void updateScrollingChild() {
        V sheet = sheetRef == null ? null : sheetRef.get();
        if (sheet == null) {
            return;
        }
        try {
            if (scrollingChildField == null) {
                Field field = BottomSheetBehavior.class.getDeclaredField("mNestedScrollingChildRef");
                field.setAccessible(true);
                scrollingChildField = field;
            }
            scrollingChildField.set(this, new WeakReference<>(findScrollingChild(sheet)));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private View findScrollingChild(View view) {
        if (ViewCompat.isNestedScrollingEnabled(view)) {
            return view;
        }
        if (view instanceof ViewPager) {
            View page = currentPage((ViewPager) view);
            return page == null ? null : findScrollingChild(page);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View scrollingChild = findScrollingChild(group.getChildAt(i));
                if (scrollingChild != null) {
                    return scrollingChild;
                }
            }
        }
        return null;
    }

    /**
     * The page of the current item: pages of full width lie side by side, the current one at
     * currentItem times (page width + margin).
     */
    private static View currentPage(ViewPager pager) {
        int pageWidth = pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
        int left = pager.getPaddingLeft() + pager.getCurrentItem() * (pageWidth + pager.getPageMargin());
        View page = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof ViewPager.LayoutParams && ((ViewPager.LayoutParams) lp).isDecor) {
                continue;
            }
            int distance = Math.abs(child.getLeft() - left);
            if (distance < best) {
                best = distance;
                page = child;
            }
        }
        return page;
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> ViewPagerBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof ViewPagerBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with ViewPagerBottomSheetBehavior");
        }
        return (ViewPagerBottomSheetBehavior<V>) behavior;
    }
}
