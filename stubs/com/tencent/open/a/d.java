// Stand-in for the QQ open SDK's log helpers (com.tencent.open.a.d): the level filter and the
// external storage space check that f.java reads.
package com.tencent.open.a;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class d {

    public static class a {
        /** Whether the level (a bit flag) passes the filter. */
        public static boolean a(int filter, int level) {
            return (filter & level) == level;
        }
    }

    public static class b {
        /** External storage, or null when it is not mounted. */
        public static c b() {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return null;
            }
            return new c(Environment.getExternalStorageDirectory());
        }
    }

    public static class c {
        private final File root;

        c(File root) {
            this.root = root;
        }

        /** Free bytes. */
        public long c() {
            try {
                return new StatFs(root.getPath()).getAvailableBytes();
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }
    }
}
