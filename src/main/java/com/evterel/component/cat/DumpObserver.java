/*
 * Watches a path for file open and access events and forwards each one, on the observer's thread,
 * to an optional listener.
 */
package com.evterel.component.cat;

import android.os.FileObserver;
import android.support.annotation.Nullable;

public final class DumpObserver extends FileObserver {
    public OnFileListener mFileListener;

    DumpObserver(String path) {

        super(path, FileObserver.ACCESS | FileObserver.OPEN);
    }

    @Override
    public void onEvent(int event, @Nullable String path) {
        // Events that arrive before a listener is set are dropped.
        if (mFileListener != null) {
            mFileListener.onEvent(event, path);
        }
    }

    public void setOnFileListener(OnFileListener fileListener) {
        mFileListener = fileListener;
    }
}
