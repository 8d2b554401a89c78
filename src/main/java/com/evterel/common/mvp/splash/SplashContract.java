package com.evterel.common.mvp.splash;

import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.rxmvp.RxManager;

import rx.Observable;

/**
 * Contract of the splash screen.
 */
public interface SplashContract {

    interface View {
        RxManager getRxManager();

        void actFinish();

        void checkPermission();
    }

    interface Presenter {
        void startLoc();

        void loadCompany(double lat, double lng, String adCode, String cityCode);

        void checkUpdate();
    }

    interface Model {
        /**
         * The company serving the location; delivered on the main thread.
         */
        Observable<CompanyInfo> loadCompanyInfo(double lat, double lng, String adCode, String cityCode);

        /**
         * Which home screen the app uses; delivered on the main thread.
         */
        Observable<Integer> loadModeType();
    }
}
