/*
 * Home screen list of hot airport lines, topped by a fixed header row. finishCreateView builds the
 * adapter with only the header, and each onVisible refetches the lines and, for a logged-in user,
 * the running orders. A non-empty line result gets the same header inserted at index 0 before it
 * replaces the list. A station picked on another screen comes back through onActivityResult and is
 * handed to the adapter. msgDialog is shared with RunningOrderListener, which dismisses and
 * replaces it.
 */
package com.garvoza.dzbus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.evterel.common.CommonService;
import com.evterel.common.entity.Station;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseFragment;
import com.evterel.component.entity.QuanoraBaseOrder;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.widget.MsgDialog;
import com.garvoza.dzbus.BusService;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.adapter.AirportLineAdapter;
import com.garvoza.dzbus.entity.AirportLineBean;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 定制客车主页
 */
public class DzBusFragment extends RxBaseFragment {


    private RecyclerView recyAirportLine; //机场线路列表
    private AirportLineAdapter adapter;
    /**
     * Created once and reused, so every list handed to the adapter starts with this same object.
     */
    private AirportLineBean header; // 添加header

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dz_bus;
    }

    @Override
    public void finishCreateView(Bundle state) {
        recyAirportLine = (RecyclerView) parentView.findViewById(R.id.recy_airport_line);
        recyAirportLine.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                false));
        recyAirportLine.setItemAnimator(new DefaultItemAnimator());
        recyAirportLine.setNestedScrollingEnabled(false);
        // Creates adapter and header, which the getAirLine callback and onActivityResult depend
        // on.
        loadRecyclerData();
    }


    @Override
    public void onVisible() {
        super.onVisible();

        if (EmUtil.getIsLogin()) {
            getRunningOrder();
        }

        getAirLine();  // 获取机场线路
    }

    /**
     * Package-private so RunningOrderListener can dismiss the old dialog and store the new one. It
     * holds only the latest dialog.
     */
    MsgDialog msgDialog;

    // 获取机场线路
    private void getAirLine() {
        BusService busService = ApiManager.getInstance().createApi(Config.HOST, BusService.class);

        // Subscribed on io and observed on the main thread, so adapter.setList runs on the UI
        // thread.
        Observable<List<AirportLineBean>> observable = busService.getHotLines()
                .map(new HttpResultFunc2<List<AirportLineBean>>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        mRxManager.add(observable.subscribe(
                new MySubscriber<List<AirportLineBean>>(getContext(), false, false, (List<AirportLineBean> list) -> {
                    // A null or empty result keeps the current list, so the header-only list stays
                    // on screen.
                    if (list != null && list.size() != 0) {
                        list.add(0, header); //添加头部
                        adapter.setList(list);
                    }
                })
        ));

    }


    // 加载机场线路数据
    private void loadRecyclerData() {
        List<AirportLineBean> list = new ArrayList<>();

        adapter = new AirportLineAdapter(getContext(), this);
        header = new AirportLineBean(0);

        list.add(header);
        recyAirportLine.setAdapter(adapter);
        adapter.setList(list);
    }

    /**
     * 选择站点的回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on RESULT_OK with a station extra; any other result leaves the adapter
        // unchanged.
        if (Activity.RESULT_OK == resultCode && data.getSerializableExtra("station") != null) {
            Station station = (Station) data.getSerializableExtra("station");
            if (adapter != null) {
                adapter.setStation(station);
            }
        }
    }


    /**
     * 获取正在进行的订单
     */
    private void getRunningOrder() {
        CommonService service = ApiManager.getInstance().createApi(Config.HOST, CommonService.class);
        // Network work runs on the io scheduler, and results arrive on the main thread, where
        // RunningOrderListener may show a dialog.
        mRxManager.add(service.getRunningOrders("country")
                .map(new HttpResultFunc2<List<QuanoraBaseOrder>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<List<QuanoraBaseOrder>>(getContext(), false, false,
                        new RunningOrderListener(this))));
    }
}
