/*
 * A bottom-sheet dialog that puts a fresh ViewPagerBottomSheetBehavior on the sheet each time
 * content is set. It also cancels the dialog when that behavior reaches the hidden state. The
 * cancelable flag is kept in a field, so a setCancelable call made before any content exists still
 * sets the hideable value of the behavior created later.
 */
package com.garvoza.dzbus.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import com.garvoza.dzbus.R;

/**
 * A BottomSheetDialog whose sheet (R.id.design_bottom_sheet) moves with a
 * {@link ViewPagerBottomSheetBehavior}, so a sheet holding a ViewPager scrolls the page in view.
 * Like the dialog it extends, it cancels when the sheet is swiped away, if cancelable.
 */
public class ViewPagerBottomSheetDialog extends BottomSheetDialog {

    /**
     * Stays null until a setContentView call finds the sheet inside a CoordinatorLayout.
     */
    private ViewPagerBottomSheetBehavior<View> behavior;
    /**
     * Defaults to true, so the sheet can be swiped away unless setCancelable(false) is called.
     */
    private boolean cancelable = true;

    public ViewPagerBottomSheetDialog(@NonNull Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Content must be in place first; until then the sheet view may not exist and the behavior
        // swap would be skipped.
        useViewPagerBehavior();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        useViewPagerBehavior();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        useViewPagerBehavior();
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        this.cancelable = cancelable;
        // Keeps hideable matched to cancelable, so a non-cancelable dialog cannot be dragged into
        // the hidden state.
        if (behavior != null) {
            behavior.setHideable(cancelable);
        }
    }

    private void useViewPagerBehavior() {
        View sheet = getDelegate().findViewById(R.id.design_bottom_sheet);
        // If this returns early, the dialog keeps the behavior it inherited and the field keeps
        // its earlier value.
        if (sheet == null || !(sheet.getLayoutParams() instanceof CoordinatorLayout.LayoutParams)) {
            return;
        }
        // Each setContentView builds a new behavior and replaces whatever the sheet's layout
        // params held.
        behavior = new ViewPagerBottomSheetBehavior<>(getContext(), null);
        behavior.setHideable(cancelable);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Hidden is only reachable while hideable is true, so this cancel only fires
                    // for a cancelable dialog.
                    cancel();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        ((CoordinatorLayout.LayoutParams) sheet.getLayoutParams()).setBehavior(behavior);
    }
}
