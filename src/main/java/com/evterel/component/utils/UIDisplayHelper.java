package com.evterel.component.utils;

import android.content.res.Resources;

public class UIDisplayHelper {

    /**
     * dp to px with the system display metrics (no Context needed).
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
