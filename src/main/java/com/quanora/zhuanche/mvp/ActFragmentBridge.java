package com.quanora.zhuanche.mvp;

import android.content.Context;

/**
 * What the panels of the special-car screen ask of ZhuancheFragment.
 */
public interface ActFragmentBridge {

    /**
     * Opens the place picker: 0 for the pickup, 1 for the destination.
     */
    void toChosePlace(int requestCode);

    void locRefresh();

    void createOrder(long bookTime, double budgetFee, long businessId, long companyId, long modelId,
                     String passengerName, String passengerPhone);

    void cancelOrder();

    /**
     * Routes start to end, then queries the price of the business and car model.
     */
    void queryPrice(Long businessId, Long companyId, Long modelId);

    /**
     * Opens the pay sheet for the fare still owed (补付).
     */
    void showDialog(Context context);

    void choseCoupon();
}
