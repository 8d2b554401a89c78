/*
 * Shows one bus schedule's route on an AMap map and lets the passenger pick a ticket count and
 * pay. The schedule and the boarding and alighting stations arrive as intent extras. Once the map
 * loads, the screen places the own-position marker and fetches the schedule detail. The response
 * replaces the schedule, gets its stations flagged, and is redrawn as markers and a polyline
 * before the bottom panel refreshes. The pay button creates an order and opens the pay dialog from
 * PayBaseActivity; paySuc and payFailed then route to the next screen. Location updates arrive
 * through LocObserver, registered in onStart and removed in onPause.
 */
package com.garvoza.bus.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.evterel.common.JumpUtil;
import com.evterel.common.activity.OperationSucActivity;
import com.evterel.common.activity.PayBaseActivity;
import com.evterel.component.Config;
import com.evterel.component.activity.WebActivity;
import com.evterel.component.app.ActManager;
import com.evterel.component.app.XApp;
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
import com.garvoza.bus.adapter.LineStationInfoAdapter;
import com.garvoza.bus.entity.BanciInfo;
import com.garvoza.bus.entity.BusStation;
import com.garvoza.bus.entity.LineStation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LineDetailActivity extends PayBaseActivity implements LocObserver {

    MapView mapView;
    TextView lineName;
    TextView num;
    ImageView sub_ticket;
    ImageView add_ticket;
    TextView money;
    CheckBox checkBox;
    TextView to_agreement;
    TextView to_tuipiao;
    TextView to_xuzhi;
    Button to_pay;

    /**
     * Starts as the intent copy and is swapped for the server detail in queryLineDetail, which
     * keeps the intent copy's money value.
     */
    private BanciInfo banciInfo;

    private BusStation startStation;
    private BusStation endStation;

    AMap aMap;
    /**
     * posMarker is the own-position marker, and clickMarker is the station marker whose info
     * window is open, so only one window shows at a time.
     */
    Marker posMarker;
    private Marker clickMarker;

    /**
     * Ticket count, starting at 1; the minus button never lets it go below 1, and the plus button
     * has no upper bound.
     */
    int currentNo = 1;

    @Override
    public void initToolBar() {
        CusToolbar toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setTitle("线路详情");
        toolbar.setLeftBack(v -> finish());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_bus_line_detail;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        // All three extras must be present: initBottom reads banciInfo immediately, and
        // createOrder and queryLineDetail read the station ids.
        banciInfo = (BanciInfo) getIntent().getSerializableExtra("banciInfo");
        startStation = (BusStation) getIntent().getSerializableExtra("startStation");
        endStation = (BusStation) getIntent().getSerializableExtra("endStation");

        mapView = findViewById(R.id.map_view);
        lineName = findViewById(R.id.line_name);
        num = findViewById(R.id.number);
        sub_ticket = findViewById(R.id.sub_ticket);
        add_ticket = findViewById(R.id.add_ticket);
        money = findViewById(R.id.money);
        checkBox = findViewById(R.id.checkbox);
        to_agreement = findViewById(R.id.to_agreement);
        to_tuipiao = findViewById(R.id.to_tuipiao);
        to_xuzhi = findViewById(R.id.to_xuzhi);
        to_pay = findViewById(R.id.to_pay);

        // The MapView must receive the activity lifecycle; onCreate is forwarded here and
        // onResume, onPause and onDestroy are forwarded below.
        mapView.onCreate(savedInstanceState);
        initMapview();
        initBottom();

        // setSubAndAdd re-enables the minus button once the count rises above 1.
        add_ticket.setOnClickListener(v -> {
            currentNo += 1;
            money.setText("" + showMoney());
            setSubAndAdd();
        });

        // The guard keeps currentNo at 1 or more, so the total is never shown for zero tickets.
        sub_ticket.setOnClickListener(v -> {
            if (currentNo > 1) {
                currentNo -= 1;
                money.setText("" + showMoney());
            }
            setSubAndAdd();
        });

        to_agreement.setOnClickListener(v -> {
            Intent toProtocol = new Intent(LineDetailActivity.this, WebActivity.class);
            toProtocol.putExtra("title", "用户服务协议");
            toProtocol.putExtra("url", Config.H5_HOST + "#/protocol?articleName=passengerCreateCountryOrderService&appKey=" + Config.APP_KEY);
            startActivity(toProtocol);
        });

        to_tuipiao.setOnClickListener(v -> {
            Intent toProtocol = new Intent(LineDetailActivity.this, WebActivity.class);
            toProtocol.putExtra("title", "退票须知");
            toProtocol.putExtra("url", Config.H5_HOST + "#/protocol?articleName=passengerCountryRefund&appKey=" + Config.APP_KEY);
            startActivity(toProtocol);
        });

        to_xuzhi.setOnClickListener(v -> {
            Intent toProtocol = new Intent(LineDetailActivity.this, WebActivity.class);
            toProtocol.putExtra("title", "乘客须知");
            toProtocol.putExtra("url", Config.H5_HOST + "#/protocol?articleName=passengerCreateCountryOrderNotes&appKey=" + Config.APP_KEY);
            startActivity(toProtocol);
        });

        to_pay.setOnClickListener(v -> createOrder(banciInfo.id, currentNo));
    }

    /**
     * Multiplies the fare by currentNo as a BigDecimal, formats it to one decimal with
     * DecimalFormat's default HALF_EVEN rounding, and parses it back; for a fare of 12.35 and 3
     * tickets, 37.05 becomes "37.0" and then 37.0.
     */
    private double showMoney() {
        BigDecimal bigDecimal = new BigDecimal(banciInfo.money);
        BigDecimal bigNo = new BigDecimal(currentNo);
        double fMoney = Double.parseDouble(new DecimalFormat("0.0").format(bigDecimal.multiply(bigNo)));

        return fMoney;
    }

    /**
     * Disables minus at a count of 1 or less, always enables plus, and shows the count.
     */
    private void setSubAndAdd() {
        if (currentNo <= 1) {
            sub_ticket.setEnabled(false);
        } else {
            sub_ticket.setEnabled(true);
        }

        add_ticket.setEnabled(true);
        num.setText(String.valueOf(currentNo));
    }

    /**
     * Runs once with the intent data and again after the detail response, so the line name and
     * total follow whichever banciInfo is current.
     */
    private void initBottom() {
        lineName.setText(banciInfo.lineName);
        sub_ticket.setEnabled(false);
        money.setText("" + showMoney());
        setSubAndAdd();
    }

    private void initMapview() {
        aMap = mapView.getMap();
        aMap = mapView.getMap();
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);

        aMap.setInfoWindowAdapter(new LineStationInfoAdapter(this));

        // Waiting for the map to load lets the detail request add markers to a ready map; the
        // camera first centres on the last known location and is moved again to fit the route once
        // addMarkerAndDrawLine runs.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                EmLoc emLoc = EmUtil.getLastLoc();
                receiveLoc(emLoc);
                queryLineDetail(banciInfo.id);
                CameraUpdate cameraUpdate = CameraUpdateFactory
                        .newLatLng(new LatLng(emLoc.latitude, emLoc.longitude));
                aMap.animateCamera(cameraUpdate);
            }
        });

        // Tapping empty map closes any open station info window.
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (clickMarker != null) {
                    clickMarker.hideInfoWindow();
                }
            }
        });

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // zIndex 1 marks the own-position marker, which shows no info window
                if (marker.getZIndex() == 1.0) {
                    return false;
                } else {
                    // Only one info window stays open: the previous one is hidden before the new
                    // marker is stored; returning true consumes the click, while returning false
                    // for the own-position marker leaves it to AMap's default handling.
                    if (clickMarker != null) {
                        clickMarker.hideInfoWindow();
                    }
                    clickMarker = marker;
                    clickMarker.showInfoWindow();
                    return true;
                }
            }
        });
    }

    @Override
    public void receiveLoc(EmLoc emLoc) {
        // The marker is created once with a centred, flat icon at zIndex 1, which the click
        // listener relies on; later fixes only move it.
        if (posMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(emLoc.latitude, emLoc.longitude));

            options.draggable(false);
            options.icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_bus_my_loc)));
            options.setFlat(true);
            options.zIndex(1.f);
            posMarker = aMap.addMarker(options);
        } else {
            posMarker.setPosition(new LatLng(emLoc.latitude, emLoc.longitude));
        }

        posMarker.setAnchor(0.5f, 0.5f);
    }

    /**
     * The request runs on the io scheduler and delivers on the main thread; HttpResultFunc2
     * unwraps the EmResult2 payload, and mRxManager keeps the subscription.
     */
    private void queryLineDetail(long scheduleId) {
        Observable<BanciInfo> observable =
                ApiManager.getInstance().createApi(Config.HOST, BusService.class)
                        .lineDetail(scheduleId)
                        .map(new HttpResultFunc2<>())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
        mRxManager.add(observable.subscribe(new MySubscriber<>(this, false, false, banciInfo -> {
            banciInfo.money = LineDetailActivity.this.banciInfo.money;
            // Station ids are compared with ==, so if the start and end ids are equal the station
            // is flagged 0, because the start check comes first.
            for (LineStation lineStation : banciInfo.lineStations) {
                // flag: 0 boarding station, 1 alighting station, 2 any other
                if (lineStation.id == startStation.id) {
                    lineStation.flag = 0;
                } else if (lineStation.id == endStation.id) {
                    lineStation.flag = 1;
                } else {
                    lineStation.flag = 2;
                }

                // Marks only the station whose id equals the schedule's currentId.
                lineStation.isCurrent = (banciInfo.currentId == lineStation.id);
            }


            // Must be stored before addMarkerAndDrawLine and initBottom run, because both read
            // this field rather than the lambda argument.
            LineDetailActivity.this.banciInfo = banciInfo;
            addMarkerAndDrawLine();
            initBottom();
        })));
    }

    /**
     * aMap.clear() also removes the own-position marker, so it is dropped and receiveLoc adds it
     * again. The camera bounds include every station plus the last location, with 100 px padding.
     */
    private void addMarkerAndDrawLine() {
        aMap.clear();
        posMarker = null;
        receiveLoc(EmUtil.getLastLoc());

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // One MarkerOptions is reused; its icon is replaced on each pass before addMarker, so each
        // marker gets its own label view.
        MarkerOptions options = new MarkerOptions();
        options.draggable(false);
        options.setFlat(true);
        if (banciInfo.lineStations != null) {
            List<LatLng> latLngs = new ArrayList<>();
            for (int i = 0; i < banciInfo.lineStations.size(); i++) {
                View view = LayoutInflater.from(this).inflate(R.layout.line_station_marker, null, false);
                TextView jing = view.findViewById(R.id.jing);

                LineStation lineStation = banciInfo.lineStations.get(i);
                // The first station is labelled 起 and the last 终; with a single station, i == 0
                // matches first, so it only gets 起.
                if (i == 0) {
                    jing.setText("起");
                } else if (i == banciInfo.lineStations.size() - 1) {
                    jing.setText("终");
                } else {
                    jing.setText("");
                }
                options.icon(BitmapDescriptorFactory.fromView(view));
                LatLng latLng = new LatLng(lineStation.lat, lineStation.lng);
                builder.include(latLng);
                Marker marker = aMap.addMarker(options);
                marker.setPosition(latLng);
                marker.setTitle(lineStation.stationName);
                marker.setClickable(true);
                marker.setAnchor(0.5f, 0.5f);
                // latLngs keeps list order, so the polyline joins the stations in route order.
                latLngs.add(latLng);
            }
            drawLine(latLngs);
        }
        // Adding the last location means the bounds builder has at least one point even when
        // lineStations is null.
        builder.include(new LatLng(EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude));

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
        aMap.animateCamera(cameraUpdate);
    }

    private void drawLine(List<LatLng> latLngs) {
        PolylineOptions polylineOptions = new PolylineOptions()
                .addAll(latLngs)
                .width(10f)
                .color(getResources().getColor(R.color.colorAccent));
        aMap.addPolyline(polylineOptions);
    }

    private void createOrder(long lineId, int ticketNumber) {
        // The phone comes from preferences and is an empty string if unset; channelAlias
        // "passenger" and orderType "country" are fixed.
        String passengerPhone = XApp.getMyPreferences().getString("passenger_phone", "");
        Observable<Long> observable =
                ApiManager.getInstance().createApi(Config.HOST, BusService.class)
                        .createOrder(startStation.id, endStation.id, banciInfo.id, "passenger",
                                lineId, ticketNumber, passengerPhone, "country")
                        .map(new HttpResultFunc2<>())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io());
        mRxManager.add(observable.subscribe(new MySubscriber<>(this, true, false, new NoErrSubscriberListener<Long>() {
            @Override
            public void onNext(Long orderId) {
                // The amount is recomputed from currentNo when the order id arrives, so it matches
                // the count that was sent.
                showPayDialog(orderId, showMoney());
            }
        })));
    }

    @Override
    protected void paySuc(long orderId) {
        // Posting to a view's queue runs the navigation on the main thread, whatever thread the
        // pay callback used.
        to_agreement.post(new Runnable() {
            @Override
            public void run() {
                // ActManager closes activities relative to JumpUtil's jump class, then
                // OperationSucActivity opens with type 1, the order id and orderType "country",
                // and this screen finishes.
                ActManager.getInstance().finishTopFromTargetActivity(LineDetailActivity.this, JumpUtil.getJumpClass());

                Intent intent = new Intent(LineDetailActivity.this, OperationSucActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("orderId", orderId);
                intent.putExtra("orderType", "country");
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void payFailed(long orderId) {
        // Unlike paySuc, this runs directly without posting; it opens TicketDetailActivity for the
        // unpaid order.
        ActManager.getInstance().finishTopFromTargetActivity(this, JumpUtil.getJumpClass());

        Intent intent = new Intent(this, TicketDetailActivity.class);
        intent.putExtra("orderId", orderId);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer is removed here but only re-added in onStart, so it is not restored after a
        // pause that does not also stop the activity.
        LocReceiver.getInstance().deleteObserver(this);
        mapView.onPause();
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

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
