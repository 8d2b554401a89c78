/*
 * Shows a searchable, letter-indexed list of stations and returns the one the user taps to the
 * caller as the "station" extra with RESULT_OK. The "flag" extra picks both the hint text and the
 * request: 2 loads start stations, and any other value loads end stations for the "cityCode"
 * extra. initViews reads the extras, wires the search box, side bar and list, then fetches data.
 * The loaded list is kept in stations, so later typing filters it locally without new requests.
 */
package com.garvoza.dzbus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evterel.common.entity.Station;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.SideBar;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.dzbus.BusService;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.adapter.SortAdapter;
import com.garvoza.dzbus.entity.PinyinComparator;
import com.quanora.cityline.util.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 选择车站
 */
public class SelectStationActivity extends RxBaseActivity {

    EditText editStation;
    TextView cancelText;
    SwipeRecyclerView swipeRecyclerView;
    SideBar sideBar;
    TextView dialog;
    TextView hint;

    private SortAdapter mAdapter;
    /**
     * Full list from the last non-empty response, sorted by pinyin; it stays null until one
     * arrives, and until then filterData does nothing.
     */
    private List<Station> stations;
    PinyinComparator pinyinComparator;

    /**
     * 2 means choosing a start; 3 with a non-empty name shows a hint naming that start; any other
     * value falls back to the arrival hint.
     */
    private int flag;
    private String name;
    private String cityCode;

    @Override
    public int getLayoutId() {
        return R.layout.activity_dzbus_select_city;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        editStation = findViewById(R.id.edit_station);
        cancelText = findViewById(R.id.cancel);
        swipeRecyclerView = findViewById(R.id.swipe_recycler_view);
        sideBar = findViewById(R.id.side_bar);
        dialog = findViewById(R.id.dialog);
        hint = findViewById(R.id.hint);
        flag = getIntent().getIntExtra("flag", 0);
        switch (flag) {
            case 2:
                hint.setText("请选择您的出发城市");
                break;
            default:
                hint.setText("请选择您的到达城市");
                break;
        }
        name = getIntent().getStringExtra("name");
        if (!TextUtils.isEmpty(name)) {
            // Overrides the arrival hint only when a start name was passed and flag is 3, e.g.
            // name "X" gives "X可到达的城市".
            if (flag == 3) {
                hint.setText(name + "可到达的城市");
            }
        }
        // Must be read before initData, since getData passes it to the end-station request.
        cityCode = getIntent().getStringExtra("cityCode");
        initView();
        initData();
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    private void initView() {
        sideBar.setTextView(dialog);

        cancelText.setOnClickListener((v) -> {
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
                // Filters on every edit; clearing the box restores the full list.
                String edit = s.toString();
                filterData(edit);
            }
        });

        initRecycler();
    }

    private void initRecycler() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        swipeRecyclerView.setLayoutManager(linearLayoutManager);
        swipeRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                // Starts a new request and ends the refresh indicator at once; the list updates
                // later, when the response arrives on the main thread.
                initData();
                swipeRecyclerView.complete();
            }

            @Override
            public void onLoadMore() {

            }
        });
        swipeRecyclerView.setLoadMoreEnable(false);

        mAdapter = new SortAdapter(this);
        mAdapter.setOnItemClickListener((v) -> {
            Intent intent = new Intent();
            // The adapter stores each row's Station as a tag under R.id.item; that station is
            // handed back to the caller, and this screen closes.
            Station station = (Station) v.getTag(R.id.item);
            intent.putExtra("station", station);
            setResult(RESULT_OK, intent);
            finish();
        });
        swipeRecyclerView.setAdapter(mAdapter);
        sideBar.setOnTouchingLetterChangedListener((s) -> {
            // Looks up the first row for the touched letter; -1 means there is no such row, so the
            // list stays where it is.
            int position = mAdapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                linearLayoutManager.scrollToPositionWithOffset(position, 0);
            }
        });
    }

    private void initData() {
        // Recreated on every load and refresh; it orders both the full list and the filtered
        // results.
        pinyinComparator = new PinyinComparator();
        getData();
    }

    private void getData() {
        Observable observable = null;
        switch (flag) {
            case 2:
                observable = ApiManager.getInstance().createApi(Config.HOST, BusService.class).getStartStations();
                break;
            default:
                observable = ApiManager.getInstance().createApi(Config.HOST, BusService.class).getEndStations(cityCode);
                break;
        }
        // The request runs on an io thread and results are delivered on the main thread so the
        // adapter and side bar can be touched; the subscription is registered with mRxManager.
        mRxManager.add(observable.map(new HttpResultFunc2<List<Station>>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new MySubscriber<List<Station>>(SelectStationActivity.this, false, false, new MySubscriber.OnNext<List<Station>>() {
                    @Override
                    public void onNext(List<Station> stationList) {
                        if (null != stationList && stationList.size() != 0) {
                            stations = stationList;
                            Collections.sort(stations, pinyinComparator);
                            mAdapter.setmData(stations);
                            // Collects each distinct first letter once, in list order, e.g.
                            // letters B, B, C build "B,C,", which split turns into [B, C] for the
                            // side bar.
                            StringBuilder firstLetter = new StringBuilder();
                            for (int i = 0; i < stations.size(); i++) {
                                Station station = stations.get(i);
                                if (!firstLetter.toString().contains(station.firstLetter)) {
                                    firstLetter.append(station.firstLetter).append(",");
                                }
                            }
                            sideBar.reSet(firstLetter.toString().split(","));
                            sideBar.setVisibility(View.VISIBLE);
                        } else {
                            // A null or empty result keeps any earlier list and only shows a "no
                            // cities available" message.
                            ToastUtil.showMessage(SelectStationActivity.this, "暂无可用城市");
                        }
                    }
                })));
    }

    private void filterData(String filterStr) {
        // There is nothing to filter until data has loaded.
        if (stations == null || stations.size() == 0) {
            return;
        }
        List<Station> filterDateList = new ArrayList<>();
        if (TextUtils.isEmpty(filterStr)) {
            // An empty query reuses the full list itself rather than a copy.
            filterDateList = stations;
        } else {
            filterDateList.clear();
            for (Station station : stations) {
                String name = station.stationName;
                // A station matches if its name contains the query, or if the result of
                // PinyinUtils.getFirstSpell starts with the query as typed, lower-cased or
                // upper-cased; e.g. if that result is "BJ", the query "bj" matches through the
                // lower-cased form.
                if (name.contains(filterStr) || PinyinUtils.getFirstSpell(name).startsWith(filterStr)
                        || PinyinUtils.getFirstSpell(name).toLowerCase().startsWith(filterStr)
                        || PinyinUtils.getFirstSpell(name).toUpperCase().startsWith(filterStr)
                ) {
                    filterDateList.add(station);
                }
            }
        }
        Collections.sort(filterDateList, pinyinComparator);
        mAdapter.updateList(filterDateList);
    }

}
