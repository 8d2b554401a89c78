/*
 * Lets the user pick a boarding or alighting point on a map, limited to service-area polygons
 * fetched per city, and returns that point as a Station. The map centre is the choice. When the
 * camera stops, the centre is reverse-geocoded, and the resulting city code triggers a fence
 * download if the city has changed. checkIsIn enables confirm only while the centre lies inside a
 * drawn polygon and remembers that polygon's id. When a BanciInfo extra is given, the screen
 * becomes read-only: gestures are off, the centre comes from that info, and fences for its city
 * are fetched from initToolBar.
 */
package com.garvoza.pinche.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.evterel.common.entity.Station;
import com.evterel.component.Config;
import com.evterel.component.activity.PlaceActivity;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.ProgressDismissListener;
import com.evterel.component.network.ProgressHandler;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.Log;
import com.evterel.component.utils.LogUtil;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CusToolbar;
import com.garvoza.pinche.MyClickSpan;
import com.garvoza.pinche.MyLinkMovementMethod;
import com.garvoza.pinche.PincheService;
import com.garvoza.pinche.R;
import com.garvoza.pinche.entity.BanciInfo;
import com.garvoza.pinche.entity.WeilanInfo;
import com.garvoza.pinche.entity.WeilanResult;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WeilanActivity extends RxBaseActivity implements ProgressDismissListener {

    /**
     * Request code for the place search screen; onActivityResult does not compare it, so any OK
     * result is handled there.
     */
    public static final int REQUEST_CODE = 18;

    MapView mapView;
    Button confirm;
    ImageView icRefresh;
    TextView textSearch;
    AMap aMap;

    private String cityCode;
    private List<WeilanResult> list;
    private BanciInfo banciInfo;//有班次信息时,隐藏部分控件,只展示范围,地图不可拖动
    private TextView textDsc;
    private LinearLayout bottomControl;
    /**
     * Null when the extra is missing or 0; passed to the fence request as it is.
     */
    private Long startStationId;

    private GeocodeSearch mGeocodeSearch;
    /**
     * Drawn fence polygons keyed by fence id; checkIsIn walks them, and each fence reload removes
     * every one of them from the map before clearing the array.
     */
    private LongSparseArray<Polygon> polygonMap;
    /**
     * City code of the last fence request; getWeilanInfo skips the request while the code is
     * unchanged, so panning within one city does not fetch again.
     */
    private String tempCityCode;
    private ProgressHandler progressHandler;

    /**
     * 0 selects the boarding point and any other value the alighting point; it chooses titles,
     * hints and BanciInfo fields, and is sent back in the "flag" extra.
     */
    private int CHOSE_FLAG = 0;

    /**
     * Becomes false after a search result with a title is shown, so the next reverse-geocode keeps
     * that title instead of overwriting it; that callback then sets it back to true.
     */
    private boolean isResultTextEmpty = true;

    /**
     * The point that checkIsIn tests and confirm returns; null until toCenter or a camera stop
     * sets it.
     */
    private LatLng centerLatLng = null;
    /**
     * Id of the fence that last held the centre; it is not cleared when the centre leaves every
     * fence, but confirm is disabled then.
     */
    private long selectedId;

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initToolBar() {
        super.initToolBar();

        CusToolbar cusToolbar = findViewById(R.id.cus_toolbar);
        cusToolbar.setLeftBack(view -> {
            finish();
        });

        // Reads textSearch, icRefresh, bottomControl and aMap, so initViews must already have run.
        // With BanciInfo, fences are fetched here, because camera stops never start a
        // reverse-geocode in that mode.
        if (null == banciInfo) {
            cusToolbar.setTitle(CHOSE_FLAG == 0 ? "选择上车点" : "选择下车点");
        } else {
            cusToolbar.setTitle(CHOSE_FLAG == 0 ? "上车地址" : "下车地址");
            textSearch.setGravity(Gravity.CENTER);
            icRefresh.setVisibility(View.GONE);
            bottomControl.setVisibility(View.GONE);
            aMap.getUiSettings().setAllGesturesEnabled(false);
            if (CHOSE_FLAG == 0) {
                cityCode = banciInfo.startCityCode;
            } else {
                cityCode = banciInfo.endCityCode;
            }

            getWeilanInfo();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pinche_select_place_on_map;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        CHOSE_FLAG = getIntent().getIntExtra("flag", 0);
        startStationId = getIntent().getLongExtra("startStationId", 0);
        // A missing or zero station id becomes null.
        if (startStationId == 0) {
            startStationId = null;
        }

        banciInfo = (BanciInfo) getIntent().getSerializableExtra("data");

        mapView = (MapView) findViewById(R.id.map_view);
        confirm = (Button) findViewById(R.id.confirm_button);
        textSearch = (TextView) findViewById(R.id.text_search);
        icRefresh = (ImageView) findViewById(R.id.ic_refresh);
        textDsc = (TextView) findViewById(R.id.text_desc);

        // The map view gets the create call before getMap is used; onPause and onResume below pass
        // on the other lifecycle events.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        bottomControl = (LinearLayout) findViewById(R.id.bottom_control);

        polygonMap = new LongSparseArray<>();

        initMap();
        initGeo();

        icRefresh.setOnClickListener(v -> {
            toCenter();
        });

        initClick();
    }

    private void toCenter() {
        // Without BanciInfo, the camera goes to the last known device location. With it, the
        // camera goes to that info's start or end point and shows its address.
        if (banciInfo == null) {
            centerLatLng = new LatLng(EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude);
        } else {
            if (CHOSE_FLAG == 0) {
                textSearch.setText(banciInfo.startAddress);

                centerLatLng = new LatLng(banciInfo.startLat, banciInfo.startLng);
            } else {
                textSearch.setText(banciInfo.endAddress);

                centerLatLng = new LatLng(banciInfo.endLat, banciInfo.endLng);
            }
        }
        // Keeps the current zoom and changes only the target.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng,
                aMap.getCameraPosition().zoom));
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
        // Pinch zoom scales around the map centre, so the chosen point does not drift while
        // zooming.
        aMap.getUiSettings().setGestureScaleByMapCenter(true);

        // Centring and the marker wait until the map has loaded, because the marker's pixel
        // position is taken from the camera target at that moment.
        aMap.setOnMapLoadedListener(() -> {
            toCenter();
            addCenterMarker();
        });

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Each camera stop makes the centre the candidate point: its address is looked up
                // asynchronously, and confirm is updated against the fences already drawn.
                if (banciInfo == null) {
                    centerLatLng = new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude);
                    getAddressByLatlng(centerLatLng);

                    checkIsIn(centerLatLng);
                }
            }
        });
    }

    private void checkIsIn(LatLng latLng) {
        // With no fences or no point yet, nothing can be confirmed.
        if (polygonMap.size() == 0 || latLng == null) {
            confirm.setEnabled(false);
            return;
        }

        boolean isIn = false;
        // Stops at the first containing polygon. LongSparseArray keeps keys in ascending order, so
        // if fences 7 and 3 both hold the point, selectedId becomes 3.
        for (int i = 0; i < polygonMap.size(); i++) {
            long key = polygonMap.keyAt(i);
            Polygon polygon = polygonMap.get(key);
            isIn = polygon.contains(latLng);
            if (isIn) {
                selectedId = key;
                break;
            }
        }

        if (isIn) {
            confirm.setEnabled(true);
        } else {
            confirm.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // A result without a poiItem only shows a retry toast.
            if (data.getParcelableExtra("poiItem") != null) {
                PoiItem poiItem = data.getParcelableExtra("poiItem");
                textSearch.setText(poiItem.getTitle());
                //临时存储cityName,confirm中未使用
                textSearch.setTag(poiItem.getCityName());

                // A non-empty title marks the text as chosen, so the next reverse-geocode keeps
                // it.
                isResultTextEmpty = TextUtils.isEmpty(poiItem.getTitle());

                LatLonPoint llp = poiItem.getLatLonPoint();

                // Moves the centre to the chosen place and keeps the current zoom.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((float) llp.getLatitude(), (float) llp.getLongitude()),
                        aMap.getCameraPosition().zoom));
            } else {
                ToastUtil.showMessage(WeilanActivity.this, "获取数据失败，请重试");
            }
        }
    }

    private void addCenterMarker() {
        LatLng latLng = aMap.getCameraPosition().target;
        // The marker is fixed to the screen pixel of the centre, so it stays in the middle while
        // the map moves under it; anchor (0.5, 1) puts the icon's bottom edge on that point.
        Point screenPosition = aMap.getProjection().toScreenLocation(latLng);
        aMap.addMarker(new MarkerOptions().title("").anchor(0.5f, 1f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pinche_pos)))
                .setPositionByPixels(screenPosition.x, screenPosition.y);
    }

    private void getWeilanInfo() {
        // Also returns while both codes are still null.
        if (TextUtils.equals(tempCityCode, cityCode)) {
            return;
        }
        tempCityCode = cityCode;

        Observable observable = ApiManager.getInstance().createApi(Config.HOST, PincheService.class)
                .getWeilanInfo(cityCode, startStationId)
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        // Old polygons are removed from the map before drawing, so only the current city's fences
        // remain. The centre is then checked again, since it may already lie inside a new fence.
        mRxManager.add(observable.subscribe(new MySubscriber<>(this, false, false, (MySubscriber.SimpleSubscriberNext<List<WeilanResult>>) list -> {
            WeilanActivity.this.list = list;

            for (int i = 0; i < polygonMap.size(); i++) {
                polygonMap.valueAt(i).remove();
            }

            polygonMap.clear();

            for (WeilanResult weilanResult : list) {
                addFenceAndDraw(weilanResult);
            }

            checkIsIn(centerLatLng);
        })));

    }

    private void addFenceAndDraw(WeilanResult weilanResult) {
        // A fence with fewer than three points encloses no area; it is skipped and never enters
        // polygonMap, so it cannot be selected.
        if (weilanResult.coordinate == null || weilanResult.coordinate.size() < 3) {
            return;
        }

        List<LatLng> latLngList = new ArrayList<>();

        for (WeilanInfo weilanInfo : weilanResult.coordinate) {
            latLngList.add(new LatLng(weilanInfo.latitude, weilanInfo.longitude));
        }

        PolygonOptions polygon = new PolygonOptions();
        polygon.addAll(latLngList)
                .strokeColor(Color.parseColor("#089A55")).fillColor(Color.parseColor("#33089A55")).strokeWidth(5);
        Polygon polygon1 = aMap.addPolygon(polygon);

        // The fence id stored here becomes selectedId and later the returned station's id.
        polygonMap.put(weilanResult.id, polygon1);
    }

    private void initGeo() {
        mGeocodeSearch = new GeocodeSearch(this);
        mGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int code) {
                RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();

                // The geocoded city code drives the fence fetch, so moving into another city loads
                // that city's fences.
                cityCode = regeocodeAddress.getCityCode();
                getWeilanInfo();

                if (isResultTextEmpty) {
                    String formatAddress = regeocodeAddress.getFormatAddress();
                    // Strips the province, city, district and township names from the formatted
                    // address, so an address made of province, city, district and street keeps
                    // only the street part.
                    String shortAddress = formatAddress.replace(regeocodeAddress.getProvince(), "")
                            .replace(regeocodeAddress.getCity(), "").replace(regeocodeAddress.getDistrict(), "")
                            .replace(regeocodeAddress.getTownship(), "");
                    Log.e("tagTest", "查询经纬度对应详细地址：\n" + formatAddress + "  ");
                    textSearch.setText(shortAddress);
                    //临时存储cityName,confirm中未使用
                    textSearch.setTag(regeocodeResult.getRegeocodeAddress().getCity());

                    // Checked again after the text changes, against whatever fences are drawn now.
                    checkIsIn(centerLatLng);
                } else {
                    // The search title was kept this time; resetting the flag lets later drags
                    // show geocoded addresses again.
                    isResultTextEmpty = true;
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int code) {

            }
        });

    }

    private void getAddressByLatlng(LatLng latLng) {
        LatLonPoint llp = new LatLonPoint(latLng.latitude, latLng.longitude);
        // Searches within 500 metres of the point in the map's own coordinate system; the answer
        // arrives in onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(llp, 500, GeocodeSearch.AMAP);
        mGeocodeSearch.getFromLocationAsyn(query);
    }

    private void initClick() {
        String clickDesc = "您可以拖动地图快速选择地址，也可以联系客服";
        SpannableString ss = new SpannableString(clickDesc);

        // Only the last four characters of the text are clickable, through MyClickSpan.
        ss.setSpan(new MyClickSpan(this), ss.length() - 4, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textDsc.setText(ss);
        textDsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs only when no tag is stored under click_id; the long-click handler does the
                // same with long_click_id and always consumes the event.
                if (v.getTag(R.id.click_id) == null) {
                    LogUtil.e(WeilanActivity.class.getSimpleName(), "onClick");
                }
            }
        });
        textDsc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v.getTag(R.id.long_click_id) == null) {
                    LogUtil.e(WeilanActivity.class.getSimpleName(), "onLongClick");
                }
                return true;
            }
        });
        textDsc.setMovementMethod(MyLinkMovementMethod.getInstance());

        textSearch.setOnClickListener(v -> {
            // In read-only mode, tapping the address does nothing.
            if (null == banciInfo) {
                Intent intent = new Intent(WeilanActivity.this, PlaceActivity.class);
                intent.putExtra("hint", CHOSE_FLAG == 0 ? "在哪儿接我" : "送我到哪儿");
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        confirm.setOnClickListener((v) -> {
            // An empty address blocks confirm with a toast.
            if (TextUtils.isEmpty(textSearch.getText())) {
                ToastUtil.showMessage(WeilanActivity.this, "请选择详细的上车地址");
            } else {
                Station station = new Station();
                station.id = selectedId;
                // The name comes from the fence whose id was selected; if the fence list has not
                // loaded, the address text is used instead.
                if (list != null) {
                    for (WeilanResult result : list) {
                        if (result.id == selectedId) {
                            station.stationName = result.name;
                            break;
                        }
                    }
                } else {
                    station.stationName = textSearch.getText().toString();
                }
                // The coordinates are the map centre, and the city code is the last one set by
                // reverse-geocoding or by BanciInfo.
                station.longitude = centerLatLng.longitude;
                station.latitude = centerLatLng.latitude;
                station.address = textSearch.getText().toString();
                station.cityCode = cityCode;

                Intent intent = new Intent();
                intent.putExtra("station", station);
                // The flag goes back with the station, so the result says which of the two points
                // was chosen.
                intent.putExtra("flag", CHOSE_FLAG);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onProgressDismiss() {

    }
}
