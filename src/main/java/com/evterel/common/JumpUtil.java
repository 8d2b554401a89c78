package com.evterel.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evterel.common.activity.HomeMapActivity;
import com.evterel.common.activity.LoginActivity;
import com.evterel.common.activity.RegionSelectActivity;
import com.evterel.common.mvp.home.HomeActivity;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.utils.EmUtil;

/**
 * Where the app goes next: the home screen, the login and the region choice.
 */
public class JumpUtil {

    /**
     * modeType of the stored company that selects the tab home with the business fragments; any
     * other value (tiles, or no company yet) opens the tile home.
     */
    public static final int MODE_TABS = 2;

    public static Class<? extends Activity> getJumpClass() {
        CompanyInfo companyInfo = EmUtil.getCompanyInfo();
        if (companyInfo != null && companyInfo.modeType == MODE_TABS) {
            return HomeMapActivity.class;
        }
        return HomeActivity.class;
    }

    public static void jumpToLogin(Context context) {
        start(context, LoginActivity.class);
    }

    public static void jumpToRegionSelect(Context context) {
        start(context, RegionSelectActivity.class);
    }

    private static void start(Context context, Class<? extends Activity> target) {
        Intent intent = new Intent(context, target);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
