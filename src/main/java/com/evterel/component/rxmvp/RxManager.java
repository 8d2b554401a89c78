package com.evterel.component.rxmvp;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * 管理订阅: subscriptions added here are cancelled together by clear(), after which it can be used
 * again.
 */
public class RxManager {

    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    public void add(Subscription subscription) {
        if (subscription != null) {
            compositeSubscription.add(subscription);
        }
    }

    public void clear() {
        compositeSubscription.clear();
    }
}
