/*
 * Lists the user's collected lines under a toolbar drawn over a transparent status bar. The list
 * comes from getCollectLines, loaded once on start and again on each pull-to-refresh. Tapping an
 * item sends collectUpdate with the value the adapter passes; on success the returned list is
 * ignored and the whole list is fetched again. Both the toolbar icon and the back button close the
 * screen.
 */
package com.garvoza.dzbus.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.Button;

import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.utils.AlexStatusBarUtils;
import com.evterel.component.widget.CusToolbar;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.dzbus.BusService;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.adapter.AllLineAdapter;
import com.garvoza.dzbus.entity.AirportLineBean;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 全部线路
 */

public class AllLineActivity extends RxBaseActivity {

    private SwipeRecyclerView recyAirportLine;
    private CusToolbar cusToolbar;
    private Button btnBack;
    private AllLineAdapter allLineAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_all_line;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        cusToolbar = findViewById(R.id.cus_toolbar);

        // The status bar is made transparent with the toolbar passed in, and the toolbar's own
        // background is then set transparent with a white title and white back icon to match.
        AlexStatusBarUtils.setTransparentStatusBar(AllLineActivity.this, cusToolbar);
        cusToolbar.setTitle(R.string.get_line)
                .setBackGroundColor(android.R.color.transparent)
                .setTitleColor(R.color.white)
                .setLeftIcon(R.mipmap.center_back_white, v -> finish());
        recyAirportLine = findViewById(R.id.recy_airport_line);
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> {
            finish();
        });
        recyAirportLine.setRefreshEnable(true);
        recyAirportLine.setLoadMoreEnable(false);
        recyAirportLine.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        allLineAdapter = new AllLineAdapter(AllLineActivity.this);
        recyAirportLine.setAdapter(allLineAdapter);
        recyAirportLine.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                loadRecyData();
            }

            @Override
            public void onLoadMore() {

            }
        });
        loadRecyData();
        // The lambda parameter is passed straight to dataUpDate(long), so despite its name the
        // adapter hands over a long id, not a bean.
        allLineAdapter.setOnItemClickListener(airportLineBean ->
                dataUpDate(airportLineBean));
    }

    /**
     * subscribeOn still places the request on the io scheduler even though it comes after
     * observeOn, which puts onNext on the main thread. The response list is discarded; a
     * successful update just triggers a fresh loadRecyData so the screen shows the server's
     * current list.
     */
    private void dataUpDate(long id) {
        Observable<List<AirportLineBean>> observable = ApiManager.getInstance().createApi(Config.HOST, BusService.class)
                .collectUpdate(id)
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        // This listener has no onError handler, so a failed update leaves the list as it was and
        // triggers no reload.
        mRxManager.add(observable.subscribe(new MySubscriber<>(AllLineActivity.this, true, false, new NoErrSubscriberListener<List<AirportLineBean>>() {
            @Override
            public void onNext(List<AirportLineBean> airportLineBeans) {
                loadRecyData();
            }
        })));
    }

    private void loadRecyData() {
        Observable<List<AirportLineBean>> observable = ApiManager.getInstance().createApi(Config.HOST, BusService.class)
                .getCollectLines()
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        mRxManager.add(observable.subscribe(new MySubscriber<>(AllLineActivity.this, false, false, new HaveErrSubscriberListener<List<AirportLineBean>>() {
            @Override
            public void onNext(List<AirportLineBean> airportLineBeans) {
                recyAirportLine.setRefreshing(false);
                // A null or empty result leaves the adapter's current list unchanged; only a
                // non-empty list replaces it.
                if (airportLineBeans != null && airportLineBeans.size() != 0) {
                    allLineAdapter.setList(airportLineBeans);
                }
            }

            @Override
            public void onError(int e) {
                // Stops the refresh indicator on failure so it does not keep spinning; the
                // existing list stays on screen.
                recyAirportLine.setRefreshing(false);
            }
        })));
    }
}
