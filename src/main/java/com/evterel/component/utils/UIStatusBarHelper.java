package com.evterel.component.utils;

import android.content.Context;

public class UIStatusBarHelper {

    /**
     * Status bar height in px; 25dp when the system does not tell.
     */
    public static int getStatusbarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            int height = context.getResources().getDimensionPixelSize(id);
            if (height > 0) {
                return height;
            }
        }
        return (int) (25 * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
