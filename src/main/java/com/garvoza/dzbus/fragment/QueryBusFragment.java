/*
 * Shows the trips between two stations on one day, fetched in pages and ordered so bookable trips
 * come first. setArguments stores the query. Refresh resets page to 1 and load-more advances it,
 * and both go through loadData, whose result reaches onSuc. onSuc rebuilds listData, which is
 * shared across pages, decides from total whether more can be loaded, and hands the list to the
 * adapter. Tapping a trip that can still be bought opens the order confirmation screen with the
 * query's stations written onto it.
 */
package com.garvoza.dzbus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.evterel.component.Config;
import com.evterel.component.base.RxLazyFragment;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.dzbus.BusService;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.activity.DZBusConfirmOrderActivity;
import com.garvoza.dzbus.adapter.QueryBusAdapter;
import com.garvoza.dzbus.entity.QueryBusBean;
import com.garvoza.dzbus.entity.QueryBusListBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 具体的查询结果fragment
 */
public class QueryBusFragment extends RxLazyFragment {


    SwipeRecyclerView swipeRecyclerView;
    TextView noTicket;
    QueryBusAdapter adapter;

    /**
     * 1-based page number. onRefresh sets it back to 1, which also tells onSuc to drop earlier
     * rows.
     */
    private int page = 1;
    /**
     * Rows asked for per page; onSuc decides on load-more with the same figure.
     */
    private int size = 100;

    /**
     * Accumulates rows from every page loaded since the last refresh, in display order.
     */
    private List<QueryBusListBean> listData;
    String day;

    private long startId;
    private long endId;
    private String startName;
    private String endName;
    private String startAddress;
    private String endAddress;

    private int startSequence;

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);

        if (args != null) {
            day = args.getString("day");
            startId = args.getLong("startId");
            endId = args.getLong("endId");
            startName = args.getString("startName");
            endName = args.getString("endName");
            startAddress = args.getString("startAddress");
            endAddress = args.getString("endAddress");
            // Missing numeric arguments fall back to 0 for the ids and to 1 for startSequence.
            startSequence = args.getInt("startSequence", 1);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_query_bus;
    }

    @Override
    public void finishCreateView(Bundle state) {
        swipeRecyclerView = (SwipeRecyclerView) $(R.id.swipe_recycler_view);
        noTicket = (TextView) $(R.id.no_ticket);

        swipeRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadData();
            }

            @Override
            public void onLoadMore() {
                page++;
                loadData();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                false);
        swipeRecyclerView.setLayoutManager(layoutManager);
        // Load-more stays off until a response shows that total exceeds what has been asked for.
        swipeRecyclerView.setLoadMoreEnable(false);

        adapter = new QueryBusAdapter(getContext(), startName, endName);
        adapter.setListener(bean ->{
            // Trips with a capped total and no seats left ignore the tap. Uncapped trips (restrict
            // 1) open even with 0 seats.
            if (bean.restrict == 1 || bean.seats > 0) {
                Intent intent = new Intent(getContext(), DZBusConfirmOrderActivity.class);
                // The bean gets this fragment's query stations and addresses before it is
                // serialized into the Intent.
                bean.startId = this.startId;
                bean.endId = this.endId;
                bean.startStationName = this.startName;
                bean.endStationName = this.endName;
                bean.startAddress = this.startAddress;
                bean.endAddress = this.endAddress;
                intent.putExtra("queryBusListBean", bean);
                startActivity(intent);
            }
        });
        swipeRecyclerView.setAdapter(adapter);

        listData = new ArrayList<>();

    }

    @Override
    protected void lazyLoad() {
        // Only puts the list into its refreshing state; the request itself is made by loadData.
        swipeRecyclerView.setRefreshing(true);
    }

    @Override
    protected void loadData() {

        BusService service = ApiManager.getInstance().createApi(Config.HOST, BusService.class);
        Observable<QueryBusBean> observable = service.getBanciInfo(startId, endId, day, startSequence,
                page, size)
                .filter(new HttpResultFunc<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        mRxManager.add(observable.subscribe(new MySubscriber<QueryBusBean>(getContext(), false, false, new HaveErrSubscriberListener<QueryBusBean>() {
            @Override
            public void onNext(QueryBusBean data) {
                onSuc(data);
            }

            @Override
            public void onError(int code) {
                showErr();
            }
        })));

    }

    private void onSuc(QueryBusBean data) {
        // Stops the refresh or load-more spinner before the list is rebuilt.
        swipeRecyclerView.complete();
        if (page == 1) {
            listData.clear();
        }
        if (data != null && data.data != null) {
            listData.addAll(data.data);
        }

        //排序：不可购买的班次排到后面
        List<QueryBusListBean> temp = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        // A trip moves to temp when its sale window has closed, its status is 10, or its total is
        // capped with no seats left. The cutoff is time plus waitTime minus stopSaleMinute
        // minutes, counted in seconds and then scaled to milliseconds. With waitTime 10 and
        // stopSaleMinute 30, sales end 20 minutes (1200 s) before time.
        for (QueryBusListBean itemBean : listData) {
            //条件1：当前时间已过停售时间
            //条件2：status == 10
            //条件3：限制总量且没有位置
            if ((currentTime >= (itemBean.time + (itemBean.waitTime - itemBean.stopSaleMinute) * 60) * 1000L
                    || itemBean.status == 10
                    || (itemBean.restrict != 1 && itemBean.seats == 0))) {
                temp.add(itemBean);
            }
        }
        // Leaves only bookable trips in listData; the unavailable ones are appended after sorting.
        listData.removeAll(temp);
        // Both groups sort by time ascending. Collections.sort is stable, so trips with equal
        // times keep their arrival order.
        Collections.sort(listData, (bean1, bean2) -> {
            if (bean1.time > bean2.time) {
                return 1;
            } else if (bean1.time < bean2.time) {
                return -1;
            } else {
                return 0;
            }
        });

        Collections.sort(temp, (bean1, bean2) -> {
            if (bean1.time > bean2.time) {
                return 1;
            } else if (bean1.time < bean2.time) {
                return -1;
            } else {
                return 0;
            }
        });
        // Unavailable trips stay after all bookable ones even as later pages arrive, because the
        // whole list is split and sorted again each time.
        listData.addAll(temp);

        //数据加载完毕后，判断是否还有更多数据
        if (data != null) {
            // size items per page, for example page 2 shows up to 200 and more loads while total
            // is above 200.
            int currentShowSize = page * size;
            if (data.total > currentShowSize) {
                //没有显示全，说明还有更多数据可显示
                swipeRecyclerView.setLoadMoreEnable(true);
            } else {
                swipeRecyclerView.setLoadMoreEnable(false);
            }
        } else {
            // Without a response body there is no total to compare, so load-more is turned off.
            swipeRecyclerView.setLoadMoreEnable(false);
        }

        adapter.setData(listData);

        // An empty list shows the same notice as a network error.
        if (listData.size() == 0) {
            showErr();
        } else {
            hideErr();
        }
    }


    /**
     * 展示无数据/错误提示
     */
    private void showErr() {
        swipeRecyclerView.complete();
        noTicket.setVisibility(View.VISIBLE);
        // Tapping the notice hides it and puts the list back into its refreshing state.
        noTicket.setOnClickListener(view->{
            hideErr();
            swipeRecyclerView.setRefreshing(true);
        });
    }

    /**
     * 隐藏无数据/错误提示
     */
    private void hideErr() {
        noTicket.setVisibility(View.GONE);
    }
}
