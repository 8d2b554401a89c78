/*
 * Shows the passenger's orders as a paged list driven by MyOrderListPresenter, which reports back
 * through the MyOrderListContract.View methods. Each onResume puts the list into refreshing state.
 * The list's refresh and load-more callbacks set the page and call setRefresh, and the presenter
 * answers with showOrderList or showErr. A page-1 response rebuilds listData with a
 * MyOrderHeaderBean in front, so a list holding one item means there are no orders. The toolbar's
 * right-hand text opens InvoiceActivity.
 */
package com.evterel.personal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.widget.SwipeRecyclerView;
import com.evterel.personal.R;
import com.evterel.personal.adapter.MyOrdersAdapter;
import com.evterel.personal.contract.MyOrderListContract;
import com.evterel.personal.entity.MyOrderHeaderBean;
import com.evterel.personal.entity.MyOrderResult;
import com.evterel.personal.interfaces.IType;
import com.evterel.personal.presenter.MyOrderListPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的订单
 */
@Route(path = "/personal/MyOrderListActivity")
public class MyOrderListActivity extends RxBaseActivity
        implements MyOrderListContract.View {
    private MyOrderListPresenter presenter;
    private SwipeRecyclerView recyclerView;
    private ImageView emptyImg;

    private MyOrdersAdapter adapter;

    private int page = 1;
    private int size = 10;
    /**
     * Rows for the adapter: the header placeholder first, then the orders from each loaded page.
     */
    private List<IType> listData = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_base_list;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backIv = toolbar.findViewById(R.id.icon_iv);
        backIv.setOnClickListener(v -> finish());
        TextView rightTextTv = toolbar.findViewById(R.id.toolbar_right_text);
        rightTextTv.setText("开具发票");
        rightTextTv.setVisibility(View.VISIBLE);

        TextView title = toolbar.findViewById(R.id.toolbar_tv);
        title.setText("我的订单");

        recyclerView = findViewById(R.id.recyclerView);
        emptyImg = findViewById(R.id.empty_img);

        rightTextTv.setOnClickListener(v -> {
            startActivity(new Intent(MyOrderListActivity.this, InvoiceActivity.class));
        });


        // The presenter is created here because setRefresh, reached from the load listener that
        // initAdapter installs, calls it.
        initPresenter();
        initAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first display and again after every return, for example from
        // InvoiceActivity, so the list is refreshed each time.
        recyclerView.setRefreshing(true);
    }

    private void initAdapter() {
        adapter = new MyOrdersAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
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

    }

    public void initPresenter() {
        presenter = new MyOrderListPresenter(this, this);
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    /**
     * Sends size 10, while showOrderList tests against page * 10, so the two must change together.
     */
    public void setRefresh() {
        presenter.getOrderList(page, size);
    }

    /**
     * Gives the presenter this activity's RxManager so its requests are tracked with the
     * activity's.
     */
    @Override
    public RxManager getRxManager() {
        return this.mRxManager;
    }

    @Override
    public void showOrderList(MyOrderResult myOrderResult) {
        recyclerView.complete();
        if (page == 1) {
            listData.clear();
            // The header goes in only on page 1, so later pages add orders below it without adding
            // another.
            MyOrderHeaderBean myOrderHeaderBean = new MyOrderHeaderBean();
            listData.add(myOrderHeaderBean);
        }
        if (myOrderResult.data != null) {
            listData.addAll(myOrderResult.data);
        }
        // Example: total 10 on page 1 gives 10 > 10, which is false, so load-more is turned off;
        // total 11 leaves it on.
        if (myOrderResult.total > page * 10) {
            recyclerView.setLoadMoreEnable(true);
        } else {
            recyclerView.setLoadMoreEnable(false);
        }

        adapter.setList(listData);

        // Size 1 means only the header is there, so no orders came back.
        if (listData.size() == 1) {
            showErr(0);
        } else {
            hideErr();
        }
    }

    /**
     * Called by the presenter on failure and from here when the list is empty; it ends the
     * indicator itself because a presenter error does not pass through showOrderList.
     */
    @Override
    public void showErr(int code) {
        recyclerView.complete();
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
