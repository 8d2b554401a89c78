/*
 * Shows one route's detail screen: it reads the start and end names, their station ids, a schedule
 * id and a needCar flag from the launching Intent, shows the two names, then requests the schedule
 * detail for that id from BusService. The request runs on the io scheduler and delivers on the
 * main thread, where the result feeds TimerAdapter with the ids, the first hour, the optional
 * current station and the station list. Pull-to-refresh re-runs the same request.
 */
package com.garvoza.dzbus.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.widget.CusToolbar;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.dzbus.BusService;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.adapter.TimerAdapter;
import com.garvoza.dzbus.entity.LineDetailBean;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 线路详情
 */
public class ALineDetailActivity extends RxBaseActivity {

    private TextView alineDetailStart;
    private TextView alineDetailEnd;

    private SwipeRecyclerView mRecyclerView;

    private TimerAdapter timerAdapter;

    /**
     * Both default to 0 when the Intent lacks the extra, and are bound to the adapter again on
     * every successful load.
     */
    private long startId, endId;

    private String id_2;
    /**
     * Defaults to false; only when true does the adapter receive the current station id from the
     * response.
     */
    private boolean needCar;

    @Override
    public int getLayoutId() {
        return R.layout.activity_aline_detail;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // initView must run first: initData writes to the two TextViews and starts a request whose
        // callback uses timerAdapter and mRecyclerView, which would still be null in the reverse
        // order.
        initView();
        initData();
    }

    private void initData() {
        String start = getIntent().getStringExtra("start");
        String end = getIntent().getStringExtra("end");
        startId = getIntent().getLongExtra("startId", 0);
        endId = getIntent().getLongExtra("endId", 0);

        alineDetailStart.setText(start);
        alineDetailEnd.setText(end);

        id_2 = getIntent().getStringExtra("id");

        needCar = getIntent().getBooleanExtra("needCar", false);

        getScheduleData();
    }

    private void getScheduleData() {
        // The request is built fresh on each call, so a refresh repeats it with the same id_2;
        // callbacks run on the main thread because they touch views.
        Observable<LineDetailBean> observable = ApiManager.getInstance().createApi(Config.HOST, BusService.class)
                .getScheduleDetail(id_2)
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        mRxManager.add(observable.subscribe(new MySubscriber<>(this, false, false, new HaveErrSubscriberListener<LineDetailBean>() {
            @Override
            public void onNext(LineDetailBean lineDetailBean) {
                mRecyclerView.setRefreshing(false);
                // Ids, current station and first hour are handed over before setData, so they are
                // already in place when the station list arrives.
                timerAdapter.bindId(startId, endId);

                if (needCar) {
                    timerAdapter.setCurrentId(lineDetailBean.getCurrentStationId());
                }

                timerAdapter.bindTime(lineDetailBean.getFirstHour());
                timerAdapter.setData(lineDetailBean.getStations());
            }

            @Override
            public void onError(int e) {
                // Only the refresh indicator is stopped; the adapter keeps whatever it showed
                // before.
                mRecyclerView.setRefreshing(false);
            }
        })));
    }

    private void initView() {
        CusToolbar cusToolbar = findViewById(R.id.cus_toolbar);
        cusToolbar.setTitle("线路详情");
        cusToolbar.setLeftBack(v -> finish());

        alineDetailStart = findViewById(R.id.aline_detail_start);
        alineDetailEnd = findViewById(R.id.aline_detail_end);
        mRecyclerView = findViewById(R.id.swipe_recycler);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        timerAdapter = new TimerAdapter(this);
        mRecyclerView.setAdapter(timerAdapter);

        // Load-more is off and its callback is empty, so the only reload path is a pull-to-refresh
        // of the whole schedule.
        mRecyclerView.setLoadMoreEnable(false);
        mRecyclerView.setRefreshEnable(true);

        mRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                getScheduleData();
            }

            @Override
            public void onLoadMore() {

            }
        });
    }
}
