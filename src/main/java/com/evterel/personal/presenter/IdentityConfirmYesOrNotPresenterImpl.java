/*
 * Loads a passenger record through IdentityConfirmYesOrNotModelImpl and shows it on the view for
 * the identity-confirmation screen, keeping the subscription in view.getManager(). The stored
 * context is handed to each MySubscriber and can be replaced through setContext.
 */
package com.evterel.personal.presenter;

import android.content.Context;

import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.personal.contract.IdentityConfirmYesOrNotContract;
import com.evterel.personal.model.IdentityConfirmYesOrNotModelImpl;

/*身份认证信息确认*/
public class IdentityConfirmYesOrNotPresenterImpl implements IdentityConfirmYesOrNotContract.IdentityConfirmPresenter {

    private IdentityConfirmYesOrNotContract.IdentityConfirmView view;

    private IdentityConfirmYesOrNotContract.IdentityConfirmModel model;

    private Context context;

    public Context getContext() {
        return context;
    }

    /**
     * Replaces the context used by later getPassengerInfo calls; the model keeps the context from
     * the constructor.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public IdentityConfirmYesOrNotPresenterImpl(IdentityConfirmYesOrNotContract.IdentityConfirmView view, Context context) {
        this.view = view;
        this.context = context;
        model = new IdentityConfirmYesOrNotModelImpl(context);
    }

    @Override
    public void getPassengerInfo(long id) {
        view.getManager().add(model.
                getPassengerInfo(id)
                .subscribe(new MySubscriber<PassengerInfoResult>(context, false, false,
                        new NoErrSubscriberListener<PassengerInfoResult>() {
                            @Override
                            public void onNext(PassengerInfoResult passengerInfoResult) {
                                view.showPassengerInfo(passengerInfoResult);
                            }
                        })));
    }

}
