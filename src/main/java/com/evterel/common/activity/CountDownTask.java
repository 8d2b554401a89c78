/*
 * Runs the SMS-code button cooldown on a Timer thread. Each run lowers the activity's count and
 * posts the new label to the UI thread. Once count reaches 0, it stops the timer and makes the
 * button clickable again.
 */
package com.evterel.common.activity;

import java.util.TimerTask;

class CountDownTask extends TimerTask {
    final IdentifyCodeActivity activity;

    CountDownTask(IdentifyCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Starting from 60, the first run (delay 0) shows "59 s" and the sixtieth shows "0 s". The
        // next run, about 60 seconds after the start, takes the else branch.
        if (activity.count > 0) {
            activity.count--;
            activity.runOnUiThread(() -> {
                activity.get_identify_code_tv.setClickable(false);
                activity.get_identify_code_tv.setText((activity.count) + " s");
            });
        } else {
            activity.cancelTimer();
            activity.runOnUiThread(() -> {
                activity.get_identify_code_tv.setText("获取验证码");
                activity.get_identify_code_tv.setClickable(true);
            });
        }
    }
}
