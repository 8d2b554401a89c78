/*
 * Passes error messages straight on to the app's Log.e, which logs null as "null".
 */
package com.evterel.component.utils;

public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
