// Stand-in for the QQ open SDK's device helpers (com.tencent.open.utils.d), as f.java reads them.
package com.tencent.open.utils;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class d {

    /** Device description written at the head of the log. */
    public static String b() {
        return "MODEL:" + Build.MODEL + " SDK:" + Build.VERSION.SDK_INT + " RELEASE:" + Build.VERSION.RELEASE;
    }

    /** Internal directory for the log when external storage is short. */
    public static File c() {
        return Environment.getDataDirectory();
    }
}
