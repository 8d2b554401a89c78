/*
 * Lets the user pick one station from the server's station list and returns it as the "station"
 * extra with RESULT_OK. getData loads the list, filledData gives each station an uppercase initial
 * from its pinyin or "#", the list is sorted with PinyinComparator, and the distinct initials
 * become the side index. Typing runs filterData over the loaded list, and touching an index letter
 * scrolls to the first row with that letter. The "flag" extra only picks the boarding or alighting
 * hint text.
 */
package com.quanora.cityline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.SideBar;
import com.evterel.component.widget.SwipeRecyclerView;
import com.quanora.cityline.CitylineService;
import com.quanora.cityline.R;
import com.quanora.cityline.adapter.SortAdapter;
import com.quanora.cityline.entity.PinyinComparator;
import com.quanora.cityline.entity.Station;
import com.quanora.cityline.util.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SelectStationActivity extends RxBaseActivity {

    EditText editStation;
    TextView cancelText;
    SwipeRecyclerView swipeRecyclerView;
    SideBar sideBar;
    TextView dialog;

    private SortAdapter mAdapter;
    /**
     * Full loaded list; stays null until the first non-empty reply, and filterData does nothing
     * while it is null or empty.
     */
    private List<Station> stations;
    PinyinComparator pinyinComparator;

    TextView hint;

    @Override
    public int getLayoutId() {
        return R.layout.activity_cityline_select_city;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        editStation = findViewById(R.id.edit_station);
        cancelText = findViewById(R.id.cancel);
        swipeRecyclerView = findViewById(R.id.swipe_recycler_view);
        sideBar = findViewById(R.id.side_bar);
        dialog = findViewById(R.id.dialog);
        hint = findViewById(R.id.hint);

        // A missing flag reads as 0 and shows the boarding hint; values other than 0 and 1 keep
        // the layout's hint.
        if (getIntent().getIntExtra("flag", 0) == 0) {
            hint.setText("请选择您的上车站点");
        } else if (getIntent().getIntExtra("flag", 0) == 1) {
            hint.setText("请选择您的下车站点");
        }

        initView();

        initData();
    }

    private void initView() {
        // Links the index bar to the overlay view that shows the touched letter.
        sideBar.setTextView(dialog);

        cancelText.setOnClickListener(v -> {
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
                String keyword = s.toString();
                filterData(keyword);
            }
        });

        initRecycler();
    }

    private void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        swipeRecyclerView.setLayoutManager(layoutManager);
        // Refresh reloads from the server and ends the refresh indicator at once, before the reply
        // arrives.
        swipeRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                initData();
                swipeRecyclerView.complete();
            }

            @Override
            public void onLoadMore() {

            }
        });
        swipeRecyclerView.setLoadMoreEnable(false);
        mAdapter = new SortAdapter(this);
        mAdapter.setOnItemClickListener((itemView, data) -> {
            Intent intent = new Intent();
            intent.putExtra("station", data);
            setResult(RESULT_OK, intent);
            finish();
        });
        swipeRecyclerView.setAdapter(mAdapter);

        sideBar.setOnTouchingLetterChangedListener(s -> {
            // The adapter answers -1 when no row has that initial, and then the list does not
            // scroll.
            int position = mAdapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                layoutManager.scrollToPositionWithOffset(position, 0);
            }
        });
    }

    private void initData() {
        // A new comparator is made on each load; the reply in getData sorts with it.
        pinyinComparator = new PinyinComparator();
        getData();
    }

    /**
     * Sets each station's initial in place, so it must run before sorting and before the index is
     * built; a name whose pinyin is "beijing" gets "B", one whose pinyin starts with a digit gets
     * "#".
     */
    private void filledData() {
        for (int i = 0; i < stations.size(); i++) {
            Station sortModel = stations.get(i);
            //汉字转换成拼音
            String pinyin = PinyinUtils.getPingYin(sortModel.stationName);
            String sortString = pinyin.substring(0, 1).toUpperCase();
            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.firstLetter = sortString.toUpperCase();
            } else {
                sortModel.firstLetter = "#";
            }
        }
    }

    private void getData() {
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, CitylineService.class)
                .getStationList()
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        mRxManager.add(observable.subscribe(new MySubscriber<List<Station>>(this, false, false, new NoErrSubscriberListener<List<Station>>() {
            @Override
            public void onNext(List<Station> stationList) {
                // A null or empty reply only shows a toast and leaves any earlier list in the
                // adapter.
                if (stationList == null || stationList.size() == 0) {
                    ToastUtil.showMessage(SelectStationActivity.this, "暂未开通任何站点");

                } else {
                    stations = stationList;
                    filledData();
                    Collections.sort(stations, pinyinComparator);
                    mAdapter.setmData(stations);

                    // Collects each initial once in sorted order: initials B, B, S build "B,S,",
                    // and split drops the trailing empty piece, giving ["B", "S"].
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < stations.size(); i++) {
                        Station station = stations.get(i);
                        if (!sb.toString().contains(station.firstLetter)) {
                            sb.append(station.firstLetter).append(",");
                        }
                    }
                    String[] data = sb.toString().split(",");
                    sideBar.reSet(data);
                }
            }
        })));
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    /**
     * An empty keyword restores the full list; otherwise a station matches when its name contains
     * the keyword or its first-letter spelling, as is, lowercased or uppercased, starts with it.
     */
    private void filterData(String filterStr) {
        if (this.stations == null || this.stations.size() == 0) {
            return;
        }

        List<Station> filterList = new ArrayList<>();

        if (TextUtils.isEmpty(filterStr)) {
            // Here the filter list is the loaded list itself, so the sort below reorders the
            // stored stations in place.
            filterList = this.stations;
        } else {
            filterList.clear();
            for (Station sortModel : this.stations) {

                String name = sortModel.stationName;

                if (name.contains(filterStr) ||
                        PinyinUtils.getFirstSpell(name).startsWith(filterStr) ||
                        PinyinUtils.getFirstSpell(name).toLowerCase().startsWith(filterStr) ||
                        PinyinUtils.getFirstSpell(name).toUpperCase().startsWith(filterStr)
                ) {
                    filterList.add(sortModel);
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(filterList, pinyinComparator);
        mAdapter.updateList(filterList);
    }
}
