/*
 * Reuses all of MyOrderListPresenter's filtering and delivery and swaps only the source, so the
 * shared order list view receives cancelled orders through the same callbacks.
 */
package com.evterel.personal.presenter;

import android.content.Context;

import com.evterel.personal.PersenalService;
import com.evterel.personal.contract.MyOrderListContract;
import com.evterel.personal.entity.MyOrderResult;

import rx.Observable;

/**
 * Loads one page of the passenger's cancelled orders.
 */
public class MyCancelOrderListPresenter extends MyOrderListPresenter {

    public MyCancelOrderListPresenter(Context context, MyOrderListContract.View view) {
        super(context, view);
    }

    @Override
    protected Observable<MyOrderResult> orders(PersenalService api, int page, int size) {
        // Same page and size as the running order list; only the endpoint differs.
        return api.getCancelOrders(page, size);
    }
}
