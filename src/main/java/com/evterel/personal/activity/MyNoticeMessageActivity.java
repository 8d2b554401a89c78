/*
 * Shows the passenger's notices as a paged list with pull-to-refresh. initViews connects the
 * SwipeRecyclerView's refresh and load-more callbacks, which set the page and call queryData, and
 * then puts the list into refreshing state. queryData asks for ten notices per page on the io
 * scheduler and handles the answer on the main thread. Pages build up in noticeBeans, which is
 * cleared only when page 1 comes back. One empty image stands for both "no data" and "request
 * failed", and tapping it starts a new refresh.
 */
package com.evterel.personal.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.widget.SwipeRecyclerView;
import com.evterel.personal.PersenalService;
import com.evterel.personal.R;
import com.evterel.personal.adapter.NotifityAdapter;
import com.evterel.personal.entity.NoticeBean;
import com.evterel.personal.entity.NoticeListResult;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 我的消息
 */
@Route(path = "/personal/MyNoticeMessageActivity")
public class MyNoticeMessageActivity extends RxBaseActivity {
    private SwipeRecyclerView recyclerView;
    private NotifityAdapter adapter;
    private TextView toolbarTv;
    private ImageView emptyImg;

    /**
     * Notices from every page loaded so far; the whole list is handed to the adapter after each
     * response.
     */
    private List<NoticeBean> noticeBeans;

    /**
     * Page number sent to the server, starting at 1; refresh resets it and load-more advances it.
     */
    private int page = 1;

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_base_list;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backImg = toolbar.findViewById(R.id.icon_iv);
        backImg.setOnClickListener(view -> finish());

        toolbarTv = toolbar.findViewById(R.id.toolbar_tv);
        toolbarTv.setText(R.string.my_notice_message);


        recyclerView = findViewById(R.id.recyclerView);
        emptyImg = findViewById(R.id.empty_img);

        noticeBeans = new ArrayList<>();
        adapter = new NotifityAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                // Page 1 makes onNext drop the old notices before adding the new ones.
                page = 1;
                queryData();
            }

            @Override
            public void onLoadMore() {
                page++;
                queryData();
            }
        });
        // Starts in refreshing state; in this class queryData is reached only through the
        // OnLoadListener callbacks above.
        recyclerView.setRefreshing(true);
    }

    @Override
    public boolean isEnableSwipe() {
        return true;
    }

    //获取通知列表
    private void queryData() {
        // The page size of 10 here must match the page * 10 test in onNext that decides whether
        // more pages exist.
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                .noticesList(page, 10)
                .filter(new HttpResultFunc<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // Added to mRxManager so this subscription is tracked with the activity's other
        // subscriptions.
        mRxManager.add(observable.subscribe(new MySubscriber(this, false, false, new HaveErrSubscriberListener<NoticeListResult>() {
            @Override
            public void onNext(NoticeListResult result) {
                // Ends the refresh or load-more indicator before the list changes, on success and
                // on error alike.
                recyclerView.complete();
                if (page == 1) {
                    noticeBeans.clear();
                }
                if (result.data != null) {
                    noticeBeans.addAll(result.data);
                }
                adapter.setList(noticeBeans);
                // Example: with total 25, page 2 gives 25 <= 20, which is false, so load-more
                // stays on; page 3 gives 25 <= 30, so it is turned off.
                if (result.total <= page * 10) {
                    recyclerView.setLoadMoreEnable(false);
                } else {
                    recyclerView.setLoadMoreEnable(true);
                }

                // The empty image also appears when the server reports a total of 0, even if
                // earlier pages are still held.
                if (noticeBeans.size() == 0 || result.total == 0) {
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

    /**
     * Shows the empty image and sets its tap to hide it and start a new refresh, which reloads
     * page 1.
     */
    private void showErr(int code) {
        emptyImg.setVisibility(View.VISIBLE);
        emptyImg.setOnClickListener(v -> {
            hideErr();
            recyclerView.setRefreshing(true);
        });
    }

    private void hideErr() {
        emptyImg.setVisibility(View.GONE);
    }
}
