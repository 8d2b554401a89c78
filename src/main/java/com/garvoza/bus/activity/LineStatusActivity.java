/*
 * Shows a passenger's bus trip on a map and in a collapsible station list, and refreshes it every
 * five seconds while the screen is in the foreground. initViews reads the BusOrder from the
 * intent, cancels the notification keyed by its id, and sets up the map and the list. onResume
 * starts a Timer whose task calls queryBanci with the order's banciId on the UI thread, and
 * onPause cancels it. Each response tags every station as the order's boarding stop, alighting
 * stop or other, marks the current one, redraws markers and the polyline, and refreshes the
 * adapter.
 */
package com.garvoza.bus.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.loc.LocObserver;
import com.evterel.component.loc.LocReceiver;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.widget.CusToolbar;
import com.garvoza.bus.BusService;
import com.garvoza.bus.R;
import com.garvoza.bus.adapter.LineStateAdapter;
import com.garvoza.bus.adapter.LineStationInfoAdapter;
import com.garvoza.bus.entity.BanciInfo;
import com.garvoza.bus.entity.BusOrder;
import com.garvoza.bus.entity.LineStation;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.cachapa.expandablelayout.ExpandableLayout;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 查看班车的路线
 */
public class LineStatusActivity extends RxBaseActivity implements LocObserver {

    /**
     * The map view needs its lifecycle forwarded: onCreate in initViews, and onResume, onPause and
     * onDestroy in the matching callbacks below.
     */
    MapView mapView;
    LinearLayout expand_control;
    TextView line_name;
    ImageView arrow;
    ExpandableLayout expand_layout;
    RecyclerView recycler_view;
    /**
     * Read once from the "busOrder" extra; its id names the notification to cancel, banciId is
     * what gets polled, and its start and end station ids decide each station's flag.
     */
    BusOrder busOrder;
    AMap aMap;
    //跟班的班次信息
    BanciInfo banciInfo;
    LineStateAdapter adapter;
    //当前位置的标记
    Marker posMarker;
    /**
     * Station marker whose info window is open; it is hidden on a map tap or when another station
     * marker is clicked.
     */
    private Marker clickMarker;
    //刷新班次信息的定时器
    Timer timer;
    TimerTask timerTask;

    /**
     * Stays true until the first response has fitted the camera to the route, so later refreshes
     * redraw without moving the camera away from where the user panned.
     */
    boolean first = true;

    @Override
    public void initToolBar() {
        CusToolbar cusToolbar = findViewById(R.id.cus_toolbar);
        cusToolbar.setLeftBack(v -> finish());
        cusToolbar.setTitle("班车行程");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_bus_line_status;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        busOrder = (BusOrder) getIntent().getSerializableExtra("busOrder");
        NotificationManager manager = (NotificationManager) XApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The long id is narrowed to int to match the notification id; an id outside the int
            // range wraps to a different value.
            manager.cancel((int)busOrder.id);
        }
        mapView = findViewById(R.id.map_view);
        expand_control = findViewById(R.id.expand_control);
        line_name = findViewById(R.id.line_name);
        arrow = findViewById(R.id.arrow);
        expand_layout = findViewById(R.id.expand_layout);
        recycler_view = findViewById(R.id.recycler_view);
        // Must run before initMapview, which calls getMap on this view.
        mapView.onCreate(savedInstanceState);
        initMapview();
        initRecycler();
        // Each tap flips the list and turns the arrow half a turn about its centre, from 0 to 180
        // degrees on expand and from 180 back to 0 on collapse.
        expand_control.setOnClickListener(v -> {
            RotateAnimation animation;
            if (expand_layout.isExpanded()) {
                expand_layout.collapse();
                animation = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            } else {
                expand_layout.expand();
                animation = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }
            animation.setDuration(500);
            // Keeps the arrow at its end angle after the animation, so it stays pointing the new
            // way.
            animation.setFillAfter(true);
            arrow.startAnimation(animation);
        });
    }

    private void initRecycler() {
        recycler_view.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new LineStateAdapter(this);
        recycler_view.setAdapter(adapter);
    }

    private void initMapview() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);

        aMap.setInfoWindowAdapter(new LineStationInfoAdapter(this));

        // Once the map is ready, the position marker is placed at the last known location and the
        // camera centres there, before any route data has arrived.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                EmLoc loc = EmUtil.getLastLoc();
                receiveLoc(loc);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(
                        new LatLng(loc.latitude, loc.longitude));
                aMap.animateCamera(cameraUpdate);//地图加载完成后调移动镜头
            }
        });
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (clickMarker != null) {
                    clickMarker.hideInfoWindow();
                }
            }
        });
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() { // 标记点击事件
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only the position marker is added with zIndex 1, so a click on it gets false and
                // no info window from here; station markers have their window shown one at a time.
                if (marker.getZIndex() == 1.0f) {
                    return false;
                }
                if (clickMarker != null) {
                    clickMarker.hideInfoWindow();
                }
                clickMarker = marker;
                clickMarker.showInfoWindow();
                return true;
            }
        });

    }

    @Override
    public void receiveLoc(EmLoc emLoc) {
        // The first call creates the marker with zIndex 1, which the click listener uses to tell
        // it apart from stations; later calls only move it.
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
     * Requests the line detail on the io scheduler and handles the result on the main thread; each
     * successful response replaces banciInfo and rebuilds the whole map and list.
     */
    private void queryBanci(long id) {
        Observable observable = ApiManager.getInstance().createApi(Config.HOST
                , BusService.class)
                .lineDetail(id)
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        mRxManager.add(observable.subscribe(
                new MySubscriber<>(this, false, true,
                        new NoErrSubscriberListener<BanciInfo>() {
                            @Override
                            public void onNext(BanciInfo banciInfo) {
                                // Flag 0 marks the boarding stop, 1 the alighting stop, 2 the
                                // rest; with startStationId 5 and endStationId 9, station 5 gets
                                // 0, 9 gets 1 and 7 gets 2.
                                for (LineStation station : banciInfo.lineStations) {
                                    if (station.id == busOrder.startStationId) {
                                        station.flag = 0;
                                    } else if (station.id == busOrder.endStationId) {
                                        station.flag = 1;
                                    } else {
                                        station.flag = 2;
                                    }
                                    // Only a station whose id equals currentId is marked current;
                                    // if none matches, none is.
                                    station.isCurrent = (banciInfo.currentId == station.id);
                                }
                                // Stored before addMarkerAndDrawLine and refreshAdapter run,
                                // because both read this field.
                                LineStatusActivity.this.banciInfo = banciInfo;
                                addMarkerAndDrawLine();
                                line_name.setText(banciInfo.lineName);
                                refreshAdapter();
                            }
                        })));
    }

    /**
     * 标记站点，画乘车路线
     */
    private void addMarkerAndDrawLine() {
        // Clearing removes every marker, the polyline and any open info window, so each refresh
        // draws the route from scratch.
        aMap.clear();
        // The cleared position marker is dropped, so receiveLoc adds it again.
        posMarker = null;
        receiveLoc(EmUtil.getLastLoc());
        LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.draggable(false);
        markerOption.setFlat(true);

        // With a null station list no station markers or line are drawn, and the bounds hold only
        // the current location.
        if (banciInfo.lineStations != null) {
            List<LatLng> latLngs = new ArrayList<>();
            for (int i = 0; i < banciInfo.lineStations.size(); i++) {
                View view = LayoutInflater.from(this).inflate(R.layout.line_station_marker, null, false);
                TextView jingTv = view.findViewById(R.id.jing);
                LineStation station = banciInfo.lineStations.get(i);

                // The first station is labelled 起 and the last 终, the rest blank; a one-station
                // list gets 起 because index 0 is tested first.
                if (i == 0) {
                    jingTv.setText("起");
                } else if (i == banciInfo.lineStations.size() - 1) {
                    jingTv.setText("终");
                } else {
                    jingTv.setText("");
                }
                // One MarkerOptions is reused, but its icon is replaced on each pass before
                // addMarker, so every marker gets its own rendered label view.
                markerOption.icon(BitmapDescriptorFactory.fromView(view));
                LatLng latLng = new LatLng(station.lat, station.lng);
                boundBuilder.include(latLng);
                Marker marker = aMap.addMarker(markerOption);
                marker.setPosition(latLng);
                marker.setTitle(station.stationName);
                marker.setClickable(true);
                marker.setAnchor(0.5f, 0.5f);
                latLngs.add(latLng);
            }
            // The polyline joins the stations in list order.
            drawLine(latLngs);
        }
        // Adding the current location makes the first view show both the passenger and the whole
        // route.
        boundBuilder.include(new LatLng(EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude));
        if (first) {
            // Fits the bounds with 100 pixels of padding, only on the first response.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 100);
            aMap.animateCamera(cameraUpdate);//移动镜头
            first = false;
        }
    }

    private void refreshAdapter() {
        adapter.setStations(banciInfo.lineStations);
    }

    /**
     * 画线
     */
    private void drawLine(List<LatLng> latLngs) {
        aMap.addPolyline(new PolylineOptions().
                addAll(latLngs).width(10).color(getResources().getColor(R.color.colorAccent)));
    }

    /**
     * Can be called when nothing is scheduled; nulling the fields lets queryBanciInTime start a
     * fresh timer.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void queryBanciInTime() {
        // Cancelling first means a repeated onResume never leaves two timers polling at once.
        cancelTimer();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer's thread, so the request is started from the UI
                // thread instead.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        queryBanci(busOrder.banciId);
                    }
                });
            }
        };
        // The first query runs at once, then every 5000 ms until cancelTimer.
        timer.schedule(timerTask, 0L, 5 * 1000L);
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Polling runs only while the screen is resumed; onPause stops it.
        queryBanciInTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop here; the observer is added again in onStart.
        LocReceiver.getInstance().deleteObserver(this);
        mapView.onPause();
        cancelTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocReceiver.getInstance().addObserver(this);
    }
}
