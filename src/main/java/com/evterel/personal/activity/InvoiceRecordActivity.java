/*
 * Shows a paged list of records fetched from the invoiceRecord endpoint, with pull-to-refresh and
 * load-more. The swipe list's load listener drives every request: a refresh resets the page to 1,
 * a load-more advances it, and both call queryData. On success, the result either replaces or
 * extends recordBeanList, and the whole list is handed to the adapter. An empty list or a failed
 * request reveals a tappable image that restarts the refresh.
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
import com.evterel.component.widget.SwipeRecyclerView;
import com.evterel.personal.PersenalService;
import com.evterel.personal.R;
import com.evterel.personal.adapter.InvoiceRecordListAdapter;
import com.evterel.personal.entity.InvoiceRecordBean;
import com.evterel.personal.entity.InvoiceRecordResult;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InvoiceRecordActivity extends RxBaseActivity {

    private SwipeRecyclerView recyclerView;
    private InvoiceRecordListAdapter adapter;
    private TextView toolbarTv;
    private ImageView emptyImg;

    /**
     * 1-based page number sent to the server. It is reset on refresh and incremented before each
     * load-more, and onNext reads it again to decide whether to clear the list and whether more
     * pages remain.
     */
    private int page = 1;
    /**
     * Accumulated rows of every page loaded so far; the adapter is only ever given this same list.
     */
    private List<InvoiceRecordBean> recordBeanList;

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

        toolbarTv.setText("发票申请");
        recyclerView = (SwipeRecyclerView) findViewById(R.id.recyclerView);
        emptyImg = (ImageView) findViewById(R.id.empty_img);
        recordBeanList = new ArrayList<>();

        adapter = new InvoiceRecordListAdapter(this);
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
        // queryData is called only from the load listener, so the first page depends on this
        // refresh request reaching onRefresh.
        recyclerView.setRefreshing(true);
    }

    private void queryData() {
        // Requests ten rows of the current page on an IO thread and delivers them on the main
        // thread, where onNext touches views; items rejected by the HttpResultFunc filter never
        // reach onNext.
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                .invoiceRecord(page,10)
                .filter(new HttpResultFunc<InvoiceRecordResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        mRxManager.add(observable.subscribe(new MySubscriber<>(this, false, false, new HaveErrSubscriberListener<InvoiceRecordResult>() {
            @Override
            public void onNext(InvoiceRecordResult invoiceRecordResult) {
                // Ends the refresh or load-more indicator before the list is updated; onError does
                // the same on failure.
                recyclerView.complete();
                // Page 1 means a refresh, so old rows are dropped; later pages are appended.
                if (page == 1) {
                    recordBeanList.clear();
                }
                if (invoiceRecordResult.data != null) {
                    recordBeanList.addAll(invoiceRecordResult.data);
                }

                adapter.setList(recordBeanList);
                // More pages exist only while total exceeds the rows requested so far. With total
                // 25, page 2 covers 20, so load-more stays on; page 3 covers 30, so it is switched
                // off.
                if (invoiceRecordResult.total <= page * 10) {
                    recyclerView.setLoadMoreEnable(false);
                } else {
                    recyclerView.setLoadMoreEnable(true);
                }

                // An empty result after merging shows the same image as an error, passing code 0.
                if (recordBeanList.size() == 0) {
                    showErr(0);
                } else {
                    hideErr();
                }
            }

            @Override
            public void onError(int code) {
                recyclerView.complete();
                showErr(code);
            }
        })));

    }
    private void showErr(int code) {
        emptyImg.setVisibility(View.VISIBLE);
        // Tapping the image hides it and starts again from page 1 through the refresh path.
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
