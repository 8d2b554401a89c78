/*
 * Carries the splash flow after the checks pass. checkUpdate lets the update helper run, and on
 * either of its callbacks startLoc tries the cached last location and starts the location service,
 * whose fixes come back through the view into loadCompany. loadCompany chains a company request
 * with a mode-type request, saves the merged result as JSON in preferences, opens the next screen
 * and finishes the splash. The subscription field acts as a single-flight guard shared by every
 * lookup.
 */
package com.evterel.common.mvp.splash;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evterel.common.JumpUtil;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.network.ErrCode;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.update.UpdateHelper;
import com.evterel.component.utils.EmUtil;
import com.google.gson.Gson;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;

public class SplashPresenter implements SplashContract.Presenter {

    public static final String GET_COMPANY_SUC = "com.evterel.common.GET_COMPANY_SUC";

    private SplashContract.View view;
    private SplashContract.Model model;
    private Subscription subscription;
    private Context context;

    private CompanyInfo companyInfo;

    public SplashPresenter(Context context, SplashContract.View view) {
        this.view = view;
        this.context = context;
        model = new SplashModel(context);
    }

    @Override
    public void startLoc() {
        EmLoc emLoc = EmUtil.getLastLoc();
        // A cached location whose POI name is the "unknown" marker is skipped, so only a real
        // earlier fix triggers a lookup before the service reports.
        if (!emLoc.poiName.equals("未知")) {
            loadCompany(emLoc.latitude, emLoc.longitude, emLoc.adCode, emLoc.cityCode);
        }
        XApp.getInstance().startLocService();
    }

    @Override
    public void loadCompany(final double latitude, final double longitude, final String adCode, final String cityCode) {
        Log.e("SplashPresenter", "loadCompany " + adCode + "   " + cityCode);
        // A second call, from the cache and then from a live fix, is dropped while the first
        // request holds the subscription.
        if (subscription != null) return;
        // The enriched object is kept in a field because flatMap replaces the stream value with
        // the mode type, and onNext needs both.
        subscription = model.loadCompanyInfo(latitude, longitude, adCode, cityCode).doOnNext(companyInfo1 -> { //设置 经纬度
            companyInfo1.lat = latitude;
            companyInfo1.lon = longitude;
            companyInfo1.adCode = adCode;
            companyInfo1.cityCode = cityCode;
            companyInfo1.city = EmUtil.getLastLoc().city;
            companyInfo1.area = EmUtil.getLastLoc().district;
            Log.e("SplashPresenter", "call " + companyInfo1.cityCode + "   " + companyInfo1.adCode);

            SplashPresenter.this.companyInfo = companyInfo1;
        }).flatMap(new Func1<CompanyInfo, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(CompanyInfo companyInfo) {
                return model.loadModeType();
            }
        }).subscribe(new MySubscriber(context, false, false, new HaveErrSubscriberListener<Integer>() {
            @Override
            public void onNext(Integer modeType) {
                // Relies on the field set in doOnNext, since this callback only receives the
                // integer.
                companyInfo.modeType = modeType;
                goHomeActivity(companyInfo);
            }

            @Override
            public void onError(int code) {
                // An unopened-business error still moves on, with the default company.
                if (code == ErrCode.UNOPENED_BUSINESS_ERR.getCode()) {
                    goHomeActivity(null);
                } else {
                    // Any other error frees the guard; for example, if the cached-location request
                    // fails, the next live fix starts a fresh request.
                    if (subscription != null) {
                        if (!subscription.isUnsubscribed()) {
                            subscription.unsubscribe();
                        }
                        subscription = null;
                    }
                }
            }
        }));
        view.getRxManager().add(subscription);
    }

    private void goHomeActivity(CompanyInfo companyInfo) {
        if (companyInfo == null) {
            // A null value comes only from the unopened-business branch.
            companyInfo = EmUtil.getDefaultCompany();
        }

        // The next screen can only find the company under this preferences key.
        XApp.getEditor().putString("SP_COMPANY_INFO", new Gson().toJson(companyInfo)).apply();

        Intent intent = new Intent(context, JumpUtil.getJumpClass());
        context.startActivity(intent);
        // Finishing after startActivity keeps the splash out of the back stack.
        view.actFinish();
    }

    @Override
    public void checkUpdate() {
        // Both callbacks lead to startLoc, so a found version and no version continue the same
        // way.
        new UpdateHelper(context, new UpdateHelper.OnNextListener() {
            @Override
            public void onNext() {
                startLoc();
            }

            @Override
            public void onNoVersion() {
                startLoc();
            }
        });
    }
}
