/*
 * A clickable text span that dials the telephone number in EmUtil.getCompanyInfo() when tapped, or
 * shows a toast if there is no number, and draws its text in the green color resource with no
 * underline.
 */
package com.garvoza.pinche;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.LogUtil;
import com.evterel.component.utils.PhoneUtil;
import com.evterel.component.utils.ToastUtil;

public class MyClickSpan extends ClickableSpan {

    private Context context;

    public MyClickSpan(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (EmUtil.getCompanyInfo() != null && !TextUtils.isEmpty(EmUtil.getCompanyInfo().telephone)) {
            // The context is cast to Activity, so this span must be built with an Activity; any
            // other Context throws ClassCastException here.
            PhoneUtil.call((Activity) context, EmUtil.getCompanyInfo().telephone);
        } else {
            ToastUtil.showMessage(context, "电话号码为空");
        }
    }

    /**
     * ClickableSpan does not declare this method; MyLinkMovementMethod calls it when a press lasts
     * at least the long-press timeout.
     */
    public void onLongClick(@NonNull View widget) {
        LogUtil.e("WeilanActivity", "spanLongClick");
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // The color is set after the superclass call, so it replaces the default link color and
        // the underline that super applies.
        ds.setColor(ContextCompat.getColor(context, R.color.colorGreen));
        ds.setUnderlineText(false);
    }
}
