package com.evterel.component.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import rx.Subscriber;
import rx.subscriptions.Subscriptions;

/**
 * 网络请求订阅者.
 * <p>
 * showProgress shows a progress dialog (on an activity) while the request runs; cancelable lets the
 * user cancel that dialog, which also cancels the request. On success the listener's onNext gets
 * the result. On failure a {@link HaveErrSubscriberListener} gets onError with the server's code
 * ({@link ApiException}) or {@link ErrCode#NET_ERR}; any other listener leaves the failure to a
 * toast of the message.
 */
public class MySubscriber<T> extends Subscriber<T> implements ProgressDismissListener {

    /**
     * 只处理成功结果
     */
    public interface SimpleSubscriberNext<T> extends MySubscriberListener<T> {
    }

    /**
     * 只处理成功结果
     */
    public interface OnNext<T> extends MySubscriberListener<T> {
    }

    private final Context context;
    private final boolean showProgress;
    private final MySubscriberListener<T> listener;
    private ProgressHandler progressHandler;

    public MySubscriber(Context context, boolean showProgress, boolean cancelable,
                        MySubscriberListener<T> listener) {
        this.context = context;
        this.showProgress = showProgress;
        this.listener = listener;
        if (showProgress) {
            progressHandler = new ProgressHandler(context, this, cancelable);
            // A request cancelled from outside (e.g. the screen is closed) takes its dialog along.
            add(Subscriptions.create(this::dismissProgressDialog));
        }
    }

    private void showProgressDialog() {
        if (progressHandler != null) {
            progressHandler.obtainMessage(ProgressHandler.SHOW_PROGRESS_DIALOG).sendToTarget();
        }
    }

    private void dismissProgressDialog() {
        if (progressHandler != null) {
            progressHandler.obtainMessage(ProgressHandler.DISMISS_PROGRESS_DIALOG).sendToTarget();
            progressHandler = null;
        }
    }

    @Override
    public void onStart() {
        if (showProgress) {
            showProgressDialog();
        }
    }

    @Override
    public void onCompleted() {
        dismissProgressDialog();
    }

    @Override
    public void onError(Throwable e) {
        dismissProgressDialog();
        int code;
        String msg;
        if (e instanceof ApiException) {
            code = ((ApiException) e).getCode();
            msg = e.getMessage();
            if (TextUtils.isEmpty(msg)) {
                msg = ErrCode.UNKNOWN_ERR.getMsg();
            }
        } else {
            code = ErrCode.NET_ERR.getCode();
            msg = ErrCode.NET_ERR.getMsg();
            if (e != null) {
                e.printStackTrace();
            }
        }
        if (listener instanceof HaveErrSubscriberListener) {
            ((HaveErrSubscriberListener<T>) listener).onError(code);
        } else {
            showToast(msg);
        }
    }

    @Override
    public void onNext(T t) {
        if (listener != null) {
            listener.onNext(t);
        }
    }

    /**
     * 用户取消了进度框, so the request is no longer wanted.
     */
    @Override
    public void onProgressDismiss() {
        if (!isUnsubscribed()) {
            unsubscribe();
        }
    }

    private void showToast(final String msg) {
        if (context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
        }
    }
}
