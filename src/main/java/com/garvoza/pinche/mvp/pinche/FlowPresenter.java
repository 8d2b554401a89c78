/*
 * Tracks one carpool order on an AMap screen by polling it every five seconds while the screen is
 * resumed and redrawing the map from each result. Each poll converts the order's times from
 * seconds to milliseconds and hands the order to the view. It then frames the camera by status and
 * places the start and end markers. For statuses 10, 15, 20 and 25 it fetches the driver's
 * position, moves the car marker and plans a route from there; other statuses drop the car and
 * plan at once. Route results come back asynchronously and are drawn as an overlay, with distance
 * and time shown in the car's info window. The state shared across these steps is the current
 * order, the driver's last position, the user's location and the auto-zoom flag, and the lifecycle
 * calls pair up as onStart/onStop for observers, onResume/onPause for polling and
 * construction/onDestroy for the sensor listener.
 */
package com.garvoza.pinche.mvp.pinche;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.MotionEvent;

import cn.projcet.hf.securitycenter.dialog.LineShareDialog;
import cn.projcet.hf.securitycenter.dialog.MainDialog;
import cn.projcet.hf.securitycenter.entity.SecOrderInfo;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.evterel.common.entity.DriverLoc;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.entity.MySmoothMarker;
import com.evterel.component.entity.PincheOrder;
import com.evterel.component.loc.LocObserver;
import com.evterel.component.loc.LocReceiver;
import com.evterel.component.network.ErrCode;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.push.MessageReceiver;
import com.evterel.component.push.OrderChangeObserver;
import com.evterel.component.utils.DensityUtil;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.MapUtil;
import com.evterel.component.widget.overlay.DrivingRouteOverlay;
import com.garvoza.pinche.R;
import com.garvoza.pinche.adapter.LeftWindowAdapter;
import com.garvoza.service.main.util.SensorEventHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides the presenter contract, the class receives pushed order changes and location fixes, but
 * only between onStart and onStop, which add and remove it from both receivers.
 */
public class FlowPresenter implements FlowContract.Presenter, OrderChangeObserver, LocObserver {

    /**
     * Zoom modes read by zoomMap: own location, start, end, or start and end together.
     */
    private static final int ZOOM_MY_LOC = 1;
    private static final int ZOOM_START = 2;
    private static final int ZOOM_END = 3;
    private static final int ZOOM_START_END = 4;

    private Context context;
    private FlowContract.View view;
    private FlowContract.Model model;
    private AMap aMap;
    private PincheOrder pincheOrder;

    private RouteSearch routeSearch;

    private MySmoothMarker driverMarker;

    /**
     * Cleared by any drag on the map and set again by locRefresh; while false,
     * zoomMapByOrderStatus leaves the camera alone, so the five-second poll does not pull the view
     * away from where the user moved it.
     */
    private boolean mapInCenter = true;//map是否在中心点，默认为是
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Replaced on every showPath so only the latest route is on the map; leftDis and leftTime hold
     * the HTML-marked text built from that route.
     */
    DrivingRouteOverlay drivingRouteOverlay;
    String leftDis;
    String leftTime;

    Marker startMarker;
    Marker endMarker;

    private EmLoc myLoc;
    /**
     * Set by each showDriveMarker call and null until the first driver fix arrives; it is the
     * route origin for statuses 15, 20 and 25 and an extra point in the camera bounds.
     */
    LatLng driverLast;
    Marker posMarker;
    private SensorEventHelper mSensorHelper;

    /**
     * Taken from the order on the first onResume and kept afterwards, so later polls and push
     * matching use that one id even after pincheOrder is replaced.
     */
    private long tempId;//存储orderId

    /**
     * Reads the last stored location for the first camera move, and starts the sensor listener
     * here; only onDestroy stops it.
     */
    public FlowPresenter(Context context, FlowContract.View view, AMap aMap, PincheOrder order) {
        this.context = context;
        this.view = view;
        this.aMap = aMap;
        this.pincheOrder = order;

        myLoc = EmUtil.getLastLoc();

        mSensorHelper = new SensorEventHelper(context);
        mSensorHelper.registerSensorListener();

        model = new FlowModel();
    }

    /**
     * 算路算法
     *
     * @param startLatLng
     * @param endLatLng
     */
    @Override
    public void routePlanByRouteSearch(LatLng startLatLng, LatLng endLatLng) {

        // driverLast is null before the first driver fix, so planning from the driver quietly does
        // nothing until then.
        if (startLatLng == null || endLatLng == null) {
            return;
        }

        // The search object and its listener are built on first use and reused; results arrive
        // later through onDriveRouteSearched, not as a return value.
        if (routeSearch == null) {
            routeSearch = new RouteSearch(context);
            routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                @Override
                public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

                }

                @Override
                public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {
                    // Only result code 1000 draws a path; any other code leaves the previous
                    // overlay in place.
                    if (i == 1000) {
                        showPath(driveRouteResult);
                    }
                }

                @Override
                public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

                }

                @Override
                public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

                }
            });
        }

        LatLonPoint from = new LatLonPoint(startLatLng.latitude, startLatLng.longitude);
        LatLonPoint to = new LatLonPoint(endLatLng.latitude, endLatLng.longitude);

        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(from, to);

        int driveMode = 2;
        // The two nulls and the empty string pass no pass-through points, avoid areas or avoided
        // road.
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo,
                driveMode, null, null, "");

        routeSearch.calculateDriveRouteAsyn(query);
    }


    /**
     * 定时查询订单
     */
    @Override
    public void queryOrderInTime(long orderId) {
        // Stops any running poll first, so a second onResume does not start a second timer; a
        // cancelled Timer cannot be reused, hence the new one.
        cancelQueryInTime();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread and fires one order request per tick.
                view.getRxManager().add(
                        model.getPincheOrder(orderId)
                                .subscribe(new MySubscriber(context, false, true,
                                        new HaveErrSubscriberListener<PincheOrder>() {
                                            @Override
                                            public void onNext(PincheOrder order) {
                                                // The server sends these times in seconds; for
                                                // example 90 becomes 90000 ms. shareTravel divides
                                                // bookTime back by 1000.
                                                order.bookTime *= 1000L;
                                                order.arriveTime *= 1000L;
                                                order.finishTime *= 1000L;
                                                order.created *= 1000L;
                                                pincheOrder = order;
                                                view.showOrder(order);
                                                // The new order must be stored before these calls,
                                                // since zooming, markers and routing all read
                                                // pincheOrder.
                                                zoomMapByOrderStatus();/* 1 带人起点缩放规制 */
                                                addStartAndEndMarker();/* 2 添加marker */

                                                // For these four statuses routing waits for the
                                                // driver's position, because their routes may start
                                                // at driverLast.
                                                if (order.status == 10 || order.status == 15
                                                        || order.status == 20 || order.status == 25) {
                                                    getDriverLoc(order.driverId, order.serviceType,
                                                            order.companyId, order.orderId);
                                                } else {
                                                    if (driverMarker != null) {
                                                        // Statuses without a tracked driver remove the
                                                        // moving car from the map.
                                                        driverMarker.destory();
                                                    }
                                                    routePlanByOrderStatus();/* 3 算路 */
                                                }

                                            }

                                            @Override
                                            public void onError(int code) {
                                                // Only the order-missing error is treated as a
                                                // cancellation; any other error is ignored and the
                                                // next tick tries again.
                                                if (code == ErrCode.ORDER_IS_NULL_ERR.getCode()) {
                                                    view.onCancelOrderSuc();
                                                }
                                            }
                                        })
                                )
                );
            }
        };

        // First run without delay, then every 5000 ms until cancelQueryInTime.
        timer.schedule(timerTask, 0, 5 * 1000);
    }

    @Override
    public void cancelQueryInTime() {
        // Both are cancelled and nulled, so calling this twice or before any poll is harmless.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 获取司机位置
     *
     * @param oDriverId
     * @param serviceType
     */
    @Override
    public void getDriverLoc(long oDriverId, String serviceType, long oCompanyId, long orderId) {
        // On each non-null fix the car marker moves first, which updates driverLast, and only then
        // is the route re-planned so it starts from the new position.
        view.getRxManager().add(
                model.getDriverLoc(oDriverId, serviceType, oCompanyId)
                        .subscribe(new MySubscriber<DriverLoc>(context, false, false,
                                driverLoc -> {
                                    if (driverLoc != null) {
                                        showDriveMarker(driverLoc.latitude, driverLoc.longitude,
                                                driverLoc.bearing);//司机移动
                                        routePlanByOrderStatus();//路线关联司机最新定位,更新路线
                                    }
                                }))
        );
    }

    @Override
    public void showDriveMarker(double latitude, double longitude, float bearing) {
        // The first call creates the car marker; later calls slide it to the new spot over 3000 ms
        // instead of jumping.
        LatLng latLng = new LatLng(latitude, longitude);
        if (driverMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.draggable(false);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_pinche_car_pos)));
            // Rotation is 360 minus the driver's bearing plus the camera's bearing; with bearing
            // 90 and an unrotated camera the icon turns to 270.
            markerOptions.rotateAngle(360 - bearing + aMap.getCameraPosition().bearing);
            driverMarker = new MySmoothMarker(aMap, markerOptions);
        } else {
            driverMarker.startMove(latLng, 3 * 1000, true);
            Marker mMarker = driverMarker.getMarker();
            if (mMarker != null) {
                mMarker.setRotateAngle(360 - bearing + aMap.getCameraPosition().bearing);
                mMarker.setDraggable(false);
                mMarker.setInfoWindowEnable(true);
                mMarker.setClickable(false);
                mMarker.setAnchor(0.5f, 0.5f);
            }
        }
        // Kept for route planning and for the camera bounds in zoomMapByOrderStatus.
        driverLast = latLng;
    }

    /**
     * 初始化地图
     */
    @Override
    public void initMap() {
        // Zoom buttons, rotation, tilt and compass are turned off, and pinch zoom is centred on
        // the map centre.
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setGestureScaleByMapCenter(true);
        // This adapter renders the title and snippet that showPath sets on the car marker.
        aMap.setInfoWindowAdapter(new LeftWindowAdapter(context));

        // Once the map has loaded, the stored location is drawn as the position marker.
        aMap.setOnMapLoadedListener(() -> {
            receiveLoc(myLoc);
        });
        aMap.setOnMapTouchListener(motionEvent -> {
            // Only a move gesture counts as the user taking over the view; taps leave auto-zoom
            // on.
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                mapInCenter = false;
            }
        });
        // Centres on the user's location at zoom 16, which needs myLoc to be set.
        zoomMap(ZOOM_MY_LOC, null);//初始化位置
    }

    @Override
    public void locRefresh() {
        // Without a known location nothing happens; otherwise auto-zoom is turned back on and the
        // status-based framing applied now.
        if (myLoc == null) return;
        mapInCenter = true;
        zoomMapByOrderStatus();//刷新地图,按照Map限制来
    }

    @Override
    public void shareTravel() {
        // Key and token come from stored preferences, with a fallback when none are saved.
        String aesKey = XApp.getMyPreferences().getString("aes_password", "aaaaaaaaaaaaaaaa");
        String token = XApp.getMyPreferences().getString("sp_token", "");

        SecOrderInfo data = new SecOrderInfo();

        data.driverId = pincheOrder.driverId;
        data.driverName = pincheOrder.driverNickName;
        data.star = pincheOrder.driverStar;
        data.brand = pincheOrder.brand;
        data.model = pincheOrder.model;
        data.vehicleColor = pincheOrder.vehicleColor;
        data.vehicleNo = pincheOrder.vehicleNo;
        data.portraitPath = pincheOrder.driverPhoto;
        data.photo = pincheOrder.carPhoto;
        data.driverPhone = pincheOrder.driverPhone;
        // The share payload needs the booking time in seconds, so the millisecond value set by
        // polling is divided back.
        data.appointTime = pincheOrder.bookTime / 1000L;
        data.appointAddress = pincheOrder.getStartAddr();
        data.endAddress = pincheOrder.getEndAddr();
        data.orderNo = pincheOrder.orderNo;
        data.serviceType = pincheOrder.serviceType;
        data.status = pincheOrder.status;
        data.orderId = pincheOrder.orderId;

        // The dialog gets the passenger id, stored phone and name, the last known location and the
        // app's ids and hosts along with the order copy.
        new MainDialog(context, EmUtil.getPasId(), Config.APP_KEY, aesKey, token, (int) pincheOrder.orderId,
                data, XApp.getMyPreferences().getString("passenger_phone", ""),
                EmUtil.getLastLoc().address, EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude,
                Config.QQ_APP_ID, Config.WX_APP_ID,
                XApp.getMyPreferences().getString("passenger_name", ""), Config.HOST, Config.H5_HOST);


        // A separate share dialog is shown after the main one is built.
        new LineShareDialog(context).show();
    }

    @Override
    public void onStart() {
        LocReceiver.getInstance().addObserver(this);
        MessageReceiver.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        // Polling runs only while the screen is resumed.
        cancelQueryInTime();
    }

    @Override
    public void onStop() {
        LocReceiver.getInstance().deleteObserver(this);
        MessageReceiver.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        // Zero means no id has been stored yet, so the id is fixed from the order passed in at
        // construction.
        if (tempId == 0) {
            tempId = pincheOrder.orderId;//计算本次处理的订单id
        }
        queryOrderInTime(tempId);
    }

    @Override
    public void onDestroy() {
        mSensorHelper.unRegisterSensorListener();
    }

    /**
     * 添加起点和终点marker
     */
    @Override
    public void addStartAndEndMarker() {
        // Markers are made once; later calls do nothing even if the order's coordinates change.
        if (startMarker == null || endMarker == null) {
            LatLng latLng = new LatLng(pincheOrder.getStartLat(), pincheOrder.getStartLng());
            MarkerOptions markerOptions = new MarkerOptions();//默认是一个红色大头针
            markerOptions.position(latLng);
            markerOptions.draggable(false);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_pinche_map_qi)));// 设置Marker图标
            markerOptions.setFlat(true);
            startMarker = aMap.addMarker(markerOptions);

            // The same options object is reused for the end marker, overwriting its position and
            // icon.
            markerOptions.position(new LatLng(pincheOrder.getEndLat(), pincheOrder.getEndLng()));
            markerOptions.draggable(false);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_pinche_map_end)));// 设置Marker图标
            markerOptions.setFlat(true);
            endMarker = aMap.addMarker(markerOptions);
        }
    }

    @Override
    public void showPath(DriveRouteResult driveRouteResult) {
        // Removing the old overlay first keeps just one route on the map.
        if (drivingRouteOverlay != null) {
            drivingRouteOverlay.removeFromMap();
        }
        // Only the first path of the result is drawn and measured.
        drivingRouteOverlay = new DrivingRouteOverlay(context, aMap,
                driveRouteResult.getPaths().get(0), driveRouteResult.getStartPos(),
                driveRouteResult.getTargetPos(), null);
        drivingRouteOverlay.setIsColorfulline(false);//是否用颜色展示交通拥堵情况
        drivingRouteOverlay.setNodeIconVisibility(false);//是否显示节点图标

        drivingRouteOverlay.addToMap();

        // Step distances are in metres and durations in seconds, summed over all steps of the
        // path.
        List<DriveStep> list = driveRouteResult.getPaths().get(0).getSteps();
        float dis = 0;
        float dur = 0;
        for (int i = 0; i < list.size(); i++) {
            DriveStep step = list.get(i);
            dis += step.getDistance();
            dur += step.getDuration();
        }
        // Whole kilometres decide the unit: 2340 m gives 2 and is shown as 2.3 km; 850 m gives 0
        // and is shown as the raw float, 850.0 m.
        if ((int) (dis / 1000) >= 1) {
            DecimalFormat decimalFormat = new DecimalFormat("#0.0");
            leftDis = "距离" + "<font color='red'><b><tt>" + decimalFormat.format((double) dis / 1000) + "</tt></b></font>" + "千米";
        } else {
            leftDis = "距离" + "<font color='red'><b><tt>" + dis + "</tt></b></font>" + "米";
        }

        // Seconds become minutes and then split: 4500 s is 75 min, so 1 hour and 15 minutes; under
        // an hour only minutes are shown, and the minutes are truncated, so 59 s shows 0.
        dur = dur / 60;
        int hour = (int) (dur / 60);
        int min = (int) (dur % 60);

        if (hour > 0) {
            leftTime = "预计" + "<font color='red'><b><tt>" + hour + "</tt></b></font>" +
                    "时" + "<font color='red'><b><tt>" + min + "</tt></b></font>" + "分到达";
        } else {
            leftTime = "预计" + "<font color='red'><b><tt>" + min + "</tt></b></font>" +
                    "分到达";
        }

        // 算路完成之后，在司机Marker弹出框中显示剩余距离和时间
        if (driverMarker != null) {
            // The distance goes in the snippet and the time in the title, and the info window is
            // opened at once.
            driverMarker.getMarker().setSnippet(leftDis);
            driverMarker.getMarker().setTitle(leftTime);
            driverMarker.getMarker().showInfoWindow();
        }
    }

    /**
     * 地图限制
     *
     * @param zoomType 1表示我的位置，2起点位置，3终点位置, 4起点和终点
     */
    @Override
    public void zoomMap(int zoomType, LatLng driverPos) {

        // The own location is always built here, so myLoc must be set before any zoom.
        LatLng myLoc = new LatLng(this.myLoc.latitude, this.myLoc.longitude);
        LatLng start = new LatLng(pincheOrder.getStartLat(), pincheOrder.getStartLng());
        LatLng end = new LatLng(pincheOrder.getEndLat(), pincheOrder.getEndLng());

        List<LatLng> passes = new ArrayList<>();

        if (zoomType == ZOOM_MY_LOC) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLoc, 16));
        } else if (zoomType == ZOOM_START) {

            // Start and end modes frame the target plus the driver, if known, through
            // MapUtil.getBounds together with the user's location.
            passes.add(start);
            if (driverPos != null) {
                passes.add(driverPos);
            }

            // Padding is 50 dp left and right, 110 dp top and 220 dp bottom.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(MapUtil.getBounds(passes, myLoc),
                    DensityUtil.dp2px(context, 50), DensityUtil.dp2px(context, 50),
                    DensityUtil.dp2px(context, 110), DensityUtil.dp2px(context, 220)));
        } else if (zoomType == ZOOM_END) {

            passes.add(end);
            if (driverPos != null) {
                passes.add(driverPos);
            }
            aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(MapUtil.getBounds(passes, myLoc),
                    DensityUtil.dp2px(context, 50), DensityUtil.dp2px(context, 50),
                    DensityUtil.dp2px(context, 110), DensityUtil.dp2px(context, 220)));
        } else if (zoomType == ZOOM_START_END) {
            // Start-and-end mode frames the two ends and the driver, if known, without the user's
            // location.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(start);
            builder.include(end);
            if (driverPos != null) {
                builder.include(driverPos);
            }
            aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(),
                    DensityUtil.dp2px(context, 50), DensityUtil.dp2px(context, 50),
                    DensityUtil.dp2px(context, 110), DensityUtil.dp2px(context, 220)));
        }
    }

    /**
     * 根据订单状态来缩放地图
     */
    @Override
    public void zoomMapByOrderStatus() {

        // After the user drags the map, the poll leaves the camera where it is.
        if (!mapInCenter) return;

        // Statuses map to views: 1 and 5 show both ends; 10 adds the driver; 15 and 20 frame the
        // start; 25 frames the end; 30 to 55 show both ends again. Any other status keeps the
        // camera unchanged.
        if (pincheOrder.status == 1 || pincheOrder.status == 5) {
            zoomMap(ZOOM_START_END, null);// 起点和终点都在视野里面
        } else if (pincheOrder.status == 10) {
            zoomMap(ZOOM_START_END, driverLast);
        } else if (pincheOrder.status == 15 || pincheOrder.status == 20) {
            zoomMap(ZOOM_START, driverLast);
        } else if (pincheOrder.status == 25) {
            zoomMap(ZOOM_END, driverLast);
        } else if (pincheOrder.status == 30 || pincheOrder.status == 35
                || pincheOrder.status == 40 || pincheOrder.status == 45
                || pincheOrder.status == 55) {
            zoomMap(ZOOM_START_END, null);
        }
    }


    /**
     * 根据订单状态算路
     */
    @Override
    public void routePlanByOrderStatus() {

        // These statuses route from start to end; 15 and 20 route from the driver to the start, 25
        // from the driver to the end. Other statuses request no route.
        if (pincheOrder.status == 1 || pincheOrder.status == 5
                || pincheOrder.status == 10
                || pincheOrder.status == 30
                || pincheOrder.status == 35
                || pincheOrder.status == 40
                || pincheOrder.status == 45
                || pincheOrder.status == 55) {
            routePlanByRouteSearch(new LatLng(pincheOrder.getStartLat(), pincheOrder.getStartLng()), new LatLng(pincheOrder.getEndLat(), pincheOrder.getEndLng()));// 起点、终点点位
        } else if (pincheOrder.status == 15
                || pincheOrder.status == 20) {
            routePlanByRouteSearch(driverLast, new LatLng(pincheOrder.getStartLat(), pincheOrder.getStartLng()));
        } else if (pincheOrder.status == 25) {
            routePlanByRouteSearch(driverLast, new LatLng(pincheOrder.getEndLat(), pincheOrder.getEndLng()));
        }
    }

    @Override
    public void showDialog() {
        view.showDialog();
    }

    @Override
    public void receiveLoc(EmLoc loc) {
        myLoc = loc;
        // At status 25 the own-position marker is removed and kept off the map while the order
        // stays in that status.
        if (pincheOrder != null && pincheOrder.status == 25) {
            if (posMarker != null) {
                posMarker.remove();
                posMarker = null;
            }
            return;
        }
        // The marker is created on the first fix and moved on later ones.
        if (posMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();//默认是一个红色大头针
            markerOptions.position(new LatLng(loc.latitude, loc.longitude));
            markerOptions.draggable(false);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_quanora_loc)));// 设置Marker图标
            markerOptions.setFlat(true);
            posMarker = aMap.addMarker(markerOptions);

        } else {
            posMarker.setPosition(new LatLng(loc.latitude, loc.longitude));
        }
        posMarker.setAnchor(0.5f, 0.5f);

        // The sensor helper is handed the marker on every fix, including the one it just created.
        mSensorHelper.setMarker(posMarker);
    }

    @Override
    public void onOrderStatusChange(long orderId, int status, String extra) {
        // Only pushes tagged carpool, for the order this screen tracks and with status 45 or 55,
        // open the dialog.
        if (TextUtils.equals("carpool", extra)) {
            if ((status == 45 || status == 55) && orderId == tempId) {
                showDialog();
            }
        }
    }

    /**
     * Pushed driver positions are ignored; the car marker moves only through polling.
     */
    @Override
    @Deprecated
    public void onDriverLocChange(long orderId, double latitude, double longitude, float bearing, String businessType) {

    }
}
