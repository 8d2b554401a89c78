// Stand-in for the QQ open SDK's log file settings (com.tencent.open.a.b), as f.java builds it.
package com.tencent.open.a;

import java.io.File;

public class b {
    final File dir;
    final int bufferSize;
    final int maxFiles;
    final int maxFileSize;
    final String name;
    final long keepTime;
    final int maxLines;
    final String ext;
    final long period;

    public b(File dir, int bufferSize, int maxFiles, int maxFileSize, String name, long keepTime,
             int maxLines, String ext, long period) {
        this.dir = dir;
        this.bufferSize = bufferSize;
        this.maxFiles = maxFiles;
        this.maxFileSize = maxFileSize;
        this.name = name;
        this.keepTime = keepTime;
        this.maxLines = maxLines;
        this.ext = ext;
        this.period = period;
    }

    File file() {
        return new File(dir, name + ext);
    }
}
