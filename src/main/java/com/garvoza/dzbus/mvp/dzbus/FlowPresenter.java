/*
 * Tracks one order on a map screen by polling the order every five seconds, updating the view and
 * fitting the camera to the points its status calls for. Each poll replaces the shared busOrder
 * and then places the pickup and drop-off markers, draws the line's stations until one load
 * succeeds, and for statuses 5, 6, 8 and 10 fetches the driver's position to animate a car marker.
 * Routes found by the driving search are drawn by showPath, which also writes the remaining
 * distance and time into the car marker's info window. Lifecycle order matters: onStart adds the
 * location and push observers, onResume starts polling, onPause stops it, onStop removes the
 * observers and onDestroy releases the sensor helper. The mapInCenter flag, cleared by a drag and
 * set again by locRefresh, decides whether polls may move the camera.
 */
package com.garvoza.dzbus.mvp.dzbus;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.MotionEvent;

import cn.projcet.hf.securitycenter.dialog.LineShareDialog;
import cn.projcet.hf.securitycenter.dialog.MainDialog;
import cn.projcet.hf.securitycenter.entity.SecOrderInfo;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.UiSettings;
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
import com.evterel.component.entity.BusOrder;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.entity.MySmoothMarker;
import com.evterel.component.loc.LocObserver;
import com.evterel.component.loc.LocReceiver;
import com.evterel.component.network.ErrCode;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.push.MessageReceiver;
import com.evterel.component.push.OrderChangeObserver;
import com.evterel.component.utils.DensityUtil;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.MapUtil;
import com.evterel.component.widget.overlay.DrivingRouteOverlay;
import com.garvoza.dzbus.R;
import com.quanora.cityline.adapter.LeftWindowAdapter;
import com.garvoza.dzbus.entity.LineDetailBean;
import com.garvoza.dzbus.entity.LineDetailListBean;
import com.garvoza.service.main.util.SensorEventHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Presenter for the order map; it also receives pushed order changes and location updates through
 * the two observer interfaces, and handles clicks on every marker added to this map.
 */
public class FlowPresenter implements FlowContract.Presenter,OrderChangeObserver,LocObserver,AMap.OnMarkerClickListener{

    /**
     * Camera modes for zoomMap: ZOOM_MY_LOC centres on my location at zoom 16, and the other three
     * fit bounds around the pickup, the drop-off, or both.
     */
    private static final int ZOOM_MY_LOC = 1;

    private static final int ZOOM_START = 2;

    private static final int ZOOM_END = 3;

    private static final int ZOOM_START_END = 4;

    /**
     * True while the camera should follow the order; a drag move on the map clears it and
     * locRefresh sets it again, and while it is false zoomMapByOrderStatus returns without moving
     * the camera.
     */
    private boolean mapInCenter = true;

    private Context context;
    private FlowContract.View view;
    private FlowContract.Model model;
    private RouteSearch routeSearch;
    private AMap aMap;
    /**
     * The one route overlay on the map; showPath removes it before adding the next, so routes do
     * not stack.
     */
    DrivingRouteOverlay drivingRouteOverlay;

    /**
     * 订单
     */
    private BusOrder busOrder;

    /**
     * 我的位置
     */
    private EmLoc myLoc;

    /**
     * Pickup and drop-off markers are created once by addStartAndEndMarker; posMarker shows my
     * location and is removed while the order status is 10.
     */
    Marker startMarker;
    Marker endMarker;
    Marker posMarker;

    /**
     * Created at the first driver position; later positions animate this same marker.
     */
    private MySmoothMarker driverMarker;

    /**
     * HTML text built by showPath and shown as the car marker's title (time) and snippet
     * (distance).
     */
    String leftTime;
    String leftDis;

    private SensorEventHelper mSensorHelper;

    /**
     * Last driver position passed to showDriveMarker; zoomMapByOrderStatus adds it to the camera
     * bounds, and it stays null until the first driver fix.
     */
    LatLng driverLast;

    private TimerTask timerTask;
    private Timer timer;

    /**
     * Taken from the initial order on the first onResume only; pushed status changes are matched
     * against it.
     */
    private long tempId;//临时id，当前轮询的订单id

    /**
     * Set only after a successful station load, so each poll calls getSites again until the
     * stations have been drawn once.
     */
    private boolean isDrawFinish;

    /**
     * myLoc starts as the last known location, and zoomMap reads it; the sensor listener
     * registered here is released only in onDestroy.
     */
    public FlowPresenter(Context context,FlowContract.View view,AMap aMap,BusOrder busOrder){
        this.context = context;
        this.view = view;
        this.aMap = aMap;
        this.busOrder = busOrder;
        this.myLoc = EmUtil.getLastLoc();

        aMap.setOnMarkerClickListener(this);

        mSensorHelper = new SensorEventHelper(context);
        mSensorHelper.registerSensorListener();

        model = new FlowModel();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only station markers carry a String object, so only they open an info window on click;
        // returning true marks every click as handled, so the map does not add its own default
        // handling.
        if(marker.getObject() != null && marker.getObject() instanceof String){
            marker.showInfoWindow();
        }
        return true;
    }

    @Override
    public void routePlanByRouteSearch(LatLng startPos, LatLng endPos) {
        // A missing end point makes the call return quietly, with no route search.
        if (startPos == null || endPos == null) {
            return;
        }
        // The search object is created on the first call and reused; its listener handles only
        // driving results and leaves the bus, walk and ride callbacks empty.
        if (routeSearch == null) {
            routeSearch = new RouteSearch(context);
            routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                @Override
                public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {}

                @Override
                public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {
                    // 1000 is the search service's success code; results with any other code are
                    // not drawn.
                    if (i == 1000) {
                        showPath(driveRouteResult);
                    }
                }

                @Override
                public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {}

                @Override
                public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {}
            });
        }
        /*起点终点*/
        LatLonPoint mStartPoint = new LatLonPoint(startPos.latitude, startPos.longitude);
        LatLonPoint mEndPoint = new LatLonPoint(endPos.latitude, endPos.longitude);

        RouteSearch.FromAndTo mFromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
        RouteSearch.DriveRouteQuery mQuery = new RouteSearch.DriveRouteQuery(mFromAndTo, 2,null,null,"");
        // The search runs asynchronously; its result reaches showPath through the listener set
        // above.
        routeSearch.calculateDriveRouteAsyn(mQuery);
    }

    /**
     * 循环查询订单
     * @param orderId
     */
    @Override
    public void queryOrderInTime(final long orderId) {
        // Cancelling first means repeated calls, such as one per onResume, never leave two timers
        // polling at once.
        cancelQueryInTime();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread; each tick adds a new subscription to the view's
                // RxManager, so requests are tied to the view's lifetime.
                view.getRxManager().add(model.getBusOrder(orderId)
                        .subscribe(new MySubscriber<BusOrder>(context, false, true, new HaveErrSubscriberListener<BusOrder>() {
                            @Override
                            public void onNext(BusOrder bean) {

                                /**
                                 * bookTime arriveTime finishTime created
                                 * 服务器返回的是秒，这里转为毫秒
                                 * */
                                bean.bookTime *= 1000L;
                                bean.arriveTime *= 1000L;
                                bean.finishTime *= 1000L;
                                bean.created *= 1000L;
                                // Replacing the shared order here changes what the zoom, marker,
                                // station and share methods read afterwards.
                                busOrder = bean;

                                view.showOrder(busOrder);
                                if (mapInCenter)
                                    zoomMapByOrderStatus();
                                // Does nothing once both markers exist, so calling it on every
                                // poll adds them only once.
                                addStartAndEndMarker();
                                if (!isDrawFinish){
                                    getSites();
                                }
                                // For statuses 5, 6, 8 and 10 the driver's position is fetched for
                                // this poll; for any other status an existing car marker is
                                // destroyed.
                                if (bean.status == 5|| bean.status == 6 || bean.status == 8 || bean.status == 10) {
                                    getDriverLoc(bean.driverId, bean.serviceType, bean.companyId,bean.orderId);
                                } else {
                                    if (driverMarker != null)
                                        driverMarker.destory();
                                     routePlanByOrderStatus();
                                }
                            }

                            @Override
                            public void onError(int errCode) {
                                // Only the missing-order error is acted on, by telling the view
                                // the order was cancelled; other errors are ignored and the next
                                // tick tries again.
                                if (errCode == ErrCode.ORDER_IS_NULL_ERR.getCode()){
                                    view.onCancelOrderSuc();
                                }
                            }
                        })));
              }
            };
        // Zero delay and a 5000 ms period: the first query runs at once, then one every five
        // seconds.
        timer.schedule(timerTask,0,5000);
    }

    @Override
    public void cancelQueryInTime() {
        // A cancelled java.util.Timer cannot be scheduled again, so both are nulled and
        // queryOrderInTime always builds new ones.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public void getDriverLoc(long driverId, String serviceType, long companyId, long orderId) {
        // One request per poll tick; a null position is ignored, leaving the car marker where it
        // was.
        view.getRxManager().add(model.getDriverLoc(driverId, serviceType, companyId)
                .subscribe(new MySubscriber<DriverLoc>(context, false, false, driverLoc -> {
                    if (driverLoc != null) {
                        showDriveMarker(driverLoc.latitude, driverLoc.longitude, driverLoc.bearing);
                        routePlanByOrderStatus();
                    }
                })));
    }

    @Override
    public void showDriveMarker(double lat,double lng,float bearing){
        LatLng latLng = new LatLng(lat,lng);
        // The first fix creates the marker; later fixes glide it over 3000 ms, less than the 5000
        // ms poll period, so one move can finish before the next position comes in.
        if (driverMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.position(latLng);
            options.draggable(false);

            options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_dzbus_car_pos)));
            // The icon angle takes away the driver's bearing and adds the camera's bearing, e.g.
            // bearing 90 with camera bearing 0 gives 270.
            options.rotateAngle(360 - bearing + aMap.getCameraPosition().bearing);

            driverMarker = new MySmoothMarker(aMap, options);
        } else {
            driverMarker.startMove(latLng, 3000, true);
            Marker marker = driverMarker.getMarker();
            if (marker != null) {
                marker.setRotateAngle(360 - bearing + aMap.getCameraPosition().bearing);
                marker.setDraggable(false);
                marker.setInfoWindowEnable(true);
                marker.setClickable(false);
                // Centres the icon on the position, set on each update of the existing marker.
                marker.setAnchor(0.5f,0.5f);
            }
        }
        driverLast = latLng;
    }

    /**
     * 初始化地图设置
     */
    @Override
    public void initMap() {

        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);

        aMap.getUiSettings().setRotateGesturesEnabled(false);       // 旋转

        aMap.getUiSettings().setTiltGesturesEnabled(false);         // 倾斜
        aMap.getUiSettings().setCompassEnabled(false);              // 指南针
        aMap.getUiSettings().setGestureScaleByMapCenter(true);
        aMap.setInfoWindowAdapter(new LeftWindowAdapter(context));
        // Once the map has loaded, my-location marker is placed from the location held at that
        // moment.
        aMap.setOnMapLoadedListener(() -> {
            receiveLoc(myLoc);
        });
        // Any drag move stops automatic camera moves until locRefresh is called.
        aMap.setOnMapTouchListener(motionEvent -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                mapInCenter = false;
            }
        });

        // The first camera move centres on myLoc, so this expects a last known location to exist
        // when initMap runs.
        zoomMap(ZOOM_MY_LOC, null);

    }

    /**
     * 地图归位
     */
    @Override
    public void locRefresh() {
        // Without a location nothing changes and mapInCenter keeps its value.
        if (myLoc == null) {
            return;
        }
        mapInCenter = true;
        zoomMapByOrderStatus();
    }

    /**
     * 分享订单
     */
    @Override
    public void shareTravel() {
        // Stored key and session token are read from preferences and passed to the security dialog
        // below.
        String password = XApp.getMyPreferences().getString("aes_password","aaaaaaaaaaaaaaaa");
        String token = XApp.getMyPreferences().getString("sp_token","");
        SecOrderInfo orderInfo = new SecOrderInfo();
        orderInfo.driverId = busOrder.driverId;
        orderInfo.driverName = busOrder.driverNickName;
        orderInfo.star = busOrder.driverStar;
        orderInfo.brand = busOrder.brand;
        orderInfo.model = busOrder.model;
        orderInfo.vehicleColor = busOrder.vehicleColor;
        orderInfo.vehicleNo = busOrder.vehicleNo;
        orderInfo.portraitPath = busOrder.driverPhoto;
        orderInfo.photo = busOrder.carPhoto;
        orderInfo.driverPhone = busOrder.driverPhone;

        // After a poll, bookTime holds milliseconds, so it is divided back to seconds here.
        orderInfo.appointTime = busOrder.bookTime / 1000L;
        orderInfo.appointAddress = busOrder.getStartAddr();
        orderInfo.endAddress = busOrder.getEndAddr();

        orderInfo.orderNo = busOrder.orderNo;
        orderInfo.serviceType = busOrder.serviceType;
        orderInfo.status = busOrder.status;
        orderInfo.orderId = busOrder.orderId;
        new MainDialog(context,EmUtil.getPasId(), Config.APP_KEY,password,token, (int) busOrder.orderId,orderInfo
                ,XApp.getMyPreferences().getString("passenger_phone",""),EmUtil.getLastLoc().address, EmUtil.getLastLoc().latitude
                ,EmUtil.getLastLoc().longitude,Config.QQ_APP_ID, Config.WX_APP_ID,XApp.getMyPreferences().getString("passenger_name","")
        ,Config.HOST,Config.H5_HOST);
        // This line-share dialog is the one shown to the user.
        LineShareDialog lineShareDialog = new LineShareDialog(context);
        lineShareDialog.show();
    }

    @Override
    public void onStart() {
        // Paired with onStop, so location and push updates arrive only while the screen is
        // started.
        LocReceiver.getInstance().addObserver(this);
        MessageReceiver.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        // Polling stops while paused and restarts in onResume.
        cancelQueryInTime();
    }

    @Override
    public void onStop() {
        LocReceiver.getInstance().deleteObserver(this);
        MessageReceiver.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        // Only the first resume reads the order id; later resumes keep polling the same id even
        // after busOrder is replaced.
        if (tempId == 0){
            tempId = busOrder.orderId;
        }
        queryOrderInTime(tempId);
    }

    @Override
    public void onDestroy() {
        mSensorHelper.unRegisterSensorListener();
    }

    /**
     *  获取线路的站点信息并绘制
     */
    @Override
    public void getSites() {
        // Requests the line detail by its id as a string; on error onNext is not reached, so
        // isDrawFinish stays false and the next poll retries.
        view.getRxManager().add(model.getLineDetail(String.valueOf(busOrder.lineId))
                .subscribe(new MySubscriber<LineDetailBean>(context, false, false, new NoErrSubscriberListener<LineDetailBean>() {
                    @Override
                    public void onNext(LineDetailBean bean) {
                        /**
                         * 遍历站点，与上车点、下车点坐标重合的站点不绘制
                         * */
                        for (LineDetailListBean  lineDetailListBean : bean.getStations()) {
                            // Doubles are compared exactly, so a station is hidden only when its
                            // coordinates equal the pickup or drop-off exactly; those points
                            // already have their own markers, and any tiny difference draws both.
                            if ((lineDetailListBean.getLatitude() == busOrder.getStartLat() && lineDetailListBean.getLongitude() == busOrder.getStartLng())) {
                                lineDetailListBean.setNeedDraw(false);
                            } else if ((lineDetailListBean.getLatitude() == busOrder.getEndLat() && lineDetailListBean.getLongitude() == busOrder.getEndLng())) {
                                lineDetailListBean.setNeedDraw(false);
                            }
                        }
                        // Second pass draws each station still marked for drawing, after the first
                        // pass has flagged the overlaps.
                        for (LineDetailListBean lineDetailListBean : bean.getStations()) {
                            if (lineDetailListBean.isNeedDraw()) {
                                LatLng latLng = new LatLng(lineDetailListBean.getLatitude(), lineDetailListBean.getLongitude());
                                MarkerOptions options = new MarkerOptions();
                                options.position(latLng);
                                options.draggable(false);
                                /**
                                 *  设置锚点
                                 * */
                                options.anchor(0.5f,0.5f);
                                options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_station)));
                                options.setFlat(true);
                                Marker setSiteMarker = aMap.addMarker(options);
                                setSiteMarker.setInfoWindowEnable(true);
                                setSiteMarker.setClickable(true);
                                // The String object is what lets onMarkerClick open this marker's
                                // info window.
                                setSiteMarker.setObject("tag");
                                /**
                                 *  设置标题
                                 * */
                                setSiteMarker.setTitle(lineDetailListBean.getName());
                            }
                        }
                        // Reached only when the request succeeds, which stops later polls from
                        // drawing the stations again.
                        isDrawFinish = true;
                    }
                })));
    }

    /**
     * 显示行程结束的Dialog
     */
    @Override
    public void showDialog() {
        view.showDialog();
    }

    /**
     * 创建起点和终点马克
     */
    @Override
    public void addStartAndEndMarker() {

        // Returns only when both markers exist; if either is missing, both are added.
        if (startMarker != null && endMarker != null)
            return;

        LatLng startLatLng = new LatLng(busOrder.getStartLat(), busOrder.getStartLng());
        MarkerOptions options = new MarkerOptions();
        options.position(startLatLng);
        options.draggable(false);
        /**
         *  上车站点图标
         * */
        options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.c_up_station)));
        options.setFlat(true);
        startMarker = aMap.addMarker(options);

        // The same options object is reused for the drop-off marker: position and icon are
        // replaced, and flat and draggable carry over.
        options.position(new LatLng(busOrder.getEndLat(), busOrder.getEndLng()));
        options.draggable(false);
        /**
         *  下车站点图标
         * */
        options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.c_down_station)));
        options.setFlat(true);
        endMarker = aMap.addMarker(options);

    }

    @Override
    public void showPath(DriveRouteResult driveRouteResult) {
        if (drivingRouteOverlay != null) {
            drivingRouteOverlay.removeFromMap();
        }

        // Only the first path is drawn, so the result must contain at least one path.
        drivingRouteOverlay = new DrivingRouteOverlay(
                context,
                aMap,
                driveRouteResult.getPaths().get(0),
                driveRouteResult.getStartPos(),
                driveRouteResult.getTargetPos(),
                null);
        drivingRouteOverlay.setIsColorfulline(false);//是否用颜色展示交通拥堵情况
        drivingRouteOverlay.setNodeIconVisibility(false);//是否显示节点图标
        drivingRouteOverlay.addToMap();

        float dis = 0;
        float tim = 0;

        // Adds up the step distances in metres and durations in seconds over the whole first path.
        for (DriveStep driveStep : driveRouteResult.getPaths().get(0).getSteps()) {
            dis += driveStep.getDistance();
            tim += driveStep.getDuration();
        }

        // The whole kilometre count picks the format: 2480 m gives 2, shown as "2.5" km, while 800
        // m gives 0 and is shown as the float "800.0" m.
        int distance = (int) (dis / 1000);

        if (distance >= 1) {
            DecimalFormat decimalFormat = new DecimalFormat("#0.0");
            leftDis = "距离";
            leftDis += "<font color='red'><b><tt>" + decimalFormat.format(dis / 1000.0) + "</tt></b></font>千米";
        } else {
            leftDis = "距离";
            leftDis += "<font color='red'><b><tt>" + dis + "</tt></b></font>米";
        }
        // Seconds become minutes, then hours and minutes: 4500 s gives 75 min, that is 1 hour and
        // 15 minutes.
        tim = tim / 60;
        int hour = (int) (tim / 60);
        int min = (int) (tim % 60);
        if (hour > 0) {
            leftTime = "预计";
            leftTime += "<font color='red'><b><tt>" + hour + "</tt></b></font>时";
            leftTime += "<font color='red'><b><tt>" + min + "</tt></b></font>分到达";
        } else {
            leftTime = "预计";
            leftTime += "<font color='red'><b><tt>" + min + "</tt></b></font>分到达";
        }

        // The car marker, once it exists, gets time as title and distance as snippet, and its info
        // window is opened.
        if (driverMarker != null) {
            driverMarker.getMarker().setSnippet(leftDis);
            driverMarker.getMarker().setTitle(leftTime);
            driverMarker.getMarker().showInfoWindow();
        }
    }

    @Override
    public void zoomMap(int type, LatLng driverP) {
        // Every mode builds points from myLoc and busOrder, so both must be set before any zoom.
        LatLng myloc = new LatLng(myLoc.latitude, myLoc.longitude);
        LatLng start = new LatLng(busOrder.getStartLat(), busOrder.getStartLng());
        LatLng end = new LatLng(busOrder.getEndLat(), busOrder.getEndLng());
        List<LatLng> latLngList = new ArrayList<>();
        if (type == ZOOM_MY_LOC) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myloc, 16));
        } else if (type == ZOOM_START) {
            latLngList.add(start);
            if (driverP != null)
                latLngList.add(driverP);
            // Padding is 50 dp left and right, 110 dp top and 220 dp bottom; my location also goes
            // to MapUtil.getBounds.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(MapUtil.getBounds(latLngList, myloc), DensityUtil.dp2px(context, 50), DensityUtil.dp2px(context, 50), DensityUtil.dp2px(context, 110), DensityUtil.dp2px(context, 220)));
        } else if (type == ZOOM_END) {
            latLngList.add(end);
            if (driverP != null)
                latLngList.add(driverP);
            aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(MapUtil.getBounds(latLngList, myloc), DensityUtil.dp2px(context, 50), DensityUtil.dp2px(context, 50), DensityUtil.dp2px(context, 110), DensityUtil.dp2px(context, 220)));
        } else if (type == ZOOM_START_END) {
            // Start-and-end mode builds the bounds directly from pickup, drop-off and the driver
            // when given, without my location.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(start);
            builder.include(end);
            if (driverP != null)
                builder.include(driverP);
            aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), DensityUtil.dp2px(context, 50), DensityUtil.dp2px(context, 50), DensityUtil.dp2px(context, 110), DensityUtil.dp2px(context, 220)));
        }


    }

    /**
     * 根据订单状态缩放地图
     */
    @Override
    public void zoomMapByOrderStatus() {

        // Status picks the mode: 1 and 15 to 35 show both ends, 5 also includes the driver, 6 and
        // 8 the pickup and driver, 10 the drop-off and driver; any other status leaves the camera
        // as it is.
        if (!mapInCenter)
            return;

        if (busOrder.status == 1) {
            zoomMap(ZOOM_START_END, null);
        } else if (busOrder.status == 5) {
            zoomMap(ZOOM_START_END, driverLast);
        } else if (busOrder.status == 6 || busOrder.status == 8) {
            zoomMap(ZOOM_START, driverLast);
        } else if (busOrder.status == 10) {
            zoomMap(ZOOM_END, driverLast);
        } else if (busOrder.status ==  15 || busOrder.status ==  20 || busOrder.status ==  25|| busOrder.status ==  30|| busOrder.status ==  35) {
            zoomMap(ZOOM_START_END,null);
        }
    }

    /**
     * 根据行程状态规划路线，目前任何状态都不规划路线
     */
    @Override
    public void routePlanByOrderStatus() {
        if (busOrder.status != 1 && busOrder.status != 5 && busOrder.status != 15
                && busOrder.status != 20 && busOrder.status != 25 && busOrder.status != 30 && busOrder.status != 35
                && busOrder.status != 6 && busOrder.status != 8) {
            int status = busOrder.status;
        }
    }

    /**
     * 接受我的位置信息
     * @param emLoc
     */
    @Override
    public void receiveLoc(EmLoc emLoc) {
        // The stored location is what later zooms use, including while the marker is hidden.
        myLoc = emLoc;

        // While the order status is 10 my-location marker is removed, and it is created again by
        // the first update after the status changes.
        if (busOrder != null && busOrder.status == 10) {
            if (posMarker != null) {
                posMarker.remove();
                posMarker = null;
            }
            return;
        }
        if (posMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(emLoc.latitude, emLoc.longitude));
            options.draggable(false);
            options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_quanora_loc)));
            options.setFlat(true);
            posMarker = aMap.addMarker(options);
        } else {
            posMarker.setPosition(new LatLng(emLoc.latitude, emLoc.longitude));
        }
        // The anchor is set on each update, and the sensor helper gets the current marker each
        // time.
        posMarker.setAnchor(0.5f,0.5f);
        mSensorHelper.setMarker(posMarker);
    }

    @Override
    @Deprecated
    public void onDriverLocChange(long orderId, double lat, double lng, float bearing, String serviceType) {
    }

    @Override
    public void onOrderStatusChange(long orderId, int status, String serviceType) {
        // A push opens the trip-end dialog only for status 30 or 35 with serviceType "country",
        // and only when it is about the order being polled.
        if ((status == 30 || status == 35) && TextUtils.equals(serviceType, "country") && orderId ==  tempId) {
            showDialog();
        }
    }
}
