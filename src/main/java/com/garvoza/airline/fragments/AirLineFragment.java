/*
 * Shows the airport lines in a pull-to-refresh list. finishCreateView finds the SwipeRecyclerView,
 * creates the adapter and calls setRecyclerView, which wires them together and starts the first
 * load. getData requests the lines from CommonService at Config.HOST, maps the response through
 * HttpResultFunc2 and delivers it on the main thread to a subscriber that is added to mRxManager.
 * Both the success path and the error path stop the refresh indicator, so every pull ends.
 */
package com.garvoza.airline.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.evterel.common.CommonService;
import com.evterel.common.entity.AirLine;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseFragment;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.airline.R;
import com.garvoza.airline.adapter.AirportLineAdapter;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AirLineFragment extends RxBaseFragment {

    private SwipeRecyclerView mainSrv;

    private AirportLineAdapter airportLineAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_air_line;
    }

    @Override
    public void finishCreateView(Bundle state) {

        mainSrv = (SwipeRecyclerView) parentView.findViewById(R.id.main_srv);
        // The adapter has to exist before setRecyclerView runs, because that method attaches it
        // and triggers the first getData.
        airportLineAdapter = new AirportLineAdapter(getContext());

        setRecyclerView();
    }

    private void setRecyclerView() {
        mainSrv.setAdapter(airportLineAdapter);
        mainSrv.setLayoutManager(new LinearLayoutManager(getContext()));
        mainSrv.setRefreshEnable(true);
        // Only pull-to-refresh is used, so onLoadMore below has nothing to do.
        mainSrv.setLoadMoreEnable(false);
        mainSrv.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                getData();
            }

            @Override
            public void onLoadMore() {

            }
        });

        getData();
    }

    private void getData() {

        // A new service instance is built on every call, so each refresh uses whatever Config.HOST
        // holds at that moment.
        CommonService commonService = ApiManager.getInstance().createApi(Config.HOST, CommonService.class);

        Observable<List<AirLine>> common = commonService
                .getAirLines()
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());

        mRxManager.add(common.subscribe(new MySubscriber<>(getContext(), false, false, new HaveErrSubscriberListener<List<AirLine>>() {
            @Override
            public void onNext(List<AirLine> airLines) {
                mainSrv.setRefreshing(false);

                // A null or empty result keeps the rows already shown instead of clearing them, so
                // a refresh that returns nothing leaves the old list on screen.
                if (airLines == null || airLines.size() == 0) {
                    return;
                }
                airportLineAdapter.setList(airLines);
            }

            @Override
            public void onError(int code) {
                mainSrv.setRefreshing(false);
            }
        })));
    }

}
