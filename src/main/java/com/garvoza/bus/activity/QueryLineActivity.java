/*
 * Lets the user pick boarding and alighting stations from map markers and search for buses between
 * them. When the map loads, queryStations adds a marker per station with the BusStation attached,
 * and tapping one opens an info window built by StationInfoWindowAdapter. Its callback sets the
 * start (flag 0) or end (any other flag) and refuses the station already chosen for the other
 * side. The query button passes both stations to QueryResultActivity. Meanwhile getRunningOrder
 * looks for an unfinished "country" order and offers to open it in LineStatusActivity.
 */
package com.garvoza.bus.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.evterel.common.CommonService;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.entity.QuanoraBaseOrder;
import com.evterel.component.loc.LocObserver;
import com.evterel.component.loc.LocReceiver;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CusToolbar;
import com.evterel.component.widget.MsgDialog;
import com.garvoza.bus.BusService;
import com.garvoza.bus.R;
import com.garvoza.bus.adapter.StationInfoWindowAdapter;
import com.garvoza.bus.entity.BusOrder;
import com.garvoza.bus.entity.BusStation;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Registers this screen under the given path for ARouter navigation.
 */
@Route(path = "/bus/QueryLineActivity")
public class QueryLineActivity extends RxBaseActivity implements LocObserver {

    MapView mapView;
    TextView choiceStart;
    TextView choiceEnd;
    ImageView changeStartEnd;
    Button queryBusBtn;
    ImageButton refreshBtn;
    AMap aMap;
    //当前位置的标记
    Marker posMarker;
    private Marker clickMarker;

    /**
     * Both stay null until chosen from an info window; the swap button exchanges them and the
     * query button sends them as extras.
     */
    BusStation startStation;
    BusStation endStation;

    /**
     * Held in a field so the cancel button's lambda can dismiss it.
     */
    MsgDialog msgDialog;

    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar cusToolbar = findViewById(R.id.cus_toolbar);
        cusToolbar.setLeftBack(v -> finish());
        cusToolbar.setTitle("客运班车");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_bus_choice_station;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mapView = findViewById(R.id.map_view);
        choiceStart = findViewById(R.id.choice_start);
        choiceEnd = findViewById(R.id.choice_end);
        changeStartEnd = findViewById(R.id.change_start_end);
        queryBusBtn = findViewById(R.id.query_bus);
        refreshBtn = findViewById(R.id.refresh_btn);
        mapView.onCreate(savedInstanceState);
        // Only moves the camera back to the last known location; stations are not reloaded.
        refreshBtn.setOnClickListener(v -> {
            EmLoc loc = EmUtil.getLastLoc();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(loc.latitude, loc.longitude));
            aMap.animateCamera(cameraUpdate);//镜头移到当前位置
        });
        choiceStart.setOnClickListener(v -> {
            // Tapping a field only prompts while it is empty; stations are chosen on the map, not
            // here.
            if (StringUtils.isBlank(choiceStart.getText().toString())) {
                ToastUtil.showMessage(this, "请点击地图上的站点选择起点");
            }
        });
        choiceEnd.setOnClickListener(v -> {
            if (StringUtils.isBlank(choiceEnd.getText().toString())) {
                ToastUtil.showMessage(this, "请点击地图上的站点选择终点");
            }
        });
        // An extra is null if that side has not been chosen when the button is pressed.
        queryBusBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, QueryResultActivity.class);
            intent.putExtra("startStation", startStation);
            intent.putExtra("endStation", endStation);
            startActivity(intent);
        });
        // Called after mapView.onCreate, which getMap in initMap needs.
        initMap();
        changeStartEnd.setOnClickListener(v -> {
            // A side that becomes empty is cleared, so its blank-field reminder shows again.
            BusStation temp = startStation;
            startStation = endStation;
            endStation = temp;
            choiceStart.setText(startStation != null ? startStation.stationName : "");
            choiceEnd.setText(endStation != null ? endStation.stationName : "");
        });

        // Checked once per creation, in parallel with the map loading.
        getRunningOrder();

    }

    /**
     * Fetches running orders of type "country" and shows one dialog for the first order whose
     * orderType matches, then stops looking; an empty list shows nothing.
     */
    private void getRunningOrder() {
        mRxManager.add(ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getRunningOrders("country")
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(this, false, false, new NoErrSubscriberListener<List<QuanoraBaseOrder>>() {
                    @Override
                    public void onNext(List<QuanoraBaseOrder> quanoraBaseOrders) {
                        for (QuanoraBaseOrder quanoraBaseOrder : quanoraBaseOrders) {
                            if (TextUtils.equals(quanoraBaseOrder.orderType,
                                    "country")) {
                                msgDialog = new MsgDialog.Builder(QueryLineActivity.this)
                                        .setTitle("订单状态")
                                        .setMessage("检测到未完成的订单")
                                        .setPositiveButton("前往", () -> {
                                            // An order with status 1 is not opened and the screen
                                            // closes; otherwise the order is fetched and passed as
                                            // the "busOrder" extra LineStatusActivity reads.
                                            if(quanoraBaseOrder.status != 1) {
                                                // Loads the full BusOrder by id; on success it opens
                                                // LineStatusActivity and closes this screen.
                                                mRxManager.add(ApiManager.getInstance().createApi(Config.HOST, BusService.class)
                                                        .getBusOrder(quanoraBaseOrder.id)
                                                        .map(new HttpResultFunc2<>())
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribe(new MySubscriber<BusOrder>(QueryLineActivity.this, true, false, busOrder -> {
                                                            Intent intent = new Intent(QueryLineActivity.this, LineStatusActivity.class);
                                                            intent.putExtra("busOrder", busOrder);
                                                            startActivity(intent);
                                                            finish();
                                                        })));
                                            } else {
                                                finish();
                                            }
                                        })
                                        .setNegativeButton("取消", () -> msgDialog.dismiss())
                                        .create();
                                // Not cancelable, so back or an outside tap leaves it open and the
                                // user must choose a button.
                                msgDialog.setCancelable(false).show();
                                break;
                            }
                        }
                    }
                })));
    }

    private void initMap() {

        if (aMap == null) {
            aMap = mapView.getMap();
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);

        // The callback sets the start for flag 0 and the end otherwise; if the end is station 3,
        // choosing 3 as start only shows a toast and changes nothing. The button is enabled once
        // both are set.
        aMap.setInfoWindowAdapter(new StationInfoWindowAdapter(this, (station, flag) -> {
            // The info window closes whether or not the choice is accepted.
            clickMarker.hideInfoWindow();
            if (flag == 0) {
                if (endStation != null && endStation.id == station.id) {
                    ToastUtil.showMessage(QueryLineActivity.this, "起终点不能为同一站点");
                    return;
                }
                startStation = station;
                choiceStart.setText(startStation.stationName);
            } else {
                if (startStation != null && startStation.id == station.id) {
                    ToastUtil.showMessage(QueryLineActivity.this, "起终点不能为同一站点");
                    return;
                }
                endStation = station;
                choiceEnd.setText(endStation.stationName);
            }
            if (startStation != null && endStation != null) {
                queryBusBtn.setEnabled(true);
            }
        }));
        aMap.setOnMarkerClickListener(marker -> { // 标记点击事件
            // The position marker is the only one with zIndex 1; returning false keeps it from
            // opening a station info window.
            if (marker.getZIndex() == 1.0f) {
                return false;
            }
            if (clickMarker != null) {
                clickMarker.hideInfoWindow();
            }
            clickMarker = marker;
            clickMarker.showInfoWindow();
            // Besides opening the info window, the camera centres on the tapped station.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(
                    new LatLng(clickMarker.getPosition().latitude, clickMarker.getPosition().longitude));
            aMap.animateCamera(cameraUpdate);//镜头移到点击的站点
            return true;
        });
        aMap.setOnMapClickListener(latLng -> {
            if (clickMarker != null) {
                clickMarker.hideInfoWindow();
            }
        });
        // Stations are requested only after the map is ready; the position marker is placed first
        // and the camera centred on it until the stations arrive.
        aMap.setOnMapLoadedListener(() -> {
            EmLoc loc = EmUtil.getLastLoc();
            receiveLoc(loc);
            queryStations();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(
                    new LatLng(loc.latitude, loc.longitude));
            aMap.animateCamera(cameraUpdate);//地图加载完成后调移动镜头
        });
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocReceiver.getInstance().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        LocReceiver.getInstance().deleteObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void receiveLoc(EmLoc emLoc) {
        // The first call creates the marker with zIndex 1, which the click listener checks; later
        // calls only move it.
        if (posMarker == null) {
            MarkerOptions options = new MarkerOptions();

            options.position(new LatLng(emLoc.latitude, emLoc.longitude));
            options.draggable(false);
            options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_bus_my_loc)));
            options.setFlat(true);
            options.zIndex(1);
            posMarker = aMap.addMarker(options);
        } else {
            posMarker.setPosition(new LatLng(emLoc.latitude, emLoc.longitude));
        }
        posMarker.setAnchor(0.5f, 0.5f);
    }

    /**
     * 查询站点
     */
    private void queryStations() {
        // subscribeOn takes effect wherever it sits in the chain, so the request still runs on the
        // io scheduler and results arrive on the main thread.
        Observable observable = ApiManager.getInstance().
                createApi(Config.HOST, BusService.class)
                .queryStation()
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());

        mRxManager.add(observable.subscribe(new MySubscriber<List<BusStation>>(this, false, false, stations -> {
            // A null or empty list adds no markers and leaves the camera where the map-load
            // handler centred it.
            if (stations == null || stations.size() == 0) {
                return;
            }
            LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.draggable(false);
            // All station markers share one options object and one icon; only position and
            // attached data differ.
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(QueryLineActivity.this.getResources(), R.mipmap.ic_bus_station_marker)));
            markerOption.setFlat(true);
            for (BusStation station : stations) {
                LatLng latLng = new LatLng(station.lat, station.lng);
                boundBuilder.include(latLng);
                Marker marker = aMap.addMarker(markerOption);
                marker.setPosition(latLng);
                // Attaches the BusStation to its marker, so a tap on the marker carries that
                // station.
                marker.setObject(station);
                marker.setClickable(true);
            }
            // The current location joins the bounds so the fitted view shows the user and every
            // station, with 100 pixels of padding.
            boundBuilder.include(new LatLng(EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude));
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 100);
            aMap.animateCamera(cameraUpdate);//移动镜头
        })));
    }
}
