/*
 * Loads the bus schedules between two stations for one day and shows them as a pull-to-refresh
 * list. setArguments takes the day and both stations from the arguments bundle. lazyLoad and each
 * pull-to-refresh call loadData, which fetches schedule groups on an IO thread and flattens every
 * group's schedules into BanciInfo rows on the main thread. Each row is stamped with both
 * stations' details and the list goes to the adapter. A row tap opens CreateActivity with that
 * row, and the call-service buttons dial the company telephone from EmUtil.
 */
package com.garvoza.pinche.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evterel.common.entity.Station;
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
import com.garvoza.pinche.PincheService;
import com.garvoza.pinche.R;
import com.garvoza.pinche.activity.CreateActivity;
import com.garvoza.pinche.adapter.BanciInfoAdapter;
import com.garvoza.pinche.entity.BanciInfo;
import com.garvoza.pinche.entity.BanciResult;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BanciInfoFragment extends RxLazyFragment {

    SwipeRecyclerView swipeRecyclerView;
    TextView          noTicket;
    BanciInfoAdapter  adapter;
    TextView          callServer;

    /**
     * Set only by setArguments; loadData reads their ids and fields, so arguments must be supplied
     * before the first load.
     */
    Station startStation;
    Station endStation;
    /**
     * Passed to the API unchanged, in whatever format the caller stored under the "day" key.
     */
    String  day;

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        // The keys match the intent extras PinCheFragment sends ("day", "startStation",
        // "endStation"); with a null bundle all three fields stay null.
        if (args != null) {
            day = args.getString("day");
            startStation = (Station) args.getSerializable("startStation");
            endStation = (Station) args.getSerializable("endStation");
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_pinche_banci;
    }

    @Override
    public void finishCreateView(Bundle state) {
        swipeRecyclerView = $(R.id.swipe_recycler_view);
        noTicket = $(R.id.no_ticket);
        callServer = $(R.id.tv_call_server);
        // Only refresh does anything: load-more is disabled below, so onLoadMore is left empty.
        swipeRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                loadData();
            }

            @Override
            public void onLoadMore() {

            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        swipeRecyclerView.setLayoutManager(manager);
        swipeRecyclerView.setLoadMoreEnable(false);

        adapter = new BanciInfoAdapter(getActivity());
        // A click on a row's call-service view dials the company number, or shows a toast when no
        // company info or telephone is available; any other click starts CreateActivity with the
        // clicked BanciInfo under "banciInfo".
        adapter.setListener((v, info) -> {
            if (v.getId() == R.id.tv_call_server) {
                if (EmUtil.getCompanyInfo() != null && !TextUtils.isEmpty(EmUtil.getCompanyInfo().telephone)) {
                    PhoneUtil.call(getActivity(), EmUtil.getCompanyInfo().telephone);
                } else {
                    ToastUtil.showMessage(getActivity(), "电话号码为空");
                }
            } else {
                Intent intent = new Intent(getActivity(), CreateActivity.class);
                intent.putExtra("banciInfo", info);
                startActivity(intent);
            }

        });
        swipeRecyclerView.setAdapter(adapter);

        // Standalone call-service button, made visible only when a load returns no schedules; it
        // uses the same dial-or-toast check as the row button.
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

        // The request runs on an IO thread and results arrive on the main thread because onNext
        // touches views; HttpResultFunc2 unwraps the server response to the list, and the
        // subscription is registered with mRxManager.
        Observable<List<BanciResult>> observable = ApiManager.getInstance().createApi(Config.HOST, PincheService.class)
                .getBanciInfo(startStation.id, endStation.id, day)
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        mRxManager.add(observable.subscribe(new MySubscriber<>(getActivity(), false, false, new HaveErrSubscriberListener<List<BanciResult>>() {
            @Override
            public void onNext(List<BanciResult> banciResults) {
                // Stops the refresh indicator before rows are built; onError does the same on
                // failure.
                swipeRecyclerView.complete();
                List<BanciInfo> infos = new ArrayList<>();
                infos.clear();
                if (banciResults != null && banciResults.size() != 0) {
                    // Carries the previous row's line id across all result groups, so a line
                    // continuing into the next group gets no second title. Example: line ids 5, 5,
                    // 7 give showTitle true, false, true. A first schedule whose lineId is 0 gets
                    // false because of this starting value.
                    long lineId = 0;
                    for (BanciResult result : banciResults) {
                        for (BanciResult.Banci banci : result.scheduleQueryVos) {
                            BanciInfo info = new BanciInfo();
                            info.markingPrice = banci.markingPrice;
                            info.markingTicket = banci.markingTicket;
                            info.timeSlotId = banci.timeSlotId;
                            info.lineId = banci.lineId;
                            info.lineName = banci.lineName;
                            // timeSlot is split on "-": for "08:00-09:30" the start is day + "
                            // 08:00" and the end is day + " 09:30", both parsed with "yyyy-MM-dd
                            // HH:mm", so banci.day must be in that date form.
                            info.startTime = TimeUtil.parseTime("yyyy-MM-dd HH:mm", banci.day + " " + banci.timeSlot.split("-")[0]);
                            info.endTime = TimeUtil.parseTime("yyyy-MM-dd HH:mm", banci.day + " " + banci.timeSlot.split("-")[1]);
                            info.price = banci.ticket;
                            // Show the line title only on the first schedule of each line
                            info.showTitle = lineId != banci.lineId;
                            lineId = banci.lineId;

                            // Every row repeats the full start and end station details, so the row
                            // alone carries the trip when it is passed to CreateActivity.
                            info.startId = startStation.id;
                            info.startStaton = startStation.stationName;
                            info.startCityCode = startStation.cityCode;
                            info.startLat = startStation.latitude;
                            info.startLng = startStation.longitude;
                            info.startAddress = startStation.address;

                            info.endId = endStation.id;
                            info.endStaton = endStation.stationName;
                            info.endCityCode = endStation.cityCode;
                            info.endLat = endStation.latitude;
                            info.endLng = endStation.longitude;
                            info.endAddress = endStation.address;

                            info.stopTime = banci.stopTime;
                            info.tickets = banci.tickets;
                            infos.add(info);
                        }
                    }
                    noTicket.setVisibility(View.GONE);
                    callServer.setVisibility(View.GONE);
                } else {
                    // Null or empty result shows the empty state; the adapter still gets the empty
                    // list below, which clears rows from an earlier load.
                    noTicket.setVisibility(View.VISIBLE);
                    callServer.setVisibility(View.VISIBLE);
                }
                adapter.setBanciInfos(infos);
            }

            @Override
            public void onError(int code) {
                // On failure only the indicator stops; existing rows and empty-state views stay as
                // they were.
                swipeRecyclerView.complete();
            }
        })));


    }
}
