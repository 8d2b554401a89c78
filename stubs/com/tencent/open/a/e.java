// Stand-in for the QQ open SDK's logcat writer (com.tencent.open.a.e): the shared instance f.java
// sends every line to.
package com.tencent.open.a;

import android.util.Log;

public class e {
    public static final e a = new e();

    public void b(int level, Thread thread, long time, String tag, String msg, Throwable t) {
        int priority;
        switch (level) {
            case 1:
                priority = Log.VERBOSE;
                break;
            case 2:
                priority = Log.DEBUG;
                break;
            case 4:
                priority = Log.INFO;
                break;
            case 8:
                priority = Log.WARN;
                break;
            case 16:
                priority = Log.ERROR;
                break;
            default:
                priority = Log.INFO;
        }
        Log.println(priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
    }
}
