/*
 * Presenter for a ride-booking map screen that works with order type "special". It turns map
 * points into display names by reverse geocoding, draws driving routes, and creates, cancels and
 * pays for orders. It also loads prices, business types, coupons and nearby drivers. Each network
 * call goes through the model or ApiManager, and its subscription is registered with the view's
 * RxManager. After an order is created, a Timer polls queryOrder every 5000 ms; each poll mirrors
 * the order into a local DymOrder record and, once a driver is assigned, fetches the driver's
 * location. A Handler brings Alipay results and delayed nearby-driver retries back to the thread
 * that built the presenter.
 */
package com.quanora.zhuanche.mvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.evterel.common.CommonService;
import com.evterel.common.entity.CouonListBean;
import com.evterel.common.entity.DriverInfo;
import com.evterel.common.entity.DriverLoc;
import com.evterel.common.entity.NearDriver;
import com.evterel.component.Config;
import com.evterel.component.entity.DymOrder;
import com.evterel.component.entity.ZhuancheOrder;
import com.evterel.component.entity.QuanoraBaseOrder;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.ErrCode;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.HttpResultFunc3;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.result.EmResult2;
import com.evterel.component.result.PayResult;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.Log;
import com.evterel.component.utils.RequestUtil;
import com.evterel.component.utils.ToastUtil;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.quanora.zhuanche.ZhuancheService;
import com.quanora.zhuanche.entity.BudgetBean;
import com.quanora.zhuanche.entity.BusinessResult;
import com.quanora.zhuanche.entity.ZhuancheConfig;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Results go to the view through ZhuancheContract.View callbacks. The presenter is also the
 * reverse-geocode listener, so getAddressByLatlng results arrive in onRegeocodeSearched.
 */
public class ZhuanchePresenter implements ZhuancheContract.Presenter, GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Created on the first getAddressByLatlng call and reused afterwards, so the listener is
     * registered only once.
     */
    private GeocodeSearch mGeocodeSearch;

    private ZhuancheContract.View view;

    private ZhuancheModel model;

    private Context context;

    /**
     * Holds the most recent running-order query so a repeated getRunningOrder can unsubscribe the
     * earlier one before starting again.
     */
    private Subscription subscription;
    /**
     * Kept so a newer resume prompt can dismiss one that is still showing, which prevents stacked
     * dialogs.
     */
    private AlertDialog dialog;

    /**
     * The model is built from the same context; the context is later cast to Activity for Alipay,
     * so it must be an Activity when that path is used.
     */
    public ZhuanchePresenter(Context context, ZhuancheContract.View view) {
        this.view = view;
        this.context = context;
        model = new ZhuancheModel(context);
    }

    /**
     * Sends an asynchronous reverse-geocode query with a search radius of 200 around the point.
     * Nothing is returned here; the answer reaches the view via onRegeocodeSearched.
     */
    @Override
    public void getAddressByLatlng(LatLng latLng) {
        LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
        RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        if (mGeocodeSearch == null) {
            mGeocodeSearch = new GeocodeSearch(context);
            mGeocodeSearch.setOnGeocodeSearchListener(this);
        }
        mGeocodeSearch.getFromLocationAsyn(regeocodeQuery);
    }

    /**
     * Clears every queued message, including a pending 5000 ms nearby-driver retry and an
     * undelivered Alipay result, then drops the handler.
     */
    @Override
    public void onDestory() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    /**
     * Passes every argument unchanged to the model. On success the emitted Long is used as the
     * order id to start periodic polling, so the screen begins tracking the new order at once.
     */
    @Override
    public void createOrder(long serviceType,
                            double fromLatitude,
                            long fromRegionId,
                            long fromCompanyId,
                            long useTime,
                            double fromLongitude,
                            long toRegionId,
                            long toCompanyId,
                            String fromLocation,
                            String fromName,
                            String toLocation,
                            boolean isFlight,
                            int seats,
                            double passengerMoney) {
        view.getRxManager().add(model.createOrder(serviceType,
                fromLatitude,
                fromRegionId,
                fromCompanyId,
                useTime,
                fromLongitude,
                toRegionId,
                toCompanyId,
                fromLocation,
                fromName,
                toLocation,
                isFlight,
                seats,
                passengerMoney)
                .subscribe(new MySubscriber<Long>(context, true, false, new NoErrSubscriberListener<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        RequestUtil.requestCityCount();
                        // Replaces any earlier polling timer with one for the newly created order.
                        queryOrderInTime(aLong);
                    }
                })));
    }

    @Override
    public void cancelOrder(ZhuancheOrder order) {
        // The view is told only on success; failures are left to MySubscriber.
        view.getRxManager().add(model.cancelOrder(order.orderId)
                .subscribe(new MySubscriber<Object>(context, true, true, new NoErrSubscriberListener<Object>() {
                    @Override
                    public void onNext(Object o) {
                        view.onCancelOrderSuc();
                    }
                })));
    }

    /**
     * Only result code 1000 is handled; any other code leaves the view without an address.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        if (rCode == 1000) {

            // Stays null unless a POI qualifies, which triggers the formatted-address fallback
            // below.
            String name = null;

            RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();

            // Takes the first POI in list order whose distance is under 100, not necessarily the
            // nearest; if none is that close, name stays null.
            if (address.getPois() != null && !address.getPois().isEmpty()) {
                for (PoiItem poiItem : address.getPois()) {
                    if (poiItem.getDistance() < 100) {
                        name = poiItem.getTitle();
                        break;
                    }
                }
            }

            // Fallback strips the province, city, district and township text from the formatted
            // address. For example "P C D T Road 5" with those four parts becomes " Road 5"
            // (spaces kept). Each replace removes every occurrence.
            if (TextUtils.isEmpty(name)) {
                String tempName = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                name = tempName.replace(address.getProvince(), "")
                        .replace(address.getCity(), "")
                        .replace(address.getDistrict(), "")
                        .replace(address.getTownship(), "");
            }

            // The full formatted address is sent alongside the short name, so the view gets both a
            // label and a complete line.
            String address1 = regeocodeResult.getRegeocodeAddress().getFormatAddress();

            view.getGeoAddress(name, address1);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    @Override
    public void queryCompany(double lat, double lng, String addr, String town) {

    }

    /**
     * Created lazily in routePlanByRouteSearch and reused for every later route request.
     */
    RouteSearch routeSearch;

    @Override
    public void routePlanByRouteSearch(Double fromLat, Double fromLng) {

    }

    @Override
    public void routePlanByRouteSearch(LatLng start, LatLng end) {
        // A missing endpoint skips the search silently; the view keeps whatever path it had.
        if (start == null || end == null) {
            return;
        }
        if (routeSearch == null) {
            routeSearch = new RouteSearch(context);
            // Only drive results are used; bus, walk and ride callbacks do nothing, and a drive
            // result is shown only when rCode is 1000.
            routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                @Override
                public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

                }

                @Override
                public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int rCode) {
                    if (rCode == 1000) {
                        view.showPath(driveRouteResult);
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
        LatLonPoint fromPoint = new LatLonPoint(start.latitude, start.longitude);//起点
        LatLonPoint toPoint = new LatLonPoint(end.latitude, end.longitude);//终点
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                fromPoint, toPoint);
        // Drive mode 2 is used with no waypoints, no avoid areas and an empty avoid-road string.
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 2
                , null, null, "");
        routeSearch.calculateDriveRouteAsyn(query);
    }

    /**
     * Runs on the caller's thread, which for polling is the Timer thread. Each successful result
     * both refreshes the view and syncs the local DymOrder table.
     */
    @Override
    public void queryOrder(long orderId) {
        view.getRxManager().add(model.getTaxiOrder(orderId)
                .subscribe(new MySubscriber<ZhuancheOrder>(context, false, true, new HaveErrSubscriberListener<ZhuancheOrder>() {
                    @Override
                    public void onNext(ZhuancheOrder order) {

                        // Orders with status below 30 are upserted locally under type "special".
                        // Any other status deletes the local record, so only orders in that range
                        // survive in the database.
                        if (order.status < 30) {
                            // Looks up an existing record first so saveOrUpdate updates it instead
                            // of creating a duplicate.
                            DymOrder dymOrder = DymOrder.findByIDType(order.orderId, "special");
                            if (dymOrder == null) {
                                dymOrder = new DymOrder();
                            }

                            dymOrder.orderId = order.orderId;
                            dymOrder.orderType = "special";
                            dymOrder.orderStatus = order.status;
                            dymOrder.driverId = order.driverId;

                            dymOrder.saveOrUpdate();
                        } else {
                            DymOrder dymOrder = DymOrder.findByIDType(order.orderId, "special");
                            if (dymOrder != null) {
                                dymOrder.delete();
                            }
                        }

                        // A driverId of 0 means no driver yet, so no location request is sent.
                        if (order.driverId != 0) {
                            getDriverLoc(order.driverId, order.serviceType, order.companyId, orderId);
                        }

                        view.showOrder(order);
                    }

                    // Only the two order-missing codes clear the local record and notify the view.
                    // Other error codes are ignored here and polling continues.
                    @Override
                    public void onError(int code) {
                        //订单不存在
                        if (code == ErrCode.ORDER_IS_NULL_ERR.getCode()
                                || code == ErrCode.QUERY_VALIDATE_ERR.getCode()) {
                            DymOrder dymOrder = DymOrder.findByIDType(orderId, "special");
                            if (dymOrder != null) {
                                dymOrder.delete();
                            }
                            view.orderNotExist();
                        }
                    }
                })));
    }

    /**
     * The fetched DriverInfo is not used. On success the view simply redraws the order that was
     * passed in.
     */
    @Override
    public void queryDriver(final ZhuancheOrder order) {
        view.getRxManager().add(model.queryDriver(order.driverId)
                .subscribe(new MySubscriber<DriverInfo>(context, false, false, info -> {
                    view.showOrder(order);
                })));
    }

    /**
     * An empty or null business list shows a toast instead of calling the view.
     */
    @Override
    public void queryZcBusiness(long cityId) {
        view.getRxManager().add(model.queryZcBusiness(cityId)
                .subscribe(new MySubscriber<BusinessResult>(context, false, false, new NoErrSubscriberListener<BusinessResult>() {
                    @Override
                    public void onNext(BusinessResult businessResult) {
                        if (businessResult.companyBusinessVos != null && businessResult.companyBusinessVos.size() != 0) {
                            view.showZcBusType(businessResult.companyBusinessVos);
                        } else {
                            ToastUtil.showMessage(context, "当前城市暂未开通业务");
                        }
                    }
                })));
    }

    /**
     * All parameters go to the model unchanged, and the budget result is handed to the view as is.
     */
    @Override
    public void queryPrice(Long startLong, Long startLat, Double fromCompanyId,
                           Long endLong, Long endLat, long serviceType) {
        view.getRxManager().add(model.queryPrice(startLong, startLat, fromCompanyId, endLong, endLat, serviceType)
                .subscribe(new MySubscriber<BudgetBean>(context, false, false, new NoErrSubscriberListener<BudgetBean>() {
                    @Override
                    public void onNext(BudgetBean budgetBean) {
                        view.showBudgetFee(budgetBean);
                    }
                })));
    }

    @Override
    public void queryStatus() {
        view.getRxManager().add(model.queryStatus()
                .subscribe(new MySubscriber<String>(context, false, false, new NoErrSubscriberListener<String>() {
                    @Override
                    public void onNext(String s) {
                        view.showStatus(s);
                    }
                })));
    }

    /**
     * isPrePay maps to the payment flag "PRE_PAY_MENT", otherwise an empty string. Any channel
     * other than WeChat or Alipay is treated as paid as soon as the server call succeeds.
     */
    @Override
    public void payOrder(long orderId, final String type, boolean isPrePay) {
        view.getRxManager().add(model.payOrder(orderId, type, isPrePay ? "PRE_PAY_MENT" : "")
                .subscribe(new MySubscriber<Object>(context, true, false, new HaveErrSubscriberListener<Object>() {
                    @Override
                    public void onNext(Object o) {
                        try {
                            // A null body becomes an empty object, so Gson produces "{}" and the
                            // JSONObject parse succeeds. The WeChat branch then fails on its first
                            // getString.
                            if (o == null) {
                                o = new Object();
                            }
                            JSONObject jsonObject = new JSONObject(new Gson().toJson(o));

                            if (type.equals("CHANNEL_APP_WECHAT")) {
                                launchWeixin(jsonObject);
                            } else if (type.equals("CHANNEL_APP_ALI")) {
                                // optString returns an empty string when "ali_app_url" is absent,
                                // so Alipay is still launched.
                                launchZfb(jsonObject.optString("ali_app_url"));
                            } else {
                                view.paySuc();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int code) {
                        // Server errors report failure directly; JSON parse errors above are only
                        // logged and give the view no result.
                        view.payFail();
                    }
                })));
    }

    /**
     * All seven wx_ keys are required. If any is missing, getString throws, the request is never
     * sent, and the view receives neither paySuc nor payFail. The WeChat result itself is not
     * handled in this class.
     */
    private void launchWeixin(JSONObject jsonObject) {
        try {
            PayReq req = new PayReq();
            req.appId = jsonObject.getString("wx_app_id");
            req.partnerId = jsonObject.getString("wx_mch_id");
            req.prepayId = jsonObject.getString("wx_pre_id");

            req.nonceStr = jsonObject.getString("wx_app_nonce");
            req.timeStamp = jsonObject.getString("wx_app_ts");
            req.packageValue = jsonObject.getString("wx_app_pkg");
            req.sign = jsonObject.getString("wx_app_sign");
            req.extData = "app data";
            Log.e("wxPay", "正常调起支付");
            IWXAPI api = WXAPIFactory.createWXAPI(context, req.appId);
            api.sendReq(req);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * PayTask.pay blocks until the user finishes, so it runs on a new thread. The result string is
     * posted to the handler with what 0. The context cast throws ClassCastException if the context
     * is not an Activity.
     */
    private void launchZfb(final String data) {
        Thread payThread = new Thread() {
            @Override
            public void run() {
                PayTask alipay = new PayTask((Activity) context);
                String result = alipay.pay(data, true);

                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        payThread.start();
    }

    // what 0: Alipay result; otherwise retry the nearby driver query for the given LatLng
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String payResult = (String) msg.obj;
                    PayResult payResult1 = new PayResult(payResult);

                    String resultStatus = payResult1.resultStatus;
                    // Only resultStatus "9000" counts as success; every other status, including a
                    // cancel, shows a failure toast and calls payFail.
                    if (resultStatus.equals("9000")) {
                        Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();

                        view.paySuc();
                    } else {
                        Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
                        view.payFail();
                    }
                    break;
                default:
                    // Reached by the what 1 retry from queryNearDriver; a message without a LatLng
                    // is dropped.
                    if (msg.obj instanceof LatLng) {
                        LatLng latLng = (LatLng) msg.obj;
                        queryNearDriver(latLng.latitude, latLng.longitude);
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Search distance for nearby drivers; 0 means the config is not loaded yet. Once nonzero it is
     * cached for the presenter's lifetime and never refetched.
     */
    private double range = 0;

    /**
     * Two-phase lookup. For example, the first call with range 0 fetches the config; if
     * passengerDistance is 3, range becomes 3 and the recursive call queries getNearDriver(lat,
     * lng, 3, "special", 100). If the config gives 0, a retry is posted after 5000 ms, and that
     * retry refetches the config.
     */
    @Override
    public void queryNearDriver(final double lat, final double lng) {
        if (range == 0) {
            Observable<ZhuancheConfig> observable = ApiManager.getInstance()
                    .createApi(Config.HOST, ZhuancheService.class)
                    .getRangeConfig()
                    .map(new HttpResultFunc2<ZhuancheConfig>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io());
            view.getRxManager().add(observable
                    .subscribe(new MySubscriber<ZhuancheConfig>(context, false, false, new NoErrSubscriberListener<ZhuancheConfig>() {
                        @Override
                        public void onNext(ZhuancheConfig zhuancheConfig) {
                            //查询乘客搜索距离
                            range = zhuancheConfig.passengerDistance;
                            //保证搜索距离不为0
                            if (range == 0) {
                                LatLng latLng = new LatLng(lat, lng);
                                // what 1 sends the message to the handler's default branch, which
                                // calls this method again with the same point.
                                Message message = handler.obtainMessage(1, latLng);
                                handler.sendMessageDelayed(message, 5000);
                            } else {
                                queryNearDriver(lat, lng);
                            }
                        }
                    })));
        } else {
            Observable<List<NearDriver>> observable = ApiManager.getInstance()
                    .createApi(Config.HOST, CommonService.class)
                    .getNearDriver(lat, lng, range, "special", 100)
                    .map(new HttpResultFunc2<List<NearDriver>>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io());
            view.getRxManager().add(observable
                    .subscribe(new MySubscriber<List<NearDriver>>(context, false, false, (list) -> {
                        if (list != null) {
                            view.showNearDriver(list);
                        }
                    })));
        }
    }

    /**
     * Polling state shared by queryOrderInTime and cancelQueryInTime; at most one timer is kept.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Cancels any earlier polling first, so only one order is tracked at a time. The first query
     * fires immediately (delay 0), then repeats every 5000 ms on the Timer's own thread until
     * cancelQueryInTime is called.
     */
    @Override
    public void queryOrderInTime(final long orderId) {
        cancelQueryInTime();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                queryOrder(orderId);
            }
        };
        timer.schedule(timerTask, 0, 5000);
    }

    @Override
    public void cancelQueryInTime() {
        // A cancelled Timer cannot be reused, so both references are nulled and queryOrderInTime
        // always builds fresh ones.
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
     * orderId and serviceType are only passed through so the view knows which order the marker
     * belongs to.
     */
    @Override
    public void getDriverLoc(long driverId, final String serviceType, long companyId, final long orderId) {
        view.getRxManager().add(model.getDriverLoc(driverId, serviceType, companyId)
                .subscribe(new MySubscriber<DriverLoc>(context, false, false, new NoErrSubscriberListener<DriverLoc>() {
                    @Override
                    public void onNext(DriverLoc driverLoc) {
                        // A null location is ignored, so the view keeps showing the last known
                        // driver position.
                        if (driverLoc != null) {
                            view.showDriverLoc(orderId, driverLoc.latitude, driverLoc.longitude, driverLoc.bearing, serviceType);
                        }
                    }
                })));
    }

    /**
     * Drives the resume flow after a restart: with no unfinished orders it cleans local state,
     * otherwise it asks the user whether to resume.
     */
    @Override
    public void getRunningOrder() {
        if (subscription != null) {
            subscription.unsubscribe();
        }

        subscription = model.getRunningOrder("special")
                .subscribe(new MySubscriber<List<QuanoraBaseOrder>>(context, false, false, list -> {
                    // No running orders: only local records of type "special" are deleted, and
                    // records of other order types are kept.
                    if (list == null || list.size() == 0) {
                        //没有未完成的订单，清除数据库中的正在进行的订单
                        List<DymOrder> dymOrderList = DymOrder.findAll();
                        if (dymOrderList.size() != 0) {
                            for (DymOrder dymOrder : dymOrderList) {
                                if (dymOrder.orderType.equals("special")) {
                                    dymOrder.delete();
                                }
                            }
                        }
                        return;
                    }

                    // Only the first running order is offered for resuming; any others are
                    // ignored.
                    QuanoraBaseOrder order = list.get(0);

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Confirm resumes polling for that order id; cancel hands control back to the
                    // view through finishOrRestore.
                    dialog = new AlertDialog.Builder(context).setMessage("您还有订单未完成，是否继续行程?")
                            .setPositiveButton("确定", (dialogInterface, which) -> queryOrderInTime(order.id))
                            .setNegativeButton("取消", (dialogInterface, which) -> view.finishOrRestore()).create();

                    // Both flags force the user to pick a button, because back and outside touches
                    // cannot dismiss the dialog.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);

                    dialog.show();
                }));

        // Registered after subscribe returns, so the RxManager also owns this subscription
        // alongside the local field.
        view.getRxManager().add(subscription);
    }

    /**
     * Requests up to 100 coupons from page 1 for type "special", filtered through HttpResultFunc3
     * before delivery.
     */
    @Override
    public void queryCoupons() {
        Observable<EmResult2<List<CouonListBean>>> observable = ApiManager.getInstance()
                .createApi(Config.HOST, CommonService.class)
                .couponList(EmUtil.getPasId(), 1, 100, "special")
                .filter(new HttpResultFunc3<List<CouonListBean>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        view.getRxManager().add(observable.subscribe(new MySubscriber<EmResult2<List<CouonListBean>>>(context, false, false, new NoErrSubscriberListener<EmResult2<List<CouonListBean>>>() {
            @Override
            public void onNext(EmResult2<List<CouonListBean>> listEmResult2) {
                // Counts only coupons with status 1; a null or empty list yields 0, which is still
                // sent to the view.
                int couponSize = 0;
                if (listEmResult2.getData() != null && listEmResult2.getData().size() != 0) {
                    for (CouonListBean coupon : listEmResult2.getData()) {
                        if (coupon.status == 1) {
                            couponSize++;
                        }
                    }
                }
                view.showCouponSize(couponSize);
            }
        })));
    }
}
