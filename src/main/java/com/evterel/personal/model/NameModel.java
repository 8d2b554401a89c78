/*
 * Sends the profile update as a map of strings through CommonService.updateInfo. The result passes
 * through HttpResultFunc2, the call runs on io and delivery is on the main thread.
 */
package com.evterel.personal.model;

import com.evterel.common.CommonService;
import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Name update through the common profile update, with the version the server expects.
 */
public class NameModel {

    /**
     * Builds a new map and a new request on each call; a null name goes into the map as a null
     * value.
     */
    public Observable<Object> updateName(int version, long id, String name) {
        Map<String, String> map = new HashMap<>();
        map.put("version", String.valueOf(version));
        // String.valueOf writes the numbers as decimal text, so id 42 is sent as "42" and version
        // 3 as "3".
        map.put("id", String.valueOf(id));
        map.put("name", name);
        return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .updateInfo(map)
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
