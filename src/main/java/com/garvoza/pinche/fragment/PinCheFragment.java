/*
 * Drives the carpool home screen, where the user picks a start station, an end station and a
 * travel date, then opens BanciInfoActivity with those three values. Station picks go to
 * WeilanActivity and come back through onActivityResult, whose "flag" extra says which station was
 * chosen. The date comes from a picker limited to today through six days ahead. Each time the
 * fragment becomes visible it reloads the preset air lines, which fill both stations and open the
 * schedule screen in one tap. For a logged-in user it also checks for unfinished carpool orders
 * and offers to resume the first one. The pickers and air line taps send users who are not logged
 * in to the login screen.
 */
package com.garvoza.pinche.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterel.common.CommonService;
import com.evterel.common.JumpUtil;
import com.evterel.common.entity.AirLine;
import com.evterel.common.entity.Station;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseFragment;
import com.evterel.component.entity.QuanoraBaseOrder;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.utils.ToastUtil;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.garvoza.pinche.R;
import com.garvoza.pinche.activity.BanciInfoActivity;
import com.garvoza.pinche.activity.CreateInfoActivity;
import com.garvoza.pinche.activity.PincheMainActivity;
import com.garvoza.pinche.activity.WeilanActivity;
import com.garvoza.pinche.adapter.AirLineAdapter;

import java.util.Calendar;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 拼车首页
 */
public class PinCheFragment extends RxBaseFragment {

    /**
     * Shared by both station pickers; onActivityResult tells them apart by the returned "flag"
     * extra, not by this code.
     */
    public static final int REQUEST_CODE = 18;
    /**
     * Kept so that a new unfinished-order prompt can dismiss the previous one before it shows.
     */
    AlertDialog dialog;
    TextView    chose_start;
    TextView    chose_end;
    TextView    chose_time;
    Button      query_line;

    LinearLayout airline_con;
    RecyclerView recyclerView;

    /**
     * Filled by onActivityResult or by tapping an air line, and read by the query button and the
     * end-station picker.
     */
    Station startStation;
    Station endStation;

    /**
     * Date label in "MM月dd日" form, month and day with no year; for example, March 5 becomes
     * "03月05日". This is the value sent as the "day" extra.
     */
    private String day;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_pin_che;
    }

    @Override
    public void finishCreateView(Bundle state) {
        chose_start = parentView.findViewById(R.id.chose_start);
        chose_end = parentView.findViewById(R.id.chose_end);
        chose_time = parentView.findViewById(R.id.chose_time);
        query_line = parentView.findViewById(R.id.query_line);
        airline_con = parentView.findViewById(R.id.airline_con);
        recyclerView = parentView.findViewById(R.id.recycler_view);

        // The start picker is opened with flag 0, which onActivityResult maps back to the start
        // station.
        chose_start.setOnClickListener(view -> {
            if (!EmUtil.getIsLogin()) {
                JumpUtil.jumpToLogin(getContext());
            } else {
                Intent intent = new Intent(getContext(), WeilanActivity.class);
                intent.putExtra("flag", 0);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        chose_end.setOnClickListener(view -> {
            if (!EmUtil.getIsLogin()) {
                JumpUtil.jumpToLogin(getContext());
            } else {
                // The end picker needs a start station first and is sent that station's id along
                // with flag 1; without a start station, a toast asks the user to choose the
                // departure first.
                if (startStation != null) {
                    Intent intent = new Intent(getContext(), WeilanActivity.class);
                    intent.putExtra("flag", 1);
                    intent.putExtra("startStationId", startStation.id);
                    startActivityForResult(intent, REQUEST_CODE);
                } else {
                    ToastUtil.showMessage(getContext(), "请先选择出发地");
                }
            }
        });

        // Defaults to today; the weekday is appended only to the displayed text, not to day.
        day = TimeUtil.getTime("MM月dd日", System.currentTimeMillis());
        chose_time.setText(day + " " + TimeUtil.getWeekDayXingqi(Calendar.getInstance()));
        chose_time.setOnClickListener(view -> {
            if (!EmUtil.getIsLogin()) {
                JumpUtil.jumpToLogin(getContext());
            } else {
                // The picker shows only year, month and day wheels, bounded from now to now plus
                // 1000*60*60*24*6 = 518,400,000 ms, so today and the six following days can be
                // chosen. On confirm, day is reformatted from the picked millis and the weekday
                // label is computed from the same instant.
                TimePickerDialog mDialogYearMonthDay = new TimePickerDialog.Builder()
                        .setCallBack((timePickerView, millseconds) -> {
                            day = TimeUtil.getTime("MM月dd日", millseconds);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(millseconds);
                            chose_time.setText(day + " " + TimeUtil.getWeekDayXingqi(calendar));
                        })
                        .setCancelStringId("取消")
                        .setSureStringId("确定")
                        .setTitleStringId("出发时间")
                        .setYearText("年")
                        .setMonthText("月")
                        .setDayText("日")
                        .setHourText("时")
                        .setMinuteText("分")
                        .setCyclic(false)
                        .setMinMillseconds(System.currentTimeMillis())
                        .setMaxMillseconds(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 6)
                        .setCurrentMillseconds(System.currentTimeMillis())
                        .setType(Type.YEAR_MONTH_DAY)
                        .setThemeColor(ContextCompat.getColor(getContext(), R.color.colorGreen))
                        .setWheelItemTextNormalColor(ContextCompat.getColor(getContext(), R.color.colorSub))
                        .setWheelItemTextSelectorColor(ContextCompat.getColor(getContext(), R.color.colorBlack))
                        .setWheelItemTextSize(12)
                        .build();
                mDialogYearMonthDay.show(getChildFragmentManager(), "");

            }
        });

        query_line.setOnClickListener(view -> {
            // Both stations are dereferenced here and compared by id; the code shown enables the
            // button only after both are set, in onActivityResult or on an air line tap.
            if (startStation.id == endStation.id) {
                ToastUtil.showMessage(getContext(), "起点站不能与终点站不能为同一站点");
            } else {
                Intent intent = new Intent(getContext(), BanciInfoActivity.class);
                intent.putExtra("startStation", startStation);
                intent.putExtra("endStation", endStation);
                intent.putExtra("day", day);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onVisible() {
        super.onVisible();
        Log.e("PinCheFragment", "onVisible");
        // Runs on every visibility change, so both requests repeat each time the fragment is
        // shown; guests skip the running-order check but still load air lines.
        if (EmUtil.getIsLogin()) {
            getRunningOrders();
        }
        getAirLine();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and the request code is not checked. A flag of 0 fills the
        // start station and any other value fills the end; labels show the station address.
        if (resultCode == Activity.RESULT_OK) {
            int flag = data.getIntExtra("flag", 0);
            if (flag == 0) {
                startStation = (Station) data.getSerializableExtra("station");
                chose_start.setText(startStation.address);
            } else {
                endStation = (Station) data.getSerializableExtra("station");
                chose_end.setText(endStation.address);
            }

            // The query button stays enabled only while both stations are known.
            if (startStation != null && endStation != null) {
                query_line.setEnabled(true);
            } else {
                query_line.setEnabled(false);
            }
        }
    }

    private void getAirLine() {
        Observable<List<AirLine>> observable = ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getAirLines()
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        mRxManager.add(observable.subscribe(new MySubscriber<>(getContext(), false, false, list -> {

            // A null or empty list hides the whole air line section.
            if (list == null || list.size() == 0) {
                airline_con.setVisibility(View.GONE);
            } else {
                airline_con.setVisibility(View.VISIBLE);
                // A fresh layout manager and adapter are set on every load, replacing any from an
                // earlier visit.
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                AirLineAdapter adapter = new AirLineAdapter(getContext());
                adapter.setListener(airLine -> {
                    if (!EmUtil.getIsLogin()) {
                        JumpUtil.jumpToLogin(getContext());
                    } else {
                        // Tapping a line sets both stations from it and labels them with station
                        // names rather than addresses. It then enables the query button and opens
                        // the schedule screen at once with the current day.
                        startStation = airLine.startStationVo;
                        endStation = airLine.endStationVo;
                        query_line.setEnabled(true);

                        chose_start.setText(startStation.stationName);
                        chose_end.setText(endStation.stationName);

                        Intent intent = new Intent(getContext(), BanciInfoActivity.class);
                        intent.putExtra("startStation", startStation);
                        intent.putExtra("endStation", endStation);
                        intent.putExtra("day", day);
                        startActivity(intent);
                    }
                });
                recyclerView.setAdapter(adapter);
                adapter.setLines(list);
            }
        })));
    }

    private void getRunningOrders() {
        // Requests running orders of the "carpool" type; results are handled on the main thread,
        // where the dialog is built.
        Observable<List<QuanoraBaseOrder>> observable = ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getRunningOrders("carpool")
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        mRxManager.add(observable.subscribe(new MySubscriber<>(getContext(), false, false, new NoErrSubscriberListener<List<QuanoraBaseOrder>>() {
            @Override
            public void onNext(List<QuanoraBaseOrder> list) {
                if (list != null && list.size() != 0) {
                    // Because this runs on every onVisible, a prompt still on screen is closed
                    // before a new one is made, so prompts do not stack.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    dialog = new AlertDialog.Builder(getContext())
                            .setMessage("您还有订单未完成，是否继续行程?")
                            .setPositiveButton("确定", (di, i) -> {
                                // The confirm button opens CreateInfoActivity for the first order
                                // in the list only.
                                Intent intent = new Intent(getContext(), CreateInfoActivity.class);
                                intent.putExtra("orderId", list.get(0).id);
                                startActivity(intent);
                                di.dismiss();
                                // The host activity is finished only when it is a
                                // PincheMainActivity.
                                if (activity != null && activity instanceof PincheMainActivity) {
                                    activity.finish();
                                }
                            })
                            .setNegativeButton("取消", (di, i) -> {
                                di.dismiss();
                            })
                            .create();
                    // Back and outside touches cannot cancel the prompt, so only its two buttons
                    // close it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        })));
    }
}
