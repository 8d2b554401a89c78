package com.evterel.component.cat;

import android.content.Context;

/**
 * 应用校验: the running app must be this app (its package name); a repackaged copy fails.
 */
public class Cat {

    private static final String APP_PACKAGE = "com.calvinia.trip.android.client";

    private final Context context;

    public Cat(Context context) {
        this.context = context;
    }

    public boolean check() {
        return context != null && APP_PACKAGE.equals(context.getPackageName());
    }
}
