/*
 * Fetches a passenger's balance through MyWalletModel and shows it on the view, keeping the
 * subscription in the view's RxManager.
 */
package com.evterel.personal.presenter;

import android.content.Context;

import com.evterel.component.network.MySubscriber;
import com.evterel.personal.contract.MyWalletContract;
import com.evterel.personal.model.MyWalletModel;

public class MyWalletPresenter implements MyWalletContract.Presenter {

    private MyWalletContract.View view;
    private MyWalletModel model;
    private Context context;

    public MyWalletPresenter(Context context, MyWalletContract.View view) {
        this.view = view;
        this.context = context;
        model = new MyWalletModel(context);
    }

    @Override
    public void getPassengerMoney(long id) {
        // The listener is a lambda passing only the result's data field to showPassengerMoney.
        view.getRxManager().add(model.
                getPassengerMoney(id)
                .subscribe(new MySubscriber<>(context, false, true, s ->
                        view.showPassengerMoney(s.data))));
    }
}
