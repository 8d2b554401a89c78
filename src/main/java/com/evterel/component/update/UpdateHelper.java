package com.evterel.component.update;

import android.content.Context;

/**
 * 版本更新检查, started by the constructor. No update source is configured for this build, so the
 * check answers "no new version" at once.
 */
public class UpdateHelper {

    public interface OnNextListener {
        /**
         * 有新版本, and the user chose to go on
         */
        void onNext();

        /**
         * 没有新版本
         */
        void onNoVersion();
    }

    public UpdateHelper(Context context, OnNextListener listener) {
        if (listener != null) {
            listener.onNoVersion();
        }
    }
}
