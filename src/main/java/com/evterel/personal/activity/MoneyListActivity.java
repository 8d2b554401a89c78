/*
 * Pages through fund flow rows fetched from the flowingList endpoint for the current passenger,
 * with pull-to-refresh and load-more. The swipe list's load listener sets the page and calls
 * queryData. On success, the rows replace or extend moneyListBeanList before the full list goes to
 * the adapter. An empty list or a failed request shows a tappable image that restarts loading from
 * page 1.
 */
package com.evterel.personal.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.widget.SwipeRecyclerView;
import com.evterel.personal.PersenalService;
import com.evterel.personal.R;
import com.evterel.personal.adapter.MyMoneyListAdapter;
import com.evterel.personal.entity.MoneyListBean;
import com.evterel.personal.entity.MoneyListResult;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MoneyListActivity extends RxBaseActivity {

    private SwipeRecyclerView recyclerView;
    private MyMoneyListAdapter adapter;
    private TextView toolbarTv;
    private ImageView emptyImg;

    /**
     * 1-based page number. onRefresh resets it to 1, onLoadMore raises it before querying, and
     * onNext reads it to choose between clearing and appending.
     */
    private int page = 1;
    /**
     * Rows of every page loaded so far, handed whole to the adapter after each response.
     */
    private List<MoneyListBean> moneyListBeanList;

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_base_list;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.icon_iv);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbarTv = (TextView) toolbar.findViewById(R.id.toolbar_tv);

        toolbarTv.setText("资金流水");
        recyclerView = (SwipeRecyclerView) findViewById(R.id.recyclerView);
        emptyImg = (ImageView) findViewById(R.id.empty_img);
        moneyListBeanList = new ArrayList<>();

        adapter = new MyMoneyListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, OrientationHelper.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                page = 1;
                queryData();
            }

            @Override
            public void onLoadMore() {
                page++;
                queryData();
            }
        });
        // queryData runs only from the load listener, so the initial page depends on this refresh
        // request reaching onRefresh.
        recyclerView.setRefreshing(true);
    }

    private void queryData() {
        // Each request reads the passenger id afresh and asks for ten rows of the current page.
        // Work runs on an IO thread and results return on the main thread, where onNext updates
        // views; only items passing the HttpResultFunc filter reach onNext.
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                .flowingList(EmUtil.getPasId(), page, 10)
                .filter(new HttpResultFunc<MoneyListResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        mRxManager.add(observable.subscribe(new MySubscriber<>(this, false, false, new HaveErrSubscriberListener<MoneyListResult>() {
            @Override
            public void onNext(MoneyListResult moneyListResult) {
                // Stops the refresh or load-more indicator whichever triggered the request.
                recyclerView.complete();
                // A first-page response replaces earlier rows instead of adding to them.
                if (page == 1) {
                    moneyListBeanList.clear();
                }
                if (moneyListResult.data != null) {
                    moneyListBeanList.addAll(moneyListResult.data);
                }

                adapter.setList(moneyListBeanList);
                // Load-more stays on only while total exceeds page times ten. For example, total
                // 15 on page 1 (10) keeps it on, and page 2 (20) turns it off.
                if (moneyListResult.total <= page * 10) {
                    recyclerView.setLoadMoreEnable(false);
                } else {
                    recyclerView.setLoadMoreEnable(true);
                }

                // No rows after merging counts as empty and shows the image with code 0.
                if (moneyListBeanList.size() == 0) {
                    showErr(0);
                } else {
                    hideErr();
                }
            }

            @Override
            public void onError(int code) {
                // The indicator is stopped on failure too, so the list does not stay in a loading
                // state.
                recyclerView.complete();
                showErr(code);
            }
        })));

    }
    private void showErr(int code) {
        emptyImg.setVisibility(View.VISIBLE);
        // Tapping the image hides it and sets the list refreshing again, which restarts from page
        // 1.
        emptyImg.setOnClickListener(view -> {
            hideErr();
            recyclerView.setRefreshing(true);
        });

    }

    private void hideErr() {
        emptyImg.setVisibility(View.GONE);
    }

    @Override
    public boolean isEnableSwipe() {
        return true;
    }
}
