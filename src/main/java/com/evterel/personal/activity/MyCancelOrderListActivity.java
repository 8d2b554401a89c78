/*
 * Lists orders delivered by MyCancelOrderListPresenter, with pull-to-refresh and load-more. The
 * swipe list's listener sets the page and calls setRefresh, which asks the presenter for that
 * page. Results come back through showOrderList, and errors through showErr. A refresh is
 * requested when the adapter is set up and again on every resume.
 */
package com.evterel.personal.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.widget.SwipeRecyclerView;
import com.evterel.personal.R;
import com.evterel.personal.adapter.MyCancelOrdersAdapter;
import com.evterel.personal.contract.MyOrderListContract;
import com.evterel.personal.entity.MyOrderBean;
import com.evterel.personal.entity.MyOrderResult;
import com.evterel.personal.presenter.MyCancelOrderListPresenter;

import java.util.ArrayList;
import java.util.List;

public class MyCancelOrderListActivity extends RxBaseActivity implements MyOrderListContract.View {

    private SwipeRecyclerView recyclerView;
    private MyCancelOrderListPresenter presenter;
    private List<MyOrderBean> listData;
    /**
     * 1-based page; onRefresh resets it and onLoadMore advances it before the presenter call.
     */
    private int page = 1;
    /**
     * Rows per page sent with each request.
     */
    private int size = 10;
    private MyCancelOrdersAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_base_list;
    }

    private ImageView emptyImg;

    @Override
    public void initViews(Bundle savedInstanceState) {

        // Created first so that showOrderList always has a list to clear or extend.
        listData = new ArrayList<>();

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        ImageView icon = toolbar.findViewById(R.id.icon_iv);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textView = toolbar.findViewById(R.id.toolbar_tv);
        textView.setText("已取消订单");

        recyclerView = (SwipeRecyclerView) findViewById(R.id.recyclerView);
        emptyImg = (ImageView) findViewById(R.id.empty_img);

        // The presenter must exist before initAdapter, because the refresh requested there can
        // reach setRefresh and call the presenter.
        initPresenter();
        initAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requests a refresh each time the screen becomes visible.
        recyclerView.setRefreshing(true);
    }

    private void initAdapter() {
        adapter = new MyCancelOrdersAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, OrientationHelper.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                page = 1;
                setRefresh();
            }

            @Override
            public void onLoadMore() {
                page++;
                setRefresh();
            }
        });

        recyclerView.setRefreshing(true);
    }

    public void initPresenter() {
        presenter = new MyCancelOrderListPresenter(this, this);
    }

    public void setRefresh() {
        presenter.getOrderList(page, size);
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public RxManager getRxManager() {
        return mRxManager;
    }

    @Override
    public void showOrderList(MyOrderResult myOrderResult) {
        recyclerView.complete();
        // Page 1 replaces the list; later pages append.
        if (page == 1) {
            listData.clear();
        }
        if (myOrderResult != null && myOrderResult.data != null) {
            listData.addAll(myOrderResult.data);
        }

        // A null result turns load-more off. Otherwise it stays on while total exceeds page times
        // ten: total 12 keeps it on at page 1 (10) and turns it off at page 2 (20).
        if (myOrderResult != null) {
            if (myOrderResult.total > page * 10) {
                recyclerView.setLoadMoreEnable(true);
            } else {
                recyclerView.setLoadMoreEnable(false);
            }
        } else {
            recyclerView.setLoadMoreEnable(false);
        }
        adapter.setList(listData);

        // An empty list after merging shows the empty image with code 0.
        if (listData.size() == 0) {
            showErr(0);
        } else {
            hideErr();
        }
    }


    @Override
    public void showErr(int code) {
        // Completes the indicator itself, since this contract callback can run without
        // showOrderList having been called.
        recyclerView.complete();
        emptyImg.setVisibility(View.VISIBLE);
        // Tapping the image hides it and requests a new refresh.
        emptyImg.setOnClickListener(view -> {
            hideErr();
            recyclerView.setRefreshing(true);
        });

    }

    private void hideErr() {
        emptyImg.setVisibility(View.GONE);
    }
}
