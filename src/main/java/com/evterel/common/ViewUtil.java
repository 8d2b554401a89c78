/*
 * Builds and shows a focusable dropdown popup below an anchor view. Its single item opens the
 * feedback screen, passing the order id as a long in the "orderId" extra.
 */
package com.evterel.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evterel.common.activity.FeedBackActivity;

/**
 * Small popups shared by the order screens.
 */
public class ViewUtil {

    /**
     * Shows the "more" menu of an order under anchor; its item opens the feedback form for the
     * order.
     */
    public static PopupWindow showFeedBackPopupWindow(Context context, View anchor, long orderId) {
        View content = LayoutInflater.from(context).inflate(R.layout.popup_order_more, null, false);
        PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The popup has a background and accepts outside touches, so a touch outside it closes it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.common_popup_bg)));
        popupWindow.setOutsideTouchable(true);
        content.findViewById(R.id.popup_feedback_tv).setOnClickListener(v -> {
            // The popup is closed before the feedback screen is started.
            popupWindow.dismiss();
            Intent intent = new Intent(context, FeedBackActivity.class);
            intent.putExtra("orderId", orderId);
            context.startActivity(intent);
        });
        popupWindow.showAsDropDown(anchor);
        // The popup is returned so the caller can dismiss it, for example when its screen closes.
        return popupWindow;
    }
}
