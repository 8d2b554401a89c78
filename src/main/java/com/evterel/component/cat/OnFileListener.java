package com.evterel.component.cat;

/**
 * 文件访问回调 of {@link DumpObserver}
 */
public interface OnFileListener {
    void onEvent(int event, String path);
}
