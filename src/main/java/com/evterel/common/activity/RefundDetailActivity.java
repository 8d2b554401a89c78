/*
 * Shows the fee and refund breakdown for one order in a pull-to-refresh list. The "type" extra
 * picks the endpoint: PINCHE and BANCHE each call a different CommonService method, and any other
 * value sends no request. setRv connects the refresh callback to getData, turns off paging and
 * puts the list into its refreshing state. Each response replaces the adapter's data, and both
 * callbacks end the refreshing state.
 */
package com.evterel.common.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.evterel.common.CommonService;
import com.evterel.common.R;
import com.evterel.common.adapter.RefundDetailAdapter;
import com.evterel.common.entity.RefundDetail;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.widget.CusToolbar;
import com.evterel.component.widget.SwipeRecyclerView;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Description ：费用明细
 */
public class RefundDetailActivity extends RxBaseActivity {

    private CusToolbar       refundDetailTb;
    private SwipeRecyclerView refundDetailRv;

    private long orderId;
    /**
     * Compared only against BANCHE and PINCHE; the intent default of 0 matches neither.
     */
    private int  type;//100000:班车，100001：拼车
    /**
     * Callers pass one of these two values as the "type" extra.
     */
    public static int BANCHE = 100000;
    public static int PINCHE = 100001;

    private RefundDetailAdapter adapter;

    @Override
    public void initToolBar() {
        // refundDetailTb is assigned in initViews, so this relies on initToolBar running after
        // initViews.
        refundDetailTb.setTitle("费用明细");
        refundDetailTb.setLeftBack(v -> RefundDetailActivity.this.finish());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_refund_detail;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        refundDetailTb = findViewById(R.id.refund_detail_tb);
        refundDetailRv = findViewById(R.id.refund_detail_rv);

        type = getIntent().getIntExtra("type", 0);
        // A missing extra gives order id 0, which is still sent to the server.
        orderId = getIntent().getLongExtra("orderId", 0);

        setRv();
    }

    private void setRv() {
        refundDetailRv.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                getData();
            }

            @Override
            public void onLoadMore() {

            }
        });

        // Paging is off and onLoadMore is empty, so the whole breakdown arrives in a single
        // response.
        refundDetailRv.setLoadMoreEnable(false);
        refundDetailRv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RefundDetailAdapter(this);
        refundDetailRv.setAdapter(adapter);

        // The list starts out refreshing; complete() in the callbacks ends this state whether the
        // request succeeds or fails.
        refundDetailRv.setRefreshing(true);
    }

    private void getData() {
        Observable observable = null;
        // getData is called only from onRefresh, so every refresh sends a fresh request for the
        // same order.
        if (type == PINCHE) {
            observable = ApiManager.getInstance()
                    .createApi(Config.HOST, CommonService.class)
                    .getPincheRefundDetail(orderId);
        } else if (type == BANCHE) {
            observable = ApiManager.getInstance()
                    .createApi(Config.HOST, CommonService.class)
                    .getBancheRefundDetail(orderId);
        }
        // With an unrecognised type no request is made, and the refreshing state is left as it is.
        if (observable != null) {

            Subscription sub = observable
                    .filter(new HttpResultFunc<>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new MySubscriber<>(
                                    this, false, false,
                                    new HaveErrSubscriberListener<RefundDetail>() {
                                        @Override
                                        public void onNext(RefundDetail refundDetail) {
                                            refundDetailRv.complete();
                                            // The adapter's rows are replaced with the list from
                                            // this response, not appended to it.
                                            adapter.setData(refundDetail.getDataList());
                                        }

                                        @Override
                                        public void onError(int code) {
                                            refundDetailRv.complete();
                                        }
                                    }
                            )
                    );
            // The subscription is tracked in mRxManager from the base activity, like the other
            // requests in these screens.
            mRxManager.add(sub);

        }
    }
}
