package com.evterel.component.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.evterel.component.R;

/**
 * A dialog showing a layout. The constructor inflates the layout and calls initData with it
 * before returning, so a subclass's views are bound as soon as it is constructed. The id lets a
 * queue of dialogs find the one on screen.
 */
public abstract class CommonDialog extends Dialog {

    private long id;

    public CommonDialog(@NonNull Context context, @LayoutRes int layoutRes) {
        super(context, R.style.ComponentCommonDialog);
        View contentView = LayoutInflater.from(context).inflate(layoutRes, null, false);
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        initData(contentView);
    }

    public abstract void initData(View contentView);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
