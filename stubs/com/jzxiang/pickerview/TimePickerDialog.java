// Stand-in for the jzxiang pickerview (com.jzxiang.pickerview): a dialog with Android's date
// and/or time picker (per Type); its sure button hands the picked time, kept within the min and
// max if set, to the callback. The wheel look options are accepted and have no effect here.
package com.jzxiang.pickerview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

public class TimePickerDialog extends DialogFragment {

    private OnDateSetListener callBack;
    private String title = "";
    private String sureText = "OK";
    private String cancelText = "Cancel";
    private long minMillseconds;
    private long maxMillseconds;
    private long currentMillseconds = System.currentTimeMillis();
    private Type type = Type.ALL;
    private int themeColor;

    private DatePicker datePicker;
    private TimePicker timePicker;

    public TimePickerDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(clamp(currentMillseconds));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        datePicker = null;
        timePicker = null;
        if (type != Type.HOURS_MINS) {
            datePicker = new DatePicker(context);
            if (minMillseconds > 0) {
                datePicker.setMinDate(minMillseconds);
            }
            if (maxMillseconds > 0 && maxMillseconds >= minMillseconds) {
                datePicker.setMaxDate(maxMillseconds);
            }
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            content.addView(datePicker);
        }
        if (type != Type.YEAR_MONTH_DAY) {
            timePicker = new TimePicker(context);
            timePicker.setIs24HourView(true);
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
            content.addView(timePicker);
        }

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(sureText, (dialog, which) -> sure())
                .setNegativeButton(cancelText, null)
                .create();
    }

    /**
     * The theme colour only tints the sure and cancel button text here, whereas the library's own
     * layout paints its title bar with it.
     */
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null && themeColor != 0) {
            Button sure = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (sure != null) {
                sure.setTextColor(themeColor);
            }
            if (cancel != null) {
                cancel.setTextColor(themeColor);
            }
        }
    }

    /** The picked time: the picked date and/or time of day, the rest from the current time. */
    public long getCurrentMillSeconds() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(clamp(currentMillseconds));
        if (datePicker != null) {
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
        if (timePicker != null) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar.set(Calendar.MINUTE, timePicker.getMinute());
        }
        return clamp(calendar.getTimeInMillis());
    }

    private void sure() {
        if (callBack != null) {
            callBack.onDateSet(this, getCurrentMillSeconds());
        }
    }

    private long clamp(long millis) {
        if (minMillseconds > 0 && millis < minMillseconds) {
            millis = minMillseconds;
        }
        if (maxMillseconds > 0 && millis > maxMillseconds) {
            millis = maxMillseconds;
        }
        return millis;
    }

    public static class Builder {
        private final TimePickerDialog dialog = new TimePickerDialog();

        public Builder setCallBack(OnDateSetListener listener) {
            dialog.callBack = listener;
            return this;
        }

        public Builder setCancelStringId(String text) {
            dialog.cancelText = text;
            return this;
        }

        public Builder setSureStringId(String text) {
            dialog.sureText = text;
            return this;
        }

        public Builder setTitleStringId(String text) {
            dialog.title = text;
            return this;
        }

        public Builder setYearText(String text) {
            return this;
        }

        public Builder setMonthText(String text) {
            return this;
        }

        public Builder setDayText(String text) {
            return this;
        }

        public Builder setHourText(String text) {
            return this;
        }

        public Builder setMinuteText(String text) {
            return this;
        }

        public Builder setCyclic(boolean cyclic) {
            return this;
        }

        public Builder setMinMillseconds(long millseconds) {
            dialog.minMillseconds = millseconds;
            return this;
        }

        public Builder setMaxMillseconds(long millseconds) {
            dialog.maxMillseconds = millseconds;
            return this;
        }

        public Builder setCurrentMillseconds(long millseconds) {
            dialog.currentMillseconds = millseconds;
            return this;
        }

        public Builder setType(Type type) {
            dialog.type = type;
            return this;
        }

        public Builder setThemeColor(int color) {
            dialog.themeColor = color;
            return this;
        }

        public Builder setWheelItemTextNormalColor(int color) {
            return this;
        }

        public Builder setWheelItemTextSelectorColor(int color) {
            return this;
        }

        public Builder setWheelItemTextSize(int size) {
            return this;
        }

        public TimePickerDialog build() {
            return dialog;
        }
    }
}
