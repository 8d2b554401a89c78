/*
 * Shows a searchable list of stations, fetched from the server and indexed by letter, and returns
 * the tapped station to the caller as an OK result. initViews sets the hint from the "flag" extra
 * and wires the views, then initData loads the list through getData. The loaded list is kept in
 * the stations field, which filterData reads on every edit of the search box. Both the load path
 * and the filter path sort with the same PinyinComparator, so the side bar letters come out in the
 * same order as the adapter's rows.
 */
package com.garvoza.pinche.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.common.entity.Station;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.SideBar;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.pinche.PincheService;
import com.garvoza.pinche.R;
import com.garvoza.pinche.adapter.PinyinComparator;
import com.garvoza.pinche.adapter.SortAdapter;
import com.garvoza.pinche.util.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@Route(path = "/pinche/SelectStationActivity")
public class SelectStationActivity extends RxBaseActivity {
    TextView cancelText;
    SideBar sideBar;
    TextView dialog;
    EditText editStation;
    TextView hint;
    SwipeRecyclerView swipeRecyclerView;

    private SortAdapter mAdapter;
    PinyinComparator pinyinComparator;
    /**
     * Full server list after sorting; null until the first non-empty load, so filterData does
     * nothing before then.
     */
    private List<Station> stations;

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pinche_select_city;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        editStation = (EditText) findViewById(R.id.edit_station);
        cancelText = (TextView) findViewById(R.id.cancel);
        swipeRecyclerView = (SwipeRecyclerView) findViewById(R.id.swipe_recycler_view);
        sideBar = (SideBar) findViewById(R.id.side_bar);
        dialog = (TextView) findViewById(R.id.dialog);
        hint = (TextView) findViewById(R.id.hint);
        // A flag of 0 or a missing extra gives the boarding-station hint, 1 the alighting-station
        // hint, 2 the departure hint, and any other value the destination hint.
        int flag = getIntent().getIntExtra("flag", 0);
        String hintStr = "请选择您的上车站点";
        if (flag == 0) {
            hintStr = "请选择您的上车站点";
        } else if (flag == 1) {
            hintStr = "请选择您的下车站点";
        } else if (flag == 2) {
            hintStr = "请选择您的出发地";
        } else {
            hintStr = "请选择您的目的地";
        }
        hint.setText(hintStr);

        // initView runs before initData because the load callback writes into mAdapter and
        // sideBar, which initRecycler sets up.
        initView();

        initData();
    }

    private void initView() {
        sideBar.setTextView(dialog);
        cancelText.setOnClickListener(view -> {
            finish();
        });

        editStation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String filterStr = s.toString();
                filterData(filterStr);
            }
        });

        initRecycler();
    }

    private void initRecycler() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(SelectStationActivity.this, LinearLayoutManager.VERTICAL, false);
        swipeRecyclerView.setLayoutManager(linearLayoutManager);
        swipeRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh requests the whole list again; complete() is called at once,
                // without waiting for the request to return.
                initData();
                swipeRecyclerView.complete();
            }

            @Override
            public void onLoadMore() {

            }
        });
        // The list arrives in one request, so paging is turned off.
        swipeRecyclerView.setLoadMoreEnable(false);

        mAdapter = new SortAdapter(this);
        // The tapped station goes back in the "station" extra with RESULT_OK, and the screen
        // closes.
        mAdapter.setOnItemClickListener((view, station) -> {
            Intent intent = new Intent();
            intent.putExtra("station", station);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
        swipeRecyclerView.setAdapter(mAdapter);

        sideBar.setOnTouchingLetterChangedListener(s -> {
            // Only the first char of the touched letter is used; -1 means no section starts with
            // it, and the list stays where it is.
            int position = mAdapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                linearLayoutManager.scrollToPositionWithOffset(position, 0);
            }
        });
    }

    private void initData() {
        pinyinComparator = new PinyinComparator();
        getData();
    }

    private void getData() {
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, PincheService.class)
                .getStations()
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());

        // A null or empty result shows a toast and returns, which leaves any earlier list and side
        // bar as they were.
        mRxManager.add(observable.subscribe(new MySubscriber<>(this, false, false, (MySubscriber.SimpleSubscriberNext<List<Station>>) stations -> {
            if (stations == null || stations.size() == 0) {
                ToastUtil.showMessage(SelectStationActivity.this, "暂未开通任何站点");
                return;
            }
            SelectStationActivity.this.stations = stations;

            // Sorts in place, so the stations field holds the sorted order that later filtering
            // starts from.
            Collections.sort(stations, pinyinComparator);
            mAdapter.setmData(stations);
            // Collects each distinct first letter in list order. For example, letters A, A, B
            // build "A,B,", and split drops the trailing empty string to give [A, B].
            StringBuilder firstLetter = new StringBuilder();
            for (int i = 0; i < stations.size(); i++) {
                Station station = stations.get(i);
                if (!firstLetter.toString().contains(station.firstLetter)) {
                    firstLetter.append(station.firstLetter).append(",");
                }
            }
            sideBar.reSet(firstLetter.toString().split(","));
            sideBar.setVisibility(View.VISIBLE);
        })));
    }

    private void filterData(String filterStr) {
        // Before a list has loaded there is nothing to filter.
        if (stations == null || stations.size() == 0) return;

        List<Station> filterDateList = new ArrayList<>();

        // An empty query shows the full list, and the sort below then reorders the stations field
        // itself.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = stations;
        } else {
            filterDateList.clear();
            for (Station station : stations) {
                String name = station.stationName;
                // A station matches if its name contains the query, or if the first-spell string
                // of its name starts with the query as typed, in lower case or in upper case. A
                // query that is all lower or all upper case therefore matches whichever case
                // getFirstSpell returns.
                if (name.contains(filterStr) || PinyinUtils.getFirstSpell(name).startsWith(filterStr)
                        || PinyinUtils.getFirstSpell(name).toLowerCase().startsWith(filterStr)
                        || PinyinUtils.getFirstSpell(name).toUpperCase().startsWith(filterStr)
                        ) {
                    filterDateList.add(station);
                }
            }
        }
        Collections.sort(filterDateList, pinyinComparator);
        // For a non-empty query the stations field is left whole, so the next edit filters from
        // the full list again.
        mAdapter.updateList(filterDateList);
    }

}
