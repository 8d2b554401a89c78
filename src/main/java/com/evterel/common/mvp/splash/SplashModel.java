/*
 * Fetches splash-screen data from the server through CommonService on Config.HOST: the company
 * that serves a location, and the home mode type. Both methods build the service from ApiManager,
 * map the response through HttpResultFunc2, run the request on the io scheduler and deliver the
 * result on the Android main thread.
 */
package com.evterel.common.mvp.splash;

import android.content.Context;

import com.evterel.common.CommonService;
import com.evterel.component.Config;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads the company of the current location and the home mode from the server.
 */
public class SplashModel implements SplashContract.Model {

    private Context context;

    public SplashModel(Context context) {
        this.context = context;
    }

    @Override
    public Observable<CompanyInfo> loadCompanyInfo(double lat, double lng, String adCode, String cityCode) {
        // subscribeOn moves the request onto the io pool, and observeOn brings the result back to
        // the main thread, where the contract says callers receive it.
        return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getCompany(lat, lng, adCode, cityCode)
                .map(new HttpResultFunc2<CompanyInfo>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Integer> loadModeType() {
        // Same chain as loadCompanyInfo, yielding the integer mode type.
        return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getModeType()
                .map(new HttpResultFunc2<Integer>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
