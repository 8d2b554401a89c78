/*
 * Shows paged coach-schedule search results between the start and end stations passed in the
 * launching Intent, querying tickets for today's date. Pull-to-refresh resets the page to 1 and
 * load-more advances it. Both call queyTicket, whose result handler merges rows into the shared
 * banciInfos list, decides whether more pages exist, and stamps each row with start-station data
 * and its distance from the last known location before handing the list to the adapter.
 */
package com.garvoza.bus.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc3;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.result.EmResult2;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.MapUtil;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.widget.CusToolbar;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.bus.BusService;
import com.garvoza.bus.R;
import com.garvoza.bus.adapter.BanciAdapter;
import com.garvoza.bus.entity.BanciInfo;
import com.garvoza.bus.entity.BusStation;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QueryResultActivity extends RxBaseActivity {

  /**
   * One-based page index shared by the load listener and the result handler; it must be set before
   * queyTicket runs, because the request and the more-pages check both read it.
   */
  private int page = 1;

  BusStation startStation;
  BusStation endStation;

  SwipeRecyclerView swipeRecyclerView;
  BanciAdapter adapter;

  List<BanciInfo> banciInfos = new ArrayList<>();

  @Override
  public void initToolBar() {
    CusToolbar cusToolbar = findViewById(R.id.cus_toolbar);
    cusToolbar.setLeftBack(view -> finish());
    cusToolbar.setTitle("查询结果");
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_bus_query_result;
  }

  @Override
  public void initViews(Bundle savedInstanceState) {
    // Both stations are dereferenced in every query, so the launching Intent must carry them.
    startStation = (BusStation) getIntent().getSerializableExtra("startStation");
    endStation = (BusStation) getIntent().getSerializableExtra("endStation");

    swipeRecyclerView = findViewById(R.id.swipe_recycler_view);
    adapter = new BanciAdapter(this);

    swipeRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    View view = LayoutInflater.from(this).inflate(R.layout.bus_empty_view, null, false);
    swipeRecyclerView.setEmptyView(view);

    swipeRecyclerView.setAdapter(adapter);

    swipeRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
      @Override
      public void onRefresh() {
        page = 1;
        queyTicket();
      }

      @Override
      public void onLoadMore() {
        page++;
        queyTicket();
      }
    });

    // Puts the list into its refreshing state so the first page load begins without user input.
    swipeRecyclerView.setRefreshing(true);
  }

  private void queyTicket() {
    String time = TimeUtil.getTime("yyyy-MM-dd", System.currentTimeMillis());
    // Requests a page of 10 rows for today, formatted as yyyy-MM-dd; the size 10 must match the
    // page * 10 check in the handler.
    Observable observable = ApiManager.getInstance()
        .createApi(Config.HOST, BusService.class)
        .queryTicket(startStation.id, endStation.id, page, 10, time)
        .filter(new HttpResultFunc3<>())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io());
    mRxManager.add(observable.subscribe(new MySubscriber<EmResult2<List<BanciInfo>>>(this,
        false, false, new HaveErrSubscriberListener<EmResult2<List<BanciInfo>>>() {
      @Override
      public void onNext(EmResult2<List<BanciInfo>> result) {
        // Stops the refresh or load-more indicator before the list is updated.
        swipeRecyclerView.complete();
        // A null or empty page clears the list, whichever page was requested.
        if (result.getData() == null || result.getData().size() == 0) {
          banciInfos.clear();
        } else {
          // Only a first page replaces the rows; later pages are appended.
          if (page == 1) {
            banciInfos.clear();
          }
          banciInfos.addAll(result.getData());
          // Load-more is disabled once the pages fetched cover the total, e.g. page 2 with total
          // 17 gives 20 >= 17, while total 25 gives 20 < 25 and keeps it enabled.
          if (page * 10 >= result.getTotal()) {
            swipeRecyclerView.setLoadMoreEnable(false);
          } else {
            swipeRecyclerView.setLoadMoreEnable(true);
          }
          // The loop covers every accumulated row, not just the new page, so earlier rows are
          // stamped again.
          for (BanciInfo banciInfo : banciInfos) {
            banciInfo.startStation = startStation.stationName;
            banciInfo.startLat = startStation.lat;
            banciInfo.startLng = startStation.lng;

            // The distance from the last known location to the start station is truncated to a
            // whole number.
            banciInfo.dis = (long) MapUtil.getLineDistance(
                new LatLng(EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude),
                new LatLng(banciInfo.startLat, banciInfo.startLng));
          }
        }
        adapter.setBanciInfos(banciInfos, startStation, endStation);
      }

      @Override
      public void onError(int code) {
        // A failed request only stops the indicator; page and rows stay as they were.
        swipeRecyclerView.complete();
      }
    })));
  }

  @Override
  public boolean isEnableSwipe() {
    return false;
  }
}
