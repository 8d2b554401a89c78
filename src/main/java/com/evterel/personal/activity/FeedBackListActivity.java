/*
 * Shows the user's feedback as a paged list, 10 items per page. Each onResume calls
 * setRefreshing(true), which runs onRefresh: page goes back to 1 and the first page is fetched.
 * Reaching the bottom runs onLoadMore, which increments page and fetches again. Each result clears
 * items on page 1, appends the new data, hands the list to the adapter, and enables load-more only
 * while the total exceeds the number of pages loaded times 10. emptyImg appears on an empty list
 * or an error, and tapping it starts a refresh.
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
import com.evterel.component.network.HttpResultFunc3;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.result.EmResult2;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.widget.SwipeRecyclerView;
import com.evterel.personal.PersenalService;
import com.evterel.personal.R;
import com.evterel.personal.adapter.FeedBackListAdapter;
import com.evterel.personal.entity.FeedBackItem;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 建议与投诉列表. Paged like the other lists here; reloads on every resume so a detail that was read
 * loses its dot.
 */
@Route(path = "/personal/FeedBackListActivity")
public class FeedBackListActivity extends RxBaseActivity {

    private SwipeRecyclerView recyclerView;
    private FeedBackListAdapter adapter;
    private ImageView emptyImg;

    /**
     * Number of the page last requested, 1-based.
     */
    private int page = 1;
    /**
     * Items from all loaded pages, passed to the adapter on each result.
     */
    private List<FeedBackItem> items = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_base_list;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backIv = toolbar.findViewById(R.id.icon_iv);
        backIv.setOnClickListener(v -> finish());
        TextView title = toolbar.findViewById(R.id.toolbar_tv);
        title.setText("我的反馈");

        recyclerView = findViewById(R.id.recyclerView);
        emptyImg = findViewById(R.id.empty_img);

        adapter = new FeedBackListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                page = 1;
                queryData();
            }

            @Override
            public void onLoadMore() {
                // Incremented before the request so queryData asks for the next page.
                page++;
                queryData();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after initViews, and reloads from page 1.
        recyclerView.setRefreshing(true);
    }

    private void queryData() {
        mRxManager.add(ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                .getFeedbackList(EmUtil.getPasId(), page, 10)
                .filter(new HttpResultFunc3<List<FeedBackItem>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(this, false, false, new HaveErrSubscriberListener<EmResult2<List<FeedBackItem>>>() {
                    @Override
                    public void onNext(EmResult2<List<FeedBackItem>> result) {
                        // Called first so the spinner stops and the loading-more block is cleared
                        // whatever the data holds.
                        recyclerView.complete();
                        if (page == 1) {
                            items.clear();
                        }
                        if (result.getData() != null) {
                            items.addAll(result.getData());
                        }
                        adapter.setDataList(items);
                        // With a total of 23, page 2 gives 23 > 20, so load-more stays on; page 3
                        // gives 23 > 30, so it turns off.
                        recyclerView.setLoadMoreEnable(result.getTotal() > page * 10);
                        if (items.size() == 0) {
                            showErr(0);
                        } else {
                            hideErr();
                        }
                    }

                    @Override
                    public void onError(int code) {
                        // On error the spinner stops and the image shows, and the items already
                        // loaded stay in place.
                        recyclerView.complete();
                        showErr(code);
                    }
                })));
    }

    private void showErr(int code) {
        emptyImg.setVisibility(View.VISIBLE);
        // The listener is replaced on each call; tapping hides the image and reloads from page 1.
        emptyImg.setOnClickListener(v -> {
            hideErr();
            recyclerView.setRefreshing(true);
        });
    }

    private void hideErr() {
        emptyImg.setVisibility(View.GONE);
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
