/*
 * Lists the service regions from the server, sorted by pinyin with a letter sidebar for jumping,
 * and switches the current service area when the user picks one. getData loads the region list and
 * then, when logged in, a second list for the header row, and hands both to the adapter and
 * sidebar. Picking an area, either directly or through AreaSelectActivity's result, runs
 * getCompany. getCompany resolves the area's centre with an asynchronous district search and
 * refreshes the token for the chosen company when logged in. It then stores the new company info,
 * posts it on the event bus and closes the screen with RESULT_OK.
 */
package com.evterel.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.district.DistrictItem;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.district.DistrictSearchQuery;
import com.evterel.common.CommonService;
import com.evterel.common.R;
import com.evterel.common.adapter.RegionSelectAdapter;
import com.evterel.common.entity.NewToken;
import com.evterel.common.entity.RegionAreaItem;
import com.evterel.common.entity.RegionChangeEvent;
import com.evterel.common.entity.RegionItem;
import com.evterel.common.widget.PinyinComparator;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.network.ApiException;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.result.EmResult2;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CusToolbar;
import com.evterel.component.widget.SideBar;
import com.evterel.component.widget.SwipeRecyclerView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RegionSelectActivity extends RxBaseActivity implements DistrictSearch.OnDistrictSearchListener {

    private SwipeRecyclerView regionSelectRv;
    private SideBar regionSelectSb;
    private TextView regionSelectTv;

    /**
     * Holds the server's region list. getData replaces it from the io thread, and onNext later
     * sorts it and inserts the header row at index 0.
     */
    private List<RegionItem> regionList;
    private PinyinComparator pinyinComparator;
    private LinearLayoutManager manager;
    private RegionSelectAdapter mAdapter;
    /**
     * Centre of the chosen area. The district search step sets it on an io thread and onNext reads
     * it on the main thread. It is reset to null at the start of each search so that a missing
     * match can be detected.
     */
    private LatLonPoint latLonPoint;

    /**
     * Emitter of the current getCompany stream, kept so that the onDistrictSearched callback can
     * push its result or error into it. Each getCompany call replaces it.
     */
    private Subscriber<? super DistrictResult> subscriber;

    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar toolbar = findViewById(R.id.regionSelectCtb);
        toolbar.setLeftIcon(R.mipmap.center_back_black, v -> {
            finish();
        }).setTitle("选择城市");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_region_select;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not the request code, so any OK result carrying a
        // RegionAreaItem under "data" starts the area switch.
        if (resultCode == RESULT_OK) {
            RegionAreaItem areaItem = (RegionAreaItem) data.getSerializableExtra("data");
            if (areaItem != null) {
                getCompany(areaItem);
            }
        }
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        regionList = new ArrayList<>();
        pinyinComparator = new PinyinComparator();

        regionSelectRv = findViewById(R.id.regionSelectRv);
        regionSelectSb = findViewById(R.id.regionSelectSb);
        regionSelectTv = findViewById(R.id.regionSelectTv);

        manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        regionSelectRv.setLayoutManager(manager);
        // Pull-to-refresh reloads the whole list. Load more does nothing and is switched off
        // below.
        regionSelectRv.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                getData();
            }

            @Override
            public void onLoadMore() {

            }
        });

        regionSelectRv.setLoadMoreEnable(false);

        mAdapter = new RegionSelectAdapter(this);

        // A null item means the click came from a single area view whose tag holds the
        // RegionAreaItem, and that area is switched to at once. A non-null item is a whole region;
        // its area list is opened in AreaSelectActivity and the choice comes back through
        // onActivityResult.
        mAdapter.setOnItemClickListener((v, item) -> {
            if (item == null) {
                RegionAreaItem areaItem = (RegionAreaItem) v.getTag();
                if (areaItem != null) {
                    getCompany(areaItem);
                }
            } else {
                Intent intent = new Intent(RegionSelectActivity.this, AreaSelectActivity.class);
                intent.putExtra("region", item.simpleCompanyAreaVoList);
                startActivityForResult(intent, 100);
            }
        });


        regionSelectRv.setAdapter(mAdapter);

        // Maps a sidebar letter to the adapter position of its section. -1 means no entry has that
        // letter, and the list stays where it is.
        regionSelectSb.setOnTouchingLetterChangedListener(s -> {
            int postion = mAdapter.getPositionForSection(s);
            if (postion != -1) {
                manager.scrollToPositionWithOffset(postion, 0);
            }
        });
        regionSelectSb.setTextView(regionSelectTv);
        getData();
    }

    private void getData() {
        // Two requests run in sequence on the io thread: the region list first, then the common
        // list for the header. When logged out, a locally built EmResult2 with code 1 is emitted
        // instead of the second request, so the chain still reaches the final map step.
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getRegionList()
                .map(new HttpResultFunc2<>())
                .flatMap(new Func1<List<RegionItem>, Observable<EmResult2<ArrayList<RegionAreaItem>>>>() {
                    @Override
                    public Observable<EmResult2<ArrayList<RegionAreaItem>>> call(List<RegionItem> list) {
                        // Saved into the field here because the flatMap only passes the second
                        // list on; onNext reads the regions back from the field.
                        regionList = list;
                        if (EmUtil.getIsLogin()) {
                            return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                                    .getCommonList(EmUtil.getPasId());
                        } else {
                            EmResult2<ArrayList<RegionAreaItem>> result = new EmResult2<>();
                            result.setCode(1);
                            return Observable.just(result);
                        }

                    }
                })
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        mRxManager.add(observable.subscribe(new MySubscriber<>(this, false, false, new HaveErrSubscriberListener<ArrayList<RegionAreaItem>>() {
            @Override
            public void onNext(ArrayList<RegionAreaItem> regionHotItems) {
                // A null or empty region list closes the screen with a message, before any sorting
                // or header work.
                if (regionList == null || regionList.size() == 0) {
                    ToastUtil.showMessage(RegionSelectActivity.this, "暂未开通任何区域");
                    onBackPressed();
                    return;
                }
                // Each area copies its region's city code and city name. getCompany later needs
                // these to match the district result and to fill the stored company info.
                for (RegionItem regionItem : regionList) {
                    for (RegionAreaItem areaItem : regionItem.simpleCompanyAreaVoList) {
                        areaItem.cityCode = regionItem.cityCode;
                        areaItem.city = regionItem.city;
                    }
                }
                // Sorting happens before the header is inserted, so the header stays at index 0
                // whatever its letter.
                Collections.sort(regionList, pinyinComparator);
                regionList.add(0, addHeader(regionHotItems));

                mAdapter.setmData(regionList);

                // Builds the sidebar letters in list order without repeats. For example, first
                // letters ↑, A, A, B give "↑,A,B,", and split drops the trailing empty piece,
                // leaving three entries.
                StringBuilder areas = new StringBuilder();

                for (int i = 0; i < regionList.size(); i++) {
                    RegionItem regionItem = regionList.get(i);
                    if (!areas.toString().contains(regionItem.cityFirstPinyin)) {
                        areas.append(regionItem.cityFirstPinyin).append(",");
                    }
                }

                regionSelectSb.reSet(areas.toString().split(","));
                regionSelectSb.setVisibility(View.VISIBLE);
                regionSelectRv.complete();
            }

            @Override
            public void onError(int code) {
                regionSelectRv.complete();
            }
        })));
    }

    /**
     * Builds the header row. Its letter "↑" gives it a sidebar entry, its label joins the last
     * located city and district with a dash, and its areas are the second list from getData.
     */
    private RegionItem addHeader(ArrayList<RegionAreaItem> regionHotItems) {
        RegionItem regionItem = new RegionItem();
        regionItem.cityFirstPinyin = "↑";

        regionItem.city = EmUtil.getLastLoc().city + "-" + EmUtil.getLastLoc().district;
        regionItem.simpleCompanyAreaVoList = regionHotItems;
        return regionItem;
    }


    @Override
    public boolean isEnableSwipe() {
        return false;
    }


    private void getCompany(RegionAreaItem regionItem) {
        // The district search reports through a callback, so Observable.create stores the
        // subscriber and onDistrictSearched emits into it. The keyword is the area's city name,
        // and boundaries are requested.
        Observable.create(new rx.Observable.OnSubscribe<DistrictResult>() {
            @Override
            public void call(Subscriber<? super DistrictResult> subscriber) {
                RegionSelectActivity.this.subscriber = subscriber;
                //传入上下文
                DistrictSearch search = new DistrictSearch(RegionSelectActivity.this);
//设置关键字
                DistrictSearchQuery query = new DistrictSearchQuery();
                query.setKeywords(regionItem.city);
                query.setShowBoundary(true);
                search.setQuery(query);
                search.setOnDistrictSearchListener(RegionSelectActivity.this);
                search.searchDistrictAsyn();
            }
        }).observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<DistrictResult>() {
                    @Override
                    public void call(DistrictResult districtResult) {
                        // Scans every sub-district of the result for one whose city code and
                        // adcode both match the chosen area; if several match, the last one wins.
                        // No match throws, which ends the stream in onError before the token step.
                        latLonPoint = null;
                        for (DistrictItem item : districtResult.getDistrict()) {
                            List<DistrictItem> districtItems = item.getSubDistrict();
                            for (DistrictItem subItem : districtItems) {
                                if (TextUtils.equals(subItem.getCitycode(), regionItem.cityCode)
                                        && TextUtils.equals(subItem.getAdcode(), regionItem.adCode)
                                        ) {
                                    latLonPoint = subItem.getCenter();
                                }
                            }
                        }
                        if (latLonPoint == null) {
                            throw new ApiException("获取中心点失败,请重试");
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<DistrictResult, Observable<NewToken>>() {
                    @Override
                    public Observable<NewToken> call(DistrictResult districtResult) {
                        // Logged-out users get an empty NewToken without a request. Logged-in
                        // users refresh the stored token for the chosen company, and
                        // HttpResultFunc2 turns the reply into the NewToken.
                        if (!EmUtil.getIsLogin()) {
                            return Observable.just(new NewToken());
                        } else {
                            return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                                    .refreshToken(XApp.getMyPreferences().getString("sp_token", ""), regionItem.companyId)
                                    .map(new HttpResultFunc2<>());
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(this, true, false, new NoErrSubscriberListener<NewToken>() {
                    @Override
                    public void onNext(NewToken newToken) {
                        // The token is written back only when logged in, matching the empty
                        // NewToken used otherwise.
                        if (EmUtil.getIsLogin()) {
                            XApp.getEditor().putString("sp_token", newToken.token).apply();
                        }
                        // latLonPoint is non-null here because the search step throws when no
                        // centre is found. modeType is carried over from the stored company info,
                        // or set to 0 when none is stored.
                        CompanyInfo companyInfo = new CompanyInfo();
                        companyInfo.id = regionItem.companyId;
                        companyInfo.cityCode = regionItem.cityCode;
                        companyInfo.adCode = regionItem.adCode;
                        companyInfo.lat = latLonPoint.getLatitude();
                        companyInfo.lon = latLonPoint.getLongitude();
                        companyInfo.city = regionItem.city;
                        companyInfo.area = regionItem.area;
                        companyInfo.modeType = EmUtil.getCompanyInfo() != null ? EmUtil.getCompanyInfo().modeType : 0;
                        // The JSON is written to preferences before the RegionChangeEvent is
                        // posted and the screen closes with RESULT_OK.
                        XApp.getEditor().putString("SP_COMPANY_INFO", new Gson().toJson(companyInfo)).apply();


                        EventBus.getDefault().post(new RegionChangeEvent(companyInfo));

                        ToastUtil.showMessage(RegionSelectActivity.this, "服务区域改变成功");
                        setResult(RESULT_OK);
                        finish();
                    }
                }));


    }

    @Override
    public void onDistrictSearched(DistrictResult districtResult) {
        // Only error code 1000 is emitted as a result. Any other code ends the stream with an
        // ApiException carrying a retry message.
        if (districtResult.getAMapException().getErrorCode() == 1000) {
            subscriber.onNext(districtResult);
        } else {
            subscriber.onError(new ApiException("获取信息失败,请重试"));
        }

    }


}
