/*
 * Shows one day's schedules between two stations as a single flat list. The first load happens in
 * lazyLoad and later loads come from pull-to-refresh; both call loadData, which fetches the lines
 * for the day and both station ids. Each line's schedules are flattened into BanciInfo rows that
 * also carry the searched stations, and only the first row of a line is marked to show its title.
 * An empty result shows the no-ticket text and the call-service link, and tapping a row opens
 * CreateActivity with that row.
 */
package com.quanora.cityline.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evterel.component.Config;
import com.evterel.component.base.RxLazyFragment;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.PhoneUtil;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.SwipeRecyclerView;
import com.quanora.cityline.CitylineService;
import com.quanora.cityline.R;
import com.quanora.cityline.activity.CreateActivity;
import com.quanora.cityline.adapter.BanciInfoAdapter;
import com.quanora.cityline.entity.BanciInfo;
import com.quanora.cityline.entity.LineInfo;
import com.quanora.cityline.entity.Station;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Lists the schedules between the start and end station for one day (arguments "day" yyyy-MM-dd,
 * "startStation", "endStation"); a tap on a schedule on sale opens the order form.
 */
public class BanciInfoFragment extends RxLazyFragment {

    SwipeRecyclerView swipeRecyclerView;
    TextView noTicket;
    TextView callServer;
    BanciInfoAdapter adapter;

    Station startStation;
    Station endStation;
    String day;

    /**
     * The arguments must hold both stations before loading starts, because loadData and
     * toBanciInfo read startStation and endStation directly.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            day = args.getString("day");
            startStation = (Station) args.getSerializable("startStation");
            endStation = (Station) args.getSerializable("endStation");
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_cityline_banci;
    }

    @Override
    public void finishCreateView(Bundle state) {
        swipeRecyclerView = $(R.id.swipe_recycler_view);
        noTicket = $(R.id.no_ticket);
        callServer = $(R.id.tv_call_server);

        // Pull-to-refresh reloads the whole day; load-more does nothing, since the full list
        // arrives in one response.
        swipeRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                loadData();
            }

            @Override
            public void onLoadMore() {

            }
        });
        swipeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        swipeRecyclerView.setLoadMoreEnable(false);

        adapter = new BanciInfoAdapter(getActivity());
        adapter.setListener(banciInfo -> {
            Intent intent = new Intent(getActivity(), CreateActivity.class);
            intent.putExtra("banciInfo", banciInfo);
            startActivity(intent);
        });
        swipeRecyclerView.setAdapter(adapter);

        // If the company record or its phone number is missing, the tap shows a toast and no call
        // is made.
        callServer.setOnClickListener(v -> {
            if (EmUtil.getCompanyInfo() != null && !TextUtils.isEmpty(EmUtil.getCompanyInfo().telephone)) {
                PhoneUtil.call(getActivity(), EmUtil.getCompanyInfo().telephone);
            } else {
                ToastUtil.showMessage(getActivity(), "电话号码为空");
            }
        });
    }

    @Override
    protected void lazyLoad() {
        loadData();
    }

    @Override
    protected void loadData() {
        // The request runs on an io thread and results come back on the main thread, so onNext and
        // onError can update the views directly.
        Observable<List<LineInfo>> observable = ApiManager.getInstance().createApi(Config.HOST, CitylineService.class)
                .getBanciInfo(day, startStation.id, endStation.id)
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        mRxManager.add(observable.subscribe(new MySubscriber<>(getActivity(), false, false, new HaveErrSubscriberListener<List<LineInfo>>() {
            @Override
            public void onNext(List<LineInfo> lineInfos) {
                // The refresh indicator is stopped first in both onNext and onError, whatever the
                // result.
                swipeRecyclerView.complete();
                List<BanciInfo> infos = new ArrayList<>();
                // A null response is treated like an empty one and ends up showing the no-ticket
                // views.
                if (lineInfos != null) {
                    for (LineInfo line : lineInfos) {
                        // A line with no schedule list adds no rows, and so no title either.
                        if (line.scheduleVos == null) {
                            continue;
                        }
                        // The line title goes on the first schedule of each line.
                        boolean first = true;
                        for (LineInfo.Schedule schedule : line.scheduleVos) {
                            infos.add(toBanciInfo(line, schedule, first));
                            first = false;
                        }
                    }
                }
                // For example, lines with 2 and 0 schedules give 2 rows: the first with showTitle
                // true, the second false, and the no-ticket views hidden.
                if (infos.isEmpty()) {
                    noTicket.setVisibility(View.VISIBLE);
                    callServer.setVisibility(View.VISIBLE);
                } else {
                    noTicket.setVisibility(View.GONE);
                    callServer.setVisibility(View.GONE);
                }
                adapter.setBanciInfos(infos);
            }

            @Override
            public void onError(int code) {
                // On error, the list and the no-ticket views keep whatever the previous load left.
                swipeRecyclerView.complete();
            }
        })));
    }

    /**
     * Every schedule carries the searched stations; the departure time is day plus hour.
     */
    private BanciInfo toBanciInfo(LineInfo line, LineInfo.Schedule schedule, boolean showTitle) {
        BanciInfo info = new BanciInfo();
        info.id = schedule.id;
        info.lineName = line.lineName;
        info.showTitle = showTitle;
        // Falls back to the requested day when the schedule does not carry its own.
        info.day = schedule.day == null ? day : schedule.day;
        info.hour = schedule.hour;
        // Joins the day and hour with a space to match the pattern; an hour of "08:30" gives the
        // millisecond time of that day at 08:30.
        info.time = TimeUtil.parseTime("yyyy-MM-dd HH:mm", info.day + " " + info.hour);
        info.minute = schedule.minute;
        info.ticket = schedule.ticket;
        info.seats = schedule.seats;
        info.status = schedule.status;

        // The station details come from the search, not from the schedule, so every row of a
        // response carries the same stations.
        info.startId = startStation.id;
        info.startStation = startStation.stationName;
        info.startLat = startStation.latitude;
        info.startLng = startStation.longitude;
        info.startAddress = startStation.address;

        info.endId = endStation.id;
        info.endStation = endStation.stationName;
        info.endLat = endStation.latitude;
        info.endLng = endStation.longitude;
        info.endAddress = endStation.address;
        return info;
    }
}
