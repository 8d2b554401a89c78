package com.evterel.component.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterel.component.R;

/**
 * The app's title bar: an optional left icon (R.id.left_icon), a centred title (R.id.title) and
 * an optional right icon or right text. Every setter returns this so calls can be chained.
 */
public class CusToolbar extends RelativeLayout {

    private ImageView leftIcon;
    private TextView title;
    private ImageView rightIcon;
    private TextView rightText;

    public CusToolbar(Context context) {
        this(context, null);
    }

    public CusToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CusToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_cus_toolbar, this, true);
        leftIcon = findViewById(R.id.left_icon);
        title = findViewById(R.id.title);
        rightIcon = findViewById(R.id.right_icon);
        rightText = findViewById(R.id.right_text);
        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.cus_toolbar_bg));
        }
    }

    public CusToolbar setTitle(String text) {
        title.setText(text);
        return this;
    }

    public CusToolbar setTitle(@StringRes int resId) {
        title.setText(resId);
        return this;
    }

    /**
     * Shows the back arrow on the left with the given click listener.
     */
    public CusToolbar setLeftBack(View.OnClickListener listener) {
        return setLeftIcon(R.drawable.ic_cus_toolbar_back, listener);
    }

    public CusToolbar setLeftIcon(@DrawableRes int resId, View.OnClickListener listener) {
        leftIcon.setImageResource(resId);
        leftIcon.setOnClickListener(listener);
        leftIcon.setVisibility(VISIBLE);
        return this;
    }

    public CusToolbar setRightIcon(@DrawableRes int resId, View.OnClickListener listener) {
        rightIcon.setImageResource(resId);
        rightIcon.setOnClickListener(listener);
        rightIcon.setVisibility(VISIBLE);
        return this;
    }

    /**
     * Shows the text on the right; empty text hides it.
     */
    public CusToolbar setRightText(String text, View.OnClickListener listener) {
        rightText.setText(text);
        rightText.setOnClickListener(listener);
        rightText.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        return this;
    }

    public CusToolbar setTitleColor(@ColorRes int colorRes) {
        title.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        return this;
    }

    public CusToolbar setRightTextColor(@ColorRes int colorRes) {
        rightText.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        return this;
    }

    public CusToolbar setBackGroundColor(@ColorRes int colorRes) {
        setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
        return this;
    }

    /**
     * Replaces the background; null removes it.
     */
    public CusToolbar setBackGround(Drawable drawable) {
        setBackground(drawable);
        return this;
    }

    /**
     * Puts a drop-down arrow after the title, marking it as clickable for a choice.
     */
    public CusToolbar setDrawable() {
        Drawable arrow = ContextCompat.getDrawable(getContext(), R.drawable.ic_cus_toolbar_arrow_down);
        if (arrow != null) {
            int size = (int) (title.getTextSize() * 0.6f);
            arrow.setBounds(0, 0, size, size);
        }
        title.setCompoundDrawables(null, null, arrow, null);
        title.setCompoundDrawablePadding((int) (4 * getResources().getDisplayMetrics().density));
        return this;
    }

    /**
     * Selecting the title lets a long title scroll (marquee).
     */
    public CusToolbar setSelect(boolean select) {
        title.setSelected(select);
        return this;
    }
}
