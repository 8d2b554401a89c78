/*
 * Lists the passenger's coupons in pages and, when opened with a serviceType extra, lets the
 * caller pick one. initViews reads serviceType, builds CouponListPresenter and calls initAdapter.
 * initAdapter adds the pick listener only when serviceType is not blank, connects refresh and
 * load-more to setRefresh, and starts refreshing. The presenter returns each page through
 * showCouponList, which removes coupons with status 2 before adding them to listData. A picked
 * coupon goes back to the caller with RESULT_OK and the screen closes.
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
import com.evterel.common.entity.CouonListBean;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.result.EmResult2;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.widget.SwipeRecyclerView;
import com.evterel.personal.R;
import com.evterel.personal.adapter.CouponsAdapter;
import com.evterel.personal.contract.CouponContract;
import com.evterel.personal.presenter.CouponListPresenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 选择优惠券
 */
@Route(path = "/personal/SelectCouponActivity")
public class SelectCouponActivity extends RxBaseActivity implements CouponContract.View {
    public SwipeRecyclerView recyclerView;
    CouponListPresenter presenter;
    private CouponsAdapter adapter;
    private ImageView emptyImg;

    private int page = 1;
    private int size = 10;
    private List<CouonListBean> listData = new ArrayList<>();
    /**
     * Null when the extra is missing; the adapter then gets null, no pick listener is set, and the
     * list is for viewing only.
     */
    String serviceType;

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_base_list;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        if (getIntent() != null && getIntent().getStringExtra("serviceType") != null) {
            serviceType = getIntent().getStringExtra("serviceType");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backIv = toolbar.findViewById(R.id.icon_iv);
        backIv.setOnClickListener(view -> finish());

        TextView title = toolbar.findViewById(R.id.toolbar_tv);
        title.setText("优惠券");

        emptyImg = findViewById(R.id.empty_img);
        recyclerView = findViewById(R.id.recyclerView);

        presenter = new CouponListPresenter(this, this);

        initAdapter();


    }

    public void initAdapter() {
        // The adapter receives serviceType as well as the listener decision below.
        adapter = new CouponsAdapter(this, serviceType);

        if (StringUtils.isNotBlank(serviceType)) {
            adapter.setListener(item -> {
                Intent data = new Intent();
                // couponId and coupon_id both carry item.id, so callers that read either key get
                // the same value.
                data.putExtra("couponId", item.id);
                // cityline reads these: the id, the text to show and the value as a fee
                // multiplier ("0.8折" for an 8折 coupon) or an amount off ("10元").
                data.putExtra("coupon_id", item.id);
                data.putExtra("coupon_text", item.name);
                // Example: couponType 1 with discount 85 gives "8.5折"; any other type shows
                // deductible followed by "元".
                data.putExtra("coupon_detail", item.couponType == 1 ? (item.discount / 10.0) + "折" : item.deductible + "元");
                setResult(RESULT_OK, data);
                finish();
            });
        }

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
        // Starts the first load through the OnLoadListener above, with page still 1.
        recyclerView.setRefreshing(true);
    }

    public void setRefresh() {
        // serviceType is sent as is, even when null.
        presenter.couponList(EmUtil.getPasId(), serviceType, page, size);
    }

    @Override
    public RxManager getRxManager() {
        return this.mRxManager;
    }

    @Override
    public void showCouponList(EmResult2<List<CouonListBean>> couponListBeanEmResult2) {
        recyclerView.complete();
        // A null result shows the empty image and leaves listData and the load-more setting
        // unchanged.
        if (couponListBeanEmResult2 == null) {
            showErr(0);
            return;
        }
        if (page == 1) {
            listData.clear();
        }
        if (couponListBeanEmResult2.getData() != null) {
            // Removing through the iterator avoids ConcurrentModificationException, but it changes
            // the response's own list, which therefore must support remove.
            Iterator<CouonListBean> iterator = couponListBeanEmResult2.getData().iterator();
            // 去掉 status 为 2 的优惠券
            while (iterator.hasNext()) {
                CouonListBean item = iterator.next();
                if (item.status == 2) {
                    iterator.remove();
                }
            }

            listData.addAll(couponListBeanEmResult2.getData());
        }
        // total counts coupons before the status-2 filter, so a page can add fewer than 10 rows
        // while load-more stays on; for example, total 12 on page 1 keeps it on.
        if (couponListBeanEmResult2.getTotal() > page * 10) {
            recyclerView.setLoadMoreEnable(true);
        } else {
            recyclerView.setLoadMoreEnable(false);
        }

        adapter.setList(listData);

        // The empty image also appears when every coupon on the loaded pages had status 2.
        if (listData.size() == 0) {
            showErr(0);
        } else {
            hideErr();
        }
    }

    private void showErr(int code) {
        // Ends the indicator here as well, for the null-result path.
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
