package cn.projcet.hf.securitycenter.utils;

import android.content.Context;

/**
 * Hands toasts on to the component ToastUtil.
 */
public class ToastUtil {

    public static void showMessage(Context context, String msg) {
        com.evterel.component.utils.ToastUtil.showMessage(context, msg);
    }
}
