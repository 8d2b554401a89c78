/*
 * Lets the user pick a boarding or drop-off point (chosen by the "flag" extra) by panning a map
 * under a fixed center marker. Once the map loads, the camera moves to the last known location and
 * the polygon for the given banciId, startId and endId is fetched. The polygon is drawn, fitted
 * into view and registered as a geofence. Each time the camera stops, the center is
 * reverse-geocoded into the search box and the confirm button is enabled only inside the polygon.
 * Typing an address and pressing search moves the camera there, and confirm returns the point, the
 * address text and the flag to the caller.
 */
package com.quanora.cityline.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.amap.api.fence.GeoFenceClient;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.Log;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CusToolbar;
import com.quanora.cityline.CitylineService;
import com.quanora.cityline.R;
import com.quanora.cityline.entity.WeilanInfo;
import com.quanora.cityline.entity.WeilanResult;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 电子围栏：在地图上选择上下车点
 */
public class WeilanActivity extends RxBaseActivity {

    /**
     * Action used both for the receiver registration and for the fence client's pending intent, so
     * fence events come back to mGeoFenceReceiver.
     */
    private static final String GEOFENCE_BROADCAST_ACTION = "com.example.geofence.polygon";

    MapView mapView;
    Button confirm;
    EditText editSearch;
    ImageView icRefresh;

    AMap aMap;

    /**
     * Read from the "flag" extra; it picks the toolbar title, which station's coordinates are
     * used, and is echoed back in the result.
     */
    private int CHOSE_FLAG = 0;//0选择上车点，1选择下车点

    private GeoFenceClient fenceClient = null;

    /**
     * Bounds of the loaded polygon; stays null unless at least 3 points arrived, and the geocode
     * fallbacks skip the refit while it is null.
     */
    private LatLngBounds.Builder builder;

    /**
     * Last camera target, last geocoded point, or last known location, whichever was set most
     * recently; this is what confirm returns.
     */
    private LatLng centerLatLng = null;//选中的上下车点

    private List<WeilanInfo> weilanInfos;
    /**
     * Polygon vertices; null until the fence loads, so isInGeoArea returns false and confirm stays
     * disabled until then.
     */
    List<LatLng> latLngs;

    private long banciId;//班次ID
    private long startId;
    private long endId;

    private GeocodeSearch mGeocodeSearch;

    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setLeftBack(v -> finish());
        toolbar.setTitle(CHOSE_FLAG == 0 ? "选择上车点" : "选择下车点");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_cityline_select_place_on_map;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {

        CHOSE_FLAG = getIntent().getIntExtra("flag", 0);
        startId = getIntent().getLongExtra("startId", 0);
        endId = getIntent().getLongExtra("endId", 0);
        banciId = getIntent().getLongExtra("banciId", 0);

        mapView = findViewById(R.id.map_view);
        confirm = findViewById(R.id.confirm_button);
        editSearch = findViewById(R.id.edit_search);
        icRefresh = findViewById(R.id.ic_refresh);

        // MapView needs its lifecycle onCreate before getMap returns a usable map; onPause and
        // onResume below forward the other two callbacks.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        initMap();
        initGeo();
        initWeilanClient();
        icRefresh.setOnClickListener(v -> toCenter());

        weilanInfos = new ArrayList<>();

        initEdit();

        // The result carries centerLatLng as a Parcelable under "latLng", the current search text
        // as "address", and the flag, so the caller can tell boarding from drop-off.
        confirm.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("latLng", centerLatLng);
            intent.putExtra("address", editSearch.getText().toString());
            intent.putExtra("flag", CHOSE_FLAG);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    private void toCenter() {
        // Reads the last location twice from EmUtil.getLastLoc(); the camera animates there at the
        // current zoom, and centerLatLng is set at once rather than waiting for the camera to
        // stop.
        centerLatLng = new LatLng(EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude);
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, aMap.getCameraPosition().zoom));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    private void initMap() {
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setGestureScaleByMapCenter(true);

        // The order matters: centering runs before the marker is placed at the camera target's
        // screen position, and the fence request goes out last.
        aMap.setOnMapLoadedListener(() -> {
            toCenter();
            addCenterMarker();
            getWeilanInfo();
        });

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // The rule for every stop: the address box follows the center, and confirm is
                // enabled only if the center lies inside the polygon.
                centerLatLng = new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude);
                //根据中心点获取文字
                getAddressByLatlng(centerLatLng);

                if (isInGeoArea(aMap, latLngs, cameraPosition.target)) {
                    confirm.setEnabled(true);
                } else {
                    confirm.setEnabled(false);
                }
            }
        });
    }

    private void addCenterMarker() {
        LatLng latLng = aMap.getCameraPosition().target;
        // The marker is pinned by pixels rather than by coordinates, so it stays at the screen
        // point of the initial center while the map pans underneath. Anchor (0.5, 1) puts the
        // icon's bottom middle on that point.
        Point screenPosition = aMap.getProjection().toScreenLocation(latLng);
        aMap.addMarker(new MarkerOptions()
                .title("")
                .anchor(0.5f, 1f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_cityline_pos)))
                .setPositionByPixels(screenPosition.x, screenPosition.y);
    }

    private void getWeilanInfo() {
        mRxManager.add(ApiManager.getInstance().createApi(Config.HOST, CitylineService.class)
                .getWeilaninfo(banciId, startId, endId)
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<WeilanResult>(this, false, false, weilanResult -> {
                    // Flag 0 takes the start station's coordinates and anything else takes the end
                    // station's; the request parameters are the same either way.
                    if (CHOSE_FLAG == 0) {
                        weilanInfos = weilanResult.startStationVo.coordinate;
                    } else {
                        weilanInfos = weilanResult.endStationVo.coordinate;
                    }
                    //请求到信息后在地图上和地图周缘加上电子围栏
                    addFenceAndDraw();
                })));
    }

    private void initWeilanClient() {
        //高德地理围栏客户端
        fenceClient = new GeoFenceClient(getApplicationContext());
        //指定接收地理围栏触发事件的广播
        IntentFilter filter = new IntentFilter();
        //定义广播Action
        filter.addAction(GEOFENCE_BROADCAST_ACTION);
        //注册广播
        registerReceiver(mGeoFenceReceiver, filter, EmUtil.getBroadCastPermission(), null);
        //创建广播，该广播由系统广播发出
        fenceClient.createPendingIntent(GEOFENCE_BROADCAST_ACTION);
        // Fences are set to trigger on entry only, via GEOFENCE_IN below.
        fenceClient.setGeoFenceListener((list, i, s) -> {
        });
        //设置地理围栏的触发行为：进入
        fenceClient.setActivateAction(GeoFenceClient.GEOFENCE_IN);
    }

    private void addFenceAndDraw() {
        // A polygon needs 3 vertices. With 2, the user only gets a toast, latLngs and builder stay
        // null, and no camera stop can ever enable confirm.
        if (weilanInfos != null && weilanInfos.size() >= 3) {
            List<DPoint> list = new ArrayList<>();
            builder = new LatLngBounds.Builder();
            latLngs = new ArrayList<>();
            for (WeilanInfo weilanInfo : weilanInfos) {
                LatLng latLng = new LatLng(weilanInfo.latitude, weilanInfo.longitude);
                builder.include(latLng);
                list.add(new DPoint(weilanInfo.latitude, weilanInfo.longitude));//用于多边形
                latLngs.add(latLng);
            }
            // The same vertices are registered as a geofence and drawn as a green polygon (stroke
            // with a translucent fill), and their LatLngs are kept for isInGeoArea.
            fenceClient.addGeoFence(list, "v6_client");

            PolygonOptions options = new PolygonOptions();
            options.addAll(latLngs);
            options
                    .strokeColor(Color.parseColor("#089A55"))
                    .fillColor(Color.parseColor("#33089A55"))
                    .strokeWidth(3f);
            aMap.addPolygon(options);

            // Fits the whole polygon on screen with 100 px padding; the camera stop that follows
            // runs the containment check against the latLngs just set.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
        } else {
            ToastUtil.showMessage(this, "围栏位置信息不足3个，添加电子围栏失败");
        }
    }

    /*添加地理围栏的广播监听*/
    private BroadcastReceiver mGeoFenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(GEOFENCE_BROADCAST_ACTION)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                // Event values 1 and 3 enable confirm and 2 and 4 disable it; any other value
                // leaves it unchanged. A later camera stop can still override this.
                int status = bundle.getInt("event");
                switch (status) {
                    case 1:
                        confirm.setEnabled(true);
                        break;
                    case 2:
                        confirm.setEnabled(false);
                        break;
                    case 3:
                        confirm.setEnabled(true);
                        break;
                    case 4:
                        confirm.setEnabled(false);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    //地理编码与逆地理编码
    private void initGeo() {
        mGeocodeSearch = new GeocodeSearch(this);
        mGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            //位置信息->地址
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();

                //获取周边poi信息
                String desc = "";
                // The first POI closer than 100 m supplies the name; if none qualifies, the
                // formatted address is used instead.
                if (regeocodeAddress.getPois() != null && !regeocodeAddress.getPois().isEmpty()) {
                    for (PoiItem poiItem : regeocodeAddress.getPois()) {
                        if (poiItem.getDistance() < 100) {
                            desc = poiItem.getTitle();
                            break;
                        }
                    }
                }
                if (TextUtils.isEmpty(desc)) {
                    // Strips the administrative parts from the formatted address. For example,
                    // province + city + district + township + "No. 5 X Road" becomes "No. 5 X
                    // Road".
                    desc = regeocodeAddress.getFormatAddress().replace(regeocodeAddress.getProvince(), "")
                            .replace(regeocodeAddress.getCity(), "")
                            .replace(regeocodeAddress.getDistrict(), "")
                            .replace(regeocodeAddress.getTownship(), "");
                }

                Log.e("tagTest", "查询经纬度对应详细地址：\n" + desc);
                editSearch.setText(desc);
                // Puts the cursor at the end of the new text.
                editSearch.setSelection(desc.length());
            }

            //地址名称->地址解析
            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                // Only result code 1000 with at least one match moves the camera, to the first
                // match at zoom 16. That move ends in a camera stop, which reverse-geocodes and
                // re-checks the polygon.
                if (i == 1000) {
                    if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null &&
                            geocodeResult.getGeocodeAddressList().size() > 0) {
                        GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
                        LatLonPoint latLonPoint = address.getLatLonPoint();
                        centerLatLng = new LatLng((float) latLonPoint.getLatitude(), (float) latLonPoint.getLongitude());
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 16));
                        editSearch.clearFocus();
                    } else if (builder != null) {
                        // With no match, centerLatLng is reset to the last location, and 300 ms
                        // later the camera is fitted back to the polygon bounds.
                        toCenter();
                        icRefresh.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                            }
                        }, 300);
                    }
                } else if (builder != null) {
                    // A non-1000 code takes the same fallback as an empty result; without loaded
                    // bounds nothing happens.
                    toCenter();
                    icRefresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                        }
                    }, 300);
                }
            }
        });
    }

    private void getAddressByLatlng(LatLng latLng) {
        //逆编码查询
        LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
        //第一个参数表示一个Latlng,第二参数表示范围多少米,第三个参数表示是GPS还是高德经纬度
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500, GeocodeSearch.AMAP);
        mGeocodeSearch.getFromLocationAsyn(query);
    }

    //地址栏搜索
    private void initEdit() {
        editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus disables confirm so that an edited address is not returned with the old
                // point; the next camera stop re-evaluates it.
                if (hasFocus) {
                    confirm.setEnabled(false);
                }
            }
        });

        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action is handled. The keyboard is hidden first, but only
            // if there is a focused view with a window token.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null && im.isActive() && getCurrentFocus() != null) {
                    if (getCurrentFocus().getWindowToken() != null) {
                        im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }

                // 第一个参数表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode，
                GeocodeQuery geocodeQuery = new GeocodeQuery(v.getText().toString(), null);
                //地址名称->地址解析
                mGeocodeSearch.getFromLocationNameAsyn(geocodeQuery);
                // Clearing focus here keeps the field from re-disabling confirm after the geocoded
                // camera move has already re-checked it.
                editSearch.clearFocus();

                return true;
            }
            // Other editor actions fall through to default handling.
            return false;
        });
    }

    /**
     * 通过临时添加的不可见多边形，判断点是否在多边形内部
     */
    private boolean isInGeoArea(AMap aMap, List<LatLng> polygon, LatLng latLng) {
        // With no polygon loaded the point is always treated as outside.
        if (polygon == null) {
            return false;
        }
        PolygonOptions polygonOptions = new PolygonOptions();
        for (LatLng polygonLatLng : polygon) {
            polygonOptions.add(polygonLatLng);
        }
        // The invisible polygon is added only to use its contains test, and it is removed before
        // returning so checks don't pile up on the map.
        polygonOptions.visible(false);
        Polygon tempPolygon = aMap.addPolygon(polygonOptions);
        boolean contain = tempPolygon.contains(latLng);
        tempPolygon.remove();
        return contain;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
