package com.evterel.component.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

/**
 * A bottom sheet showing the given view. The constructor sets it as the content and calls
 * initLayout with it, so the subclass binds its buttons before show().
 */
public abstract class DistanceBottomSheetDialog extends BottomSheetDialog {

    public DistanceBottomSheetDialog(@NonNull Context context, View contentView) {
        super(context);
        setContentView(contentView);
        initLayout(contentView);
    }

    public abstract void initLayout(View view);
}
