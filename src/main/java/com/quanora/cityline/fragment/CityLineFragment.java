/*
 * Home screen of the intercity line. It collects a start station and an end station from
 * SelectStationActivity and a day from a seven-item dialog, then opens BanciInfoActivity with
 * those three values. The query button stays disabled until both stations have returned from their
 * pickers. Login is checked both when picking a station and when querying, and a query is refused
 * while the two stations have the same id.
 */
package com.quanora.cityline.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.evterel.common.JumpUtil;
import com.evterel.component.base.RxBaseFragment;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.utils.ToastUtil;
import com.quanora.cityline.R;
import com.quanora.cityline.activity.BanciInfoActivity;
import com.quanora.cityline.activity.SelectStationActivity;
import com.quanora.cityline.entity.Station;

import java.util.Calendar;

/**
 * 城际专线首页: pick the start and end station and a day of the coming week, then list the
 * schedules of that day (BanciInfoActivity).
 */
public class CityLineFragment extends RxBaseFragment {

    /**
     * These request codes let onActivityResult tell which station slot the returned station fills.
     */
    public static final int REQUEST_START = 0x21;
    public static final int REQUEST_END = 0x22;

    /**
     * Days offered: today and the six after it, as BanciInfoActivity has seven day tabs.
     */
    private static final int DAYS = 7;

    TextView choseStart;
    TextView choseEnd;
    TextView choseTime;
    Button queryLine;

    Station startStation;
    Station endStation;

    /**
     * "MM月dd日", the form of BanciInfoActivity's tab labels.
     */
    private String day;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_cityline;
    }

    @Override
    public void finishCreateView(Bundle state) {
        // The views are looked up once; the listeners below depend on these fields.
        choseStart = parentView.findViewById(R.id.chose_start);
        choseEnd = parentView.findViewById(R.id.chose_end);
        choseTime = parentView.findViewById(R.id.chose_time);
        queryLine = parentView.findViewById(R.id.query_line);

        choseStart.setOnClickListener(v -> choseStation(0, REQUEST_START));
        choseEnd.setOnClickListener(v -> choseStation(1, REQUEST_END));

        // The day defaults to today, so querying works without opening the day dialog.
        setDay(System.currentTimeMillis());
        choseTime.setOnClickListener(v -> choseDay());

        // Enabled again in onActivityResult once both stations are set.
        queryLine.setEnabled(false);
        queryLine.setOnClickListener(v -> {
            // Login is checked again at query time, even though picking a station already requires
            // it.
            if (!EmUtil.getIsLogin()) {
                JumpUtil.jumpToLogin(getContext());
            } else if (startStation == null || endStation == null) {
                ToastUtil.showMessage(getContext(), "请选择上下车站点");
            } else if (startStation.id == endStation.id) {
                ToastUtil.showMessage(getContext(), "起点站不能与终点站为同一站点");
            } else {
                Intent intent = new Intent(getContext(), BanciInfoActivity.class);
                intent.putExtra("startStation", startStation);
                intent.putExtra("endStation", endStation);
                // The value has month and day only, with no year or weekday.
                intent.putExtra("day", day);
                startActivity(intent);
            }
        });
    }

    /**
     * flag 0 asks for the pickup station, 1 for the drop-off station.
     */
    private void choseStation(int flag, int requestCode) {
        // Without a login the picker is never opened, so neither station can be chosen.
        if (!EmUtil.getIsLogin()) {
            JumpUtil.jumpToLogin(getContext());
            return;
        }
        Intent intent = new Intent(getContext(), SelectStationActivity.class);
        intent.putExtra("flag", flag);
        startActivityForResult(intent, requestCode);
    }

    private void choseDay() {
        String[] items = new String[DAYS];
        long[] times = new long[DAYS];
        for (int i = 0; i < DAYS; i++) {
            // Each day is whole 24-hour steps from now; for example, i = 2 adds 172,800,000 ms.
            // The 24L makes the product a long.
            times[i] = System.currentTimeMillis() + i * 24L * 60 * 60 * 1000;
            items[i] = dayText(times[i]);
        }
        new AlertDialog.Builder(getContext())
                .setTitle("出发日期")
                .setItems(items, (dialog, which) -> setDay(times[which]))
                .show();
    }

    private void setDay(long millis) {
        // The stored day has no weekday, while the label shown to the user adds one.
        day = TimeUtil.getTime("MM月dd日", millis);
        choseTime.setText(dayText(millis));
    }

    private String dayText(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Builds the label as the month and day, a space, then the weekday from TimeUtil for the
        // same moment.
        return TimeUtil.getTime("MM月dd日", millis) + " " + TimeUtil.getWeekDayXingqi(calendar);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the earlier choice unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Station station = (Station) data.getSerializableExtra("station");
        if (station == null) {
            return;
        }
        // Any other request code sets no station, but the button state below is still recomputed.
        if (requestCode == REQUEST_START) {
            startStation = station;
            choseStart.setText(station.stationName);
        } else if (requestCode == REQUEST_END) {
            endStation = station;
            choseEnd.setText(station.stationName);
        }
        // Enabled only when both stations are set; whether they are the same station is checked
        // later, at tap time.
        queryLine.setEnabled(startStation != null && endStation != null);
    }
}
