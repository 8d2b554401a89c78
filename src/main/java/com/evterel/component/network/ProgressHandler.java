/*
 * Bound to the main looper, so show and dismiss messages posted from any thread touch the
 * ProgressDialog only on the UI thread. The dialog is built on the first show and dropped on
 * dismiss, so a show after a dismiss builds a new one. Only a context that is an Activity and is
 * not finishing gets a dialog; with any other context, show does nothing.
 */
package com.evterel.component.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 请求进度框: SHOW_PROGRESS_DIALOG shows it, DISMISS_PROGRESS_DIALOG hides it; always on the main
 * thread. A cancelable dialog tells the listener when the user cancels it.
 */
public class ProgressHandler extends Handler {

    public static final int SHOW_PROGRESS_DIALOG = 1;
    public static final int DISMISS_PROGRESS_DIALOG = 2;

    private final Context context;
    private final ProgressDismissListener dismissListener;
    private final boolean cancelable;

    /**
     * Null until the first show and again after each dismiss.
     */
    private ProgressDialog progressDialog;

    public ProgressHandler(Context context, ProgressDismissListener dismissListener, boolean cancelable) {
        super(Looper.getMainLooper());
        this.context = context;
        this.dismissListener = dismissListener;
        this.cancelable = cancelable;
    }

    private void showProgressDialog() {
        // A dialog needs a live activity window.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("加载中...");
            progressDialog.setCancelable(cancelable);
            // Only the back key can cancel the dialog; a touch outside it cannot.
            progressDialog.setCanceledOnTouchOutside(false);
            if (cancelable) {
                // The cancel listener fires only when the user cancels, not on dismiss, so closing
                // the dialog from code does not unsubscribe the request.
                progressDialog.setOnCancelListener(dialog -> {
                    if (dismissListener != null) {
                        dismissListener.onProgressDismiss();
                    }
                });
            }
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()
                    && !(context instanceof Activity && ((Activity) context).isFinishing())) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case SHOW_PROGRESS_DIALOG:
                showProgressDialog();
                break;
            case DISMISS_PROGRESS_DIALOG:
                dismissProgressDialog();
                break;
            // Any other message code is ignored.
            default:
                break;
        }
    }
}
