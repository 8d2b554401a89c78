// Stand-in for the QQ open SDK's file log writer (com.tencent.open.a.a): buffers lines and
// appends them to the log file of its settings.
package com.tencent.open.a;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class a {
    private final b settings;
    private final StringBuilder buffer = new StringBuilder();
    private long lastWrite = System.currentTimeMillis();
    private boolean closed;

    public a(b settings) {
        this.settings = settings;
    }

    /** Writes one line; the buffer goes to the file when full or when the period has passed. */
    public synchronized void b(int level, Thread thread, long time, String tag, String msg, Throwable t) {
        if (closed) {
            return;
        }
        buffer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time)))
                .append(' ').append(level).append('/').append(tag)
                .append(" [").append(thread == null ? "" : thread.getName()).append("] ")
                .append(msg).append('\n');
        if (t != null) {
            buffer.append(Log.getStackTraceString(t)).append('\n');
        }
        if (buffer.length() >= settings.bufferSize || time - lastWrite >= settings.period) {
            a();
        }
    }

    /** Writes the buffered lines to the file. */
    public synchronized void a() {
        if (buffer.length() == 0) {
            return;
        }
        File file = settings.file();
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileWriter writer = new FileWriter(file, file.length() < settings.maxFileSize)) {
            writer.write(buffer.toString());
        } catch (IOException ignored) {
            // No log file can be written here; the lines are dropped.
        }
        buffer.setLength(0);
        lastWrite = System.currentTimeMillis();
    }

    /** Closes the writer; later lines are ignored. */
    public synchronized void b() {
        a();
        closed = true;
    }
}
