/*
 * Called by ProgressHandler when the user cancels its dialog.
 */
package com.evterel.component.network;

/**
 * 进度框被用户取消
 */
public interface ProgressDismissListener {
    void onProgressDismiss();
}
