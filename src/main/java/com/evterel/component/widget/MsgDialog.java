/*
 * Builder collects a title, a message and up to two button labels with listeners, and create()
 * passes them to an AlertDialog.Builder, adding each button only when its label was given.
 * Listeners of the no-argument OnClickListener interface are adapted by wrap into DialogInterface
 * listeners that ignore the dialog and button arguments. MsgDialog then exposes show, dismiss and
 * the cancel settings of the one AlertDialog it holds.
 */
package com.evterel.component.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

/**
 * A message dialog with up to two buttons, built with {@link Builder}. It wraps an AlertDialog so
 * that setCancelable can return the dialog for chaining. A button closes the dialog, then runs
 * its listener.
 */
public class MsgDialog {

    public interface OnClickListener {
        void onClick();
    }

    private final AlertDialog dialog;

    private MsgDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * One flag covers both back-button cancelling and touches outside the dialog.
     */
    public MsgDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Dismissing only while showing makes a repeated dismiss call do nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static class Builder {

        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            // Routes through the DialogInterface overload, so both overloads store the button the
            // same way.
            return setPositiveButton(text, wrap(listener));
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = wrap(listener);
            return this;
        }

        /**
         * A null listener is allowed: the wrapper still exists, so the button is added and only
         * closes the dialog.
         */
        private static DialogInterface.OnClickListener wrap(OnClickListener listener) {
            return (dialogInterface, which) -> {
                if (listener != null) {
                    listener.onClick();
                }
            };
        }

        public MsgDialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The title is set only when non-empty, so a null or empty title adds no title text.
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            // The message is passed as is, even when it was never set.
            builder.setMessage(message);
            // Buttons whose label was never given are left out, so a dialog can have zero, one or
            // two buttons.
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            return new MsgDialog(builder.create());
        }
    }
}
