/*
 * Runs a ride-booking map screen: an AMap map fills the view while a bottom frame shows one of
 * five child panels, picked from the status of the order held in zhuancheOrder, or the
 * place-picking panel when there is none. ZhuanchePresenter does the network, geocoding and route
 * work and calls back into the view methods here, such as showPath, showBudgetFee, showOrder and
 * createOrderSuc. With no order, camera moves set the start point and the picked end point leads
 * to the car-choosing panel. There, a planned route gives the time and distance behind the price
 * request and the later order creation. Once an order exists, status pushes, driver positions and
 * polling results redraw markers, routes and panels. The start and end places, couponId,
 * totalTime, companyInfo and mapInCenter are shared across these paths; restoreStatus and
 * finishOrRestore return everything to the no-order state.
 */
package com.quanora.zhuanche.mvp;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.evterel.common.activity.CancelActivity;
import com.evterel.common.activity.EvaActivity;
import com.evterel.common.activity.HomeMapActivity;
import com.evterel.common.entity.HomeInfo;
import com.evterel.common.entity.NearDriver;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.common.entity.RegionChangeEvent;
import com.evterel.common.widget.RewardDialog;
import com.evterel.component.Config;
import com.evterel.component.activity.PlaceActivity;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseFragment;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.entity.MySmoothMarker;
import com.evterel.component.entity.RecordResource;
import com.evterel.component.entity.WxPayEvent;
import com.evterel.component.entity.ZhuancheOrder;
import com.evterel.component.loc.LocObserver;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.DensityUtil;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.Log;
import com.evterel.component.utils.LogUtil;
import com.evterel.component.utils.MapUtil;
import com.evterel.component.utils.PhoneUtil;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.widget.DistanceBottomSheetDialog;
import com.evterel.component.widget.MsgDialog;
import com.evterel.component.widget.overlay.DrivingRouteOverlay;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvoza.service.main.util.SensorEventHelper;
import com.quanora.zhuanche.R;
import com.quanora.zhuanche.ZhuancheService;
import com.quanora.cityline.adapter.LeftWindowAdapter;
import com.quanora.zhuanche.entity.BudgetBean;
import com.quanora.zhuanche.entity.MapPositionModel;
import com.quanora.zhuanche.entity.TaxiPlace;
import com.quanora.zhuanche.entity.ZcBusiness;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts both as the presenter's view contract and as a LocObserver, so user location, driver
 * location and order-status callbacks all land on the map state below.
 */
public class ZhuancheFragment extends RxBaseFragment implements ZhuancheContract.View, LocObserver {
    /**
     * Obtained from mapView in finishCreateView; every marker, camera move and listener goes
     * through it.
     */
    AMap aMap;
    TextureMapView mapView;
    /**
     * Marker for the device's own position, created lazily in receiveLoc and removed while the
     * order status is 25.
     */
    Marker posMarker;
    FrameLayout fragmentFrame;

    private Marker startMarker; //起点
    private Marker endMarker;   //终点

    /**
     * Created in finishCreateView before anything else here can call it.
     */
    ZhuanchePresenter presenter;

    /**
     * Child panels are created once in initFragment and reused; switchFragment only hides and
     * shows them.
     */
    PlaceFragment placeFragment;
    CreateFragment createFragment;

    /**
     * The panel now shown. Only switchFragment assigns it, and most callbacks branch on its type.
     */
    Fragment currentFragment;
    SendIngFragment sendIngFragment;
    RunningFragment runningFragment;
    private FinishFragment finishFragment;
    /**
     * Login state seen at the last onVisible, so a change to logged-in can be detected there.
     */
    boolean isLogin = false;

    /**
     * The start is filled from the camera centre or from the place picker, the end only from the
     * picker. Both feed queryPrice, locRefresh and createOrderAction, and each lat/lng stays 0
     * until set.
     */
    TaxiPlace startTaxiPlace;
    TaxiPlace endTaxiPlace;

    /**
     * Last price result. createOrderAction reads its prepayment flag, so a price must have arrived
     * before an order is created.
     */
    BudgetBean budgetBean;

    /**
     * A null value means no order is in progress; initFragment picks the bottom panel from this
     * object's status.
     */
    ZhuancheOrder zhuancheOrder;

    /**
     * Bar offering payment of an unpaid prepayment order, shown by showPrePay and hidden after
     * payment, failure, close or cancel.
     */
    RelativeLayout prePayCon;
    Button prePayConfirm;
    TextView prePayMoney;
    ImageView closePrepay;

    Button cancelOrder;
    private View zhuancheV;

    /**
     * Last known location, replaced by receiveLoc. toChosePlace and locRefresh do nothing useful
     * while it is null.
     */
    EmLoc location;
    /**
     * Set once the map reports it has loaded; addCenterMarker draws nothing before that.
     */
    private boolean mapLoadOk = false;
    /**
     * Ids stored by the bridge's queryPrice and sent with the price request that showPath makes in
     * the car-choosing panel.
     */
    long businessId;
    long companyId;
    long modelId;
    double couponFee;
    /**
     * When non-null, moveToLocation and the map-loaded listener centre on these company
     * coordinates instead of the device location.
     */
    CompanyInfo companyInfo;

    /**
     * True while the camera should follow the device location. Any drag sets it false, so
     * receiveLoc stops recentring.
     */
    boolean mapInCenter = true;

    /**
     * Smoothly moving car for the assigned driver; its info window carries the remaining distance
     * and time from showLeft.
     */
    private MySmoothMarker driverMarker;

    /**
     * Last driver position. addStartAndEndZoomLoc adds it to the camera bounds so the driver stays
     * in view.
     */
    LatLng lastLatlng;

    /**
     * Only one route overlay exists at a time; showPath and switchFragment remove the old one
     * first.
     */
    DrivingRouteOverlay drivingRouteOverlay;

    /**
     * HTML strings built in showLeft and used as the driver marker's title and snippet.
     */
    String leftTime;//剩余时间
    String leftDis;//剩余距离

    /**
     * Route duration in seconds from the last showLeft. It stays -1 until a route has been
     * computed.
     */
    int totalTime = -1;
    /**
     * Zero means no coupon chosen. It comes from the coupon picker or the price result and is
     * reset by restoreStatus.
     */
    long couponId = 0;
    /**
     * Minutes and kilometres worked out in createOrderAction and sent with the order.
     */
    int time;
    double distance;

    /**
     * Callbacks given to every child panel. It is built in initView, which runs before
     * initFragment hands it out.
     */
    private ActFragmentBridge bridge;

    /**
     * Marker pinned at the screen centre in the place panel; it shows the nearby-driver count.
     */
    Marker centerMarker;//中心点

    /**
     * Nearby-driver markers, rebuilt on each showNearDriver.
     */
    private List<Marker> driverMarkers = new ArrayList<>();

    /**
     * Set just before the camera animates to a start chosen from the picker, so the next
     * camera-finish event keeps that choice instead of replacing it by reverse geocoding.
     */
    boolean fromSelect = false;

    SensorEventHelper mSensorHelper;

    /**
     * Bottom payment sheet. wxPayResult also uses a non-null value as a sign that a payment was
     * started from this screen.
     */
    Dialog payDialog;

    RewardDialog rewardDialog;

    private AlertDialog dialog;

    /**
     * Argument flag that changes how status 40 and the evaluation screen are handled.
     */
    private boolean isWindow;

    public ZhuancheOrder getZhuancheOrder() {
        return zhuancheOrder;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_zhuanche;
    }

    /**
     * Order matters in this setup. initView must run before mapView.onCreate, because mapView is
     * looked up there. aMap must exist before initFragment, which may add markers and move the
     * camera. initMap then attaches the listeners.
     */
    @Override
    public void finishCreateView(Bundle state) {
        // Registered for payment-result and region-change events; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        presenter = new ZhuanchePresenter(getContext(), this);
        location = EmUtil.getLastLoc();
        companyInfo = EmUtil.getCompanyInfo();

        /*公司未设置区域或与当前定位同区域时以定位为中心*/
        if ((TextUtils.isEmpty(companyInfo.cityCode) && TextUtils.isEmpty(companyInfo.adCode))
                || (TextUtils.equals(location.cityCode, companyInfo.cityCode)
                && TextUtils.equals(location.adCode, companyInfo.adCode))) {
            // A null companyInfo is what moveToLocation and the map-loaded listener read as
            // "centre on the device location".
            mapInCenter = true;
            companyInfo = null;
        } else {/*改变位置回到公司中心*/
            mapInCenter = false;
            // Keeps the company so the map-loaded listener and moveToLocation centre on its
            // coordinates.
            companyInfo = EmUtil.getCompanyInfo();
        }

        /*数据判断*/
        if (getArguments() != null) {
            // The order arrives as JSON text. Backslashes and newlines are removed before parsing,
            // so an escaped payload such as {\"orderId\":7} parses as {"orderId":7}.
            String order = getArguments().getString("zhuancheOrder");
            isWindow = getArguments().getBoolean("isWindow", false);

            if (StringUtils.isNotBlank(order)) {
                zhuancheOrder = new Gson().fromJson(
                        order.replaceAll("\\\\", "").replaceAll("\n", ""),
                        ZhuancheOrder.class);
                // Clears any notification whose id is the order id cast to int.
                NotificationManager manager = (NotificationManager) XApp.getInstance()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel((int) zhuancheOrder.orderId);
                }
            }
        }

        // The status query is made only when stored user info exists and its sex field equals 2.
        String userInfoJson = XApp.getMyPreferences().getString("userInfo", "");

        if (!TextUtils.isEmpty(userInfoJson)) {
            PassengerInfoResult userInfo = new Gson().fromJson(userInfoJson, PassengerInfoResult.class);
            if (userInfo.sex == 2) {
                presenter.queryStatus();
            }
        }

        // Fresh places are needed because the camera listener and onActivityResult write their
        // fields directly.
        startTaxiPlace = new TaxiPlace();
        endTaxiPlace = new TaxiPlace();

        initView();

        mapView.onCreate(state);
        aMap = mapView.getMap();

        initFragment();

        initMap();

        /*创建方向传感器*/
        mSensorHelper = new SensorEventHelper(getContext());
        // The helper later gets posMarker in receiveLoc; onDestroy unregisters the listener.
        mSensorHelper.registerSensorListener();//注册陀螺仪传感器

        isLogin = EmUtil.getIsLogin();
    }

    /**
     * Releases the driver marker, the map, the presenter's work, the event-bus registration and
     * the sensor listener, all taken in finishCreateView or later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (driverMarker != null) {
            driverMarker.destory();
        }
        mapView.onDestroy();
        presenter.onDestory();
        EventBus.getDefault().unregister(this);
        mSensorHelper.unRegisterSensorListener();//移除陀螺仪传感器
    }


    //重置所有状态(清空订单/更新地址/画路线)
    public void restoreStatus() {
        // Start and end markers are removed first, because switching to the place panel expects a
        // map showing only the centre marker and nearby drivers.
        if (startMarker != null) {
            startMarker.remove();
        }
        if (endMarker != null) {
            endMarker.remove();
        }
        if (driverMarker != null) {
            driverMarker.destory();
        }
        // Switching to the place panel also clears nearby-driver markers and any route overlay.
        switchFragment(placeFragment);
        placeFragment.setEndAddress("");
        zhuancheOrder = null;
        // Stops order polling, since there is no longer an order to poll.
        presenter.cancelQueryInTime();
        moveToLocation();
        couponId = 0;
    }

    /**
     * Inside ZhuancheActivity the screen is closed. Otherwise the car-choosing panel steps back to
     * place picking, and any other panel asks a HomeMapActivity host to finish.
     */
    @Override
    public void actFinish() {
        if (checkActivity()) {
            activity.finish();//打车界面关闭
        } else {
            if (currentFragment == createFragment) {
                restoreStatus();
            } else {
                if (activity != null && activity instanceof HomeMapActivity) {
                    ((HomeMapActivity) activity).finishActivity();//返回主页面
                }
            }
        }
    }

    /**
     * Lets the presenter add its subscriptions to this fragment's RxManager.
     */
    @Override
    public RxManager getRxManager() {
        return mRxManager;
    }

    /**
     * Also rerun by showOrder on every order refresh, so panels are created only when null and the
     * shown panel is picked again from the latest status.
     */
    @Override
    public void initFragment() {
        if (placeFragment == null) {
            placeFragment = new PlaceFragment();
            placeFragment.setBridge(bridge);
        }
        if (createFragment == null) {
            createFragment = new CreateFragment();
            createFragment.setBridge(bridge);
        }
        if (sendIngFragment == null) {
            sendIngFragment = new SendIngFragment();
            sendIngFragment.setBridge(bridge);
        }
        if (runningFragment == null) {
            runningFragment = new RunningFragment();
            runningFragment.setBridge(bridge);
        }
        if (finishFragment == null) {
            finishFragment = new FinishFragment();
            finishFragment.setBridge(bridge);
        }

        // Panels that display the order get the new object on each call.
        if (zhuancheOrder != null) {
            sendIngFragment.setZhuancheOrder(zhuancheOrder);
            runningFragment.setZhuancheOrder(zhuancheOrder);
            runningFragment.SetHideEnd(false);
            finishFragment.setZhuancheOrder(zhuancheOrder);
        }



        // Status rules, traced in order: below 10 gives the waiting panel, 30 the finish panel, 40
        // with isWindow a full reset. Anything else goes to the last branch, so status 20 reaches
        // the running panel, 35 the reward check and 45 the cancel handling.
        if (zhuancheOrder == null) {
            //没有正在进行的订单
            switchFragment(placeFragment);
        } else {
            // Nearby-driver markers belong to place picking and are removed once an order is
            // shown.
            if(driverMarkers.size()!=0){
                for(Marker marker :driverMarkers){
                    marker.remove();
                }
            }
            // Draws start and end markers for the order and fits the camera to them.
            addStartAndEndZoomLoc(new LatLng(zhuancheOrder.getStartLat(), zhuancheOrder.getStartLng()),
                    new LatLng(zhuancheOrder.getEndLat(), zhuancheOrder.getEndLng()));
            if (zhuancheOrder.status < 10) {
                switchFragment(sendIngFragment);//等待司机接单界面(竖轮播)
                // An unpaid prepayment order shows the pay bar; otherwise the bar and any open
                // payment sheet are closed.
                if (zhuancheOrder.prepayment && !zhuancheOrder.paid) {//预付费没有付款-----//弹出预付费弹框
                    showPrePay(zhuancheOrder);
                } else {
                    prePayCon.setVisibility(View.GONE);
                    if (payDialog != null && payDialog.isShowing()) {
                        payDialog.dismiss();
                    }
                }
                LatLng start = new LatLng(zhuancheOrder.getStartLat(), zhuancheOrder.getStartLng());
                LatLng end = new LatLng(zhuancheOrder.getEndLat(), zhuancheOrder.getEndLng());
                // The route result comes back through showPath, which draws it and fills the
                // remaining distance and time.
                presenter.routePlanByRouteSearch(start, end);//查询剩余里程
            } else if (zhuancheOrder.status == 30) {
                switchFragment(finishFragment);
            } else if (zhuancheOrder.status == 40 && isWindow) {//待评价
                restoreStatus();
            } else {
                if (payDialog != null && payDialog.isShowing()) {
                    payDialog.dismiss();
                }
                fragmentFrame.setVisibility(View.VISIBLE);
                if (zhuancheOrder.status == 35) {
                    showDialog();
                } else if (zhuancheOrder.status == 45) {//用户取消
                    onCancelOrderSuc();
                } else {
                    switchFragment(runningFragment);
                }
            }
        }
    }

    /**
     * Guards showDialog, so repeated status-35 refreshes do not send overlapping requests.
     */
    boolean isLoading;

    /**
     * Posts a record through paySave with passenger phone, name and driver id from preferences. A
     * record with id above 0 opens the reward dialog, whose dismissal leads to jumpToEva; an empty
     * result or an error goes to jumpToEva at once.
     */
    private void showDialog() {

        if (isLoading) {
            return;
        }

        isLoading = true;

        Observable<RecordResource> observable =
                ApiManager.getInstance().createApi(Config.HOST, ZhuancheService.class)
                        .paySave(2, XApp.getMyPreferences().getString("passenger_phone",""),XApp.getMyPreferences().getLong("driverId",0),XApp.getMyPreferences().getString("passenger_name",""))
                        .map(new HttpResultFunc2<>())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());

        mRxManager.add(observable.subscribe(new MySubscriber<RecordResource>(getContext(), false, false, new HaveErrSubscriberListener<RecordResource>() {
            // The flag is cleared first so a later status-35 refresh can request again.
            @Override
            public void onNext(RecordResource recordResource) {
                isLoading = false;
                if (recordResource != null && recordResource.id > 0) {
                    // Posted through the frame's queue so the dialog is built after the current
                    // work on the main thread.
                    fragmentFrame.post(() -> {
                        if (rewardDialog == null) {
                            rewardDialog = new RewardDialog(getContext());
                        }
                        rewardDialog.setData(recordResource);
                        // jumpToEva returns early while this dialog shows, so evaluation starts
                        // only after dismissal.
                        rewardDialog.setOnDismissListener(dialog -> {
                            jumpToEva();
                        });
                        if (!rewardDialog.isShowing()) {
                            rewardDialog.show();
                        }
                    });
                } else {
                    jumpToEva();
                }
            }

            // On failure the reward step is skipped and the flow goes straight to evaluation.
            @Override
            public void onError(int code) {
                isLoading = false;
                jumpToEva();
            }
        })));
    }

    /*显示评价界面*/
    final void jumpToEva() {

        // Does nothing while the reward dialog is visible. Otherwise it may open the evaluation
        // screen and then always closes or resets via finishOrRestore.
        if (rewardDialog != null && rewardDialog.isShowing()) {
            return;
        }

        if (isWindow) {

            // With isWindow, evaluation opens only if the order id is absent from the eva_ids list
            // in preferences. For example, with ["7"] stored, order 7 opens nothing and order 8
            // opens the screen.
            String evaIds = XApp.getMyPreferences().getString("eva_ids", "");
            List<String> list = new ArrayList<>();
            if (!TextUtils.isEmpty(evaIds)) {
                list.addAll(new Gson().fromJson(evaIds, new TypeToken<ArrayList<String>>() {
                }.getType()));
            }

            if (!list.contains(String.valueOf(zhuancheOrder.orderId))) {
                /*直接显示评价界面*/
                Intent evaIntent = new Intent(getContext(), EvaActivity.class);
                evaIntent.putExtra("orderId", zhuancheOrder.orderId);
                evaIntent.putExtra("driverPhoto", zhuancheOrder.getDriverPhoto());
                evaIntent.putExtra("driverName", zhuancheOrder.driverNickName);
                startActivity(evaIntent);
            }
        } else {
            // Outside the window case the evaluation screen always opens.
            Intent evaIntent = new Intent(getContext(), EvaActivity.class);
            evaIntent.putExtra("orderId", zhuancheOrder.orderId);
            evaIntent.putExtra("driverPhoto", zhuancheOrder.getDriverPhoto());
            evaIntent.putExtra("driverName", zhuancheOrder.driverNickName);
            startActivity(evaIntent);
        }
        finishOrRestore();
    }


    /*设置文字*/
    private void setActivityText(String text) {
        // Only a ZhuancheActivity host has the toolbar method, so other hosts are left untouched.
        if (checkActivity()) {
            ((ZhuancheActivity) activity).setToolbarText(text);
        }
    }

    /*设置分享按钮显示隐藏*/
    private void setShareOnClick(boolean have) {
        // Same host check as setActivityText, for the share button.
        if (checkActivity()) {
            ((ZhuancheActivity) activity).setShareOnClickListener(have);
        }
    }

    /**
     * Exposes the view whose click listener initToolbar rebinds.
     */
    @Override
    public View getClickView() {
        return zhuancheV;
    }

    //根据状态设置title
    @Override
    public void initToolbar() {
        // Runs after every panel switch and order refresh. Each branch binds the click view to
        // actFinish, and the place branch also redraws the centre marker.
        setShareOnClick(true);//右上角分享按钮显示
        if (getCurrentFragment() instanceof PlaceFragment) {
            zhuancheV.setOnClickListener(view -> {
                actFinish();
            });
            addCenterMarker();
        } else if (getCurrentFragment() instanceof CreateFragment) {
            zhuancheV.setOnClickListener(view -> {
                actFinish();
            });
        } else if (getCurrentFragment() instanceof SendIngFragment) {
            zhuancheV.setOnClickListener(view -> {
                actFinish();
            });
            setActivityText("等待接单");
        } else if (getCurrentFragment() instanceof RunningFragment || getCurrentFragment() instanceof FinishFragment) {
            // Running and finish panels hide sharing. The title depends on status: 10, 15 and 20
            // share one text, 25 has its own, and every other value, 30 and 35 included, gets the
            // final text.
            setShareOnClick(false);
            zhuancheV.setOnClickListener(view -> {
                actFinish();
            });
            if (getZhuancheOrder().status == 10) {
                setActivityText("等待中");
            } else if (getZhuancheOrder().status == 15) {
                setActivityText("等待中");
            } else if (getZhuancheOrder().status == 20) {
                setActivityText("等待中");
            } else if (getZhuancheOrder().status == 25) {//行程中
                setActivityText("行程中");
            } else if (getZhuancheOrder().status == 30) {
                setActivityText("行程结束");
            } else if (getZhuancheOrder().status == 35) {
                setActivityText("行程结束");
            } else {
                setActivityText("行程结束");
            }
        }
    }

    /**
     * Used wherever an order ends: it closes a ZhuancheActivity host, otherwise it resets to place
     * picking.
     */
    @Override
    public void finishOrRestore() {
        LogUtil.e("ZhuancheFragment","finishOrRestore");
        if (checkActivity()) {
            activity.finish();
        } else {
            restoreStatus();
        }
    }

    /*判断Activity是否为ZhuancheActivity*/
    public boolean checkActivity(){
        // Decides whether ending an order closes the host or only resets this screen.
        return activity != null && activity instanceof ZhuancheActivity;
    }

    /**
     * Looks up views from parentView, which must already be inflated, then builds the bridge used
     * by every child panel.
     */
    @Override
    public void initView() {
        mapView = parentView.findViewById(R.id.map_view);
        fragmentFrame = parentView.findViewById(R.id.bottom_control_fragment);
        zhuancheV = parentView.findViewById(R.id.zhuanche_v);
        prePayConfirm = parentView.findViewById(R.id.pre_confirm_pay);
        prePayCon = parentView.findViewById(R.id.pre_pay_layout);
        prePayMoney = parentView.findViewById(R.id.pre_pay_money);
        closePrepay = parentView.findViewById(R.id.close_prepay);
        cancelOrder = parentView.findViewById(R.id.cancel_pre_pay_order);

        bridge = new ActFragmentBridge() {
            // A requestCode of 0 picks the start and anything else the end. The result returns to
            // onActivityResult with the same code, which handles only 0 and 1 here.
            @Override
            public void toChosePlace(int requestCode) {
                if (location == null) {
                    Toast.makeText(getContext(), "定位中,请稍后..", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getContext(), PlaceActivity.class);
                    if (requestCode == 0) {
                        intent.putExtra("hint", "请选择起点");
                        intent.putExtra("type", 1);
                    } else {
                        intent.putExtra("hint", "请选择终点");
                        intent.putExtra("type", 2);
                    }
                    startActivityForResult(intent, requestCode);
                }
            }

            // Clears the company centring, then refits the view. The place panel recentres on the
            // device; the other panels refit start and end, from the chosen places or from the
            // order's coordinates.
            @Override
            public void locRefresh() {
                if(location==null){
                    return;
                }
                mapInCenter = true;
                companyInfo = null;
                if(currentFragment instanceof PlaceFragment){
                    moveToLocation();
                }else if(currentFragment instanceof CreateFragment){
                    addStartAndEndZoomLoc(new LatLng(startTaxiPlace.lat, startTaxiPlace.lng),
                            new LatLng(endTaxiPlace.lat, endTaxiPlace.lng));
                }else if(currentFragment instanceof SendIngFragment){
                    addStartAndEndZoomLoc(new LatLng(zhuancheOrder.getStartLat(), zhuancheOrder.getStartLng()),
                            new LatLng(zhuancheOrder.getEndLat(), zhuancheOrder.getEndLng()));
                }else if(currentFragment instanceof RunningFragment||currentFragment instanceof FinishFragment){
                    addStartAndEndZoomLoc(new LatLng(zhuancheOrder.getStartLat(), zhuancheOrder.getStartLng()),
                            new LatLng(zhuancheOrder.getEndLat(), zhuancheOrder.getEndLng()));
                }
            }

            // When the last location has accuracy above 500 and locationType 6, a non-cancelable
            // warning comes first. Confirming still creates the order, and declining resets the
            // screen.
            @Override
            public void createOrder(long bookTime, double budgetFee, long businessId, long companyId, long modelId,
                                    String passengerName, String passengerPhone) {
                if (EmUtil.getLastLoc().accuracy > 500 && EmUtil.getLastLoc().locationType == 6) {
                    MsgDialog.Builder builder = new MsgDialog.Builder(getContext())
                            .setTitle("提示")
                            .setMessage("当前定位准确度较低,请确认您的上下车点位置。");
                    builder.setPositiveButton("我知道了", () -> createOrderAction(bookTime, budgetFee, businessId, companyId,
                            modelId, passengerName, passengerPhone))
                            .setNegativeButton("取消下单", () -> {
                                restoreStatus();
                            }).create().setCancelable(false).show();
                } else {
                    createOrderAction(bookTime, budgetFee, businessId, companyId,
                            modelId, passengerName, passengerPhone);
                }
            }

            // The result for code 1014 hides the pay bar and closes or resets in onActivityResult.
            @Override
            public void cancelOrder() {
                if (zhuancheOrder != null) {
                    Intent intent = new Intent(getContext(), CancelActivity.class);
                    intent.putExtra("orderId", zhuancheOrder.orderId);
                    intent.putExtra("orderType", "special");
                    startActivityForResult(intent, 1014);

                }
            }

            // Stores the ids for later and plans a route between the chosen places. showPath,
            // seeing the car-choosing panel, then requests the price with these ids.
            @Override
            public void queryPrice(Long businessId, Long companyId, Long modelId) {
                ZhuancheFragment.this.businessId = businessId;
                ZhuancheFragment.this.companyId = companyId;
                ZhuancheFragment.this.modelId = modelId;
                LatLng start = new LatLng(startTaxiPlace.lat, startTaxiPlace.lng);
                LatLng end = new LatLng(endTaxiPlace.lat, endTaxiPlace.lng);
                presenter.routePlanByRouteSearch(start, end);
            }

            //补付
            @Override
            public void showDialog(Context context) {
                // Supplementary payment: isPre false makes the sheet show shouldPay rather than
                // budgetFee.
                showPayDialog(false, context);
            }

            // The coupon screen is loaded by class name. If that class is absent, only a stack
            // trace is printed and nothing opens. Its result with code 1011 updates couponId and
            // requeries the price.
            @Override
            public void choseCoupon() {
                try {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), Class.forName("com.evterel.personal.activity.SelectCouponActivity"));
                    intent.putExtra("serviceType", "special");
                    startActivityForResult(intent, 1011);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        };

        cancelOrder.setOnClickListener(v -> bridge.cancelOrder());

    }

    /**
     * Turns off zoom buttons, rotation, tilt and the compass. Zoom gestures scale around the map
     * centre, so the point under the centre marker stays put.
     */
    @Override
    public void initMap() {
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setGestureScaleByMapCenter(true);
        // Supplies the info-window layout that shows the driver marker's title and snippet from
        // showLeft.
        aMap.setInfoWindowAdapter(new LeftWindowAdapter(getContext()));
        // Once loaded, it replays the stored location to draw posMarker, adds the centre marker,
        // and centres on the company at zoom 16 when one is set.
        aMap.setOnMapLoadedListener(() -> {
            mapLoadOk = true;
            ZhuancheFragment.this.receiveLoc(location);
            addCenterMarker();//拖拽中心点
            if(companyInfo!=null) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(companyInfo.lat, companyInfo.lon), 16));
            }
        });

        // Any drag stops the camera from following later location updates.
        aMap.setOnMapTouchListener(motionEvent -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    mapInCenter = false;
                    break;
            }
        });

        // Installed only when no order existed at setup time, so camera moves then feed the start
        // point only while the place panel is shown.
        if (zhuancheOrder == null) {
            aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                }

                // In the place panel, the final camera target becomes the start. It is reverse
                // geocoded, with the answer arriving in getGeoAddress, and nearby drivers are
                // queried, with the answer in showNearDriver.
                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {

                    if (currentFragment instanceof PlaceFragment) {
                        // Skips exactly one event after a start was picked from the list, keeping
                        // the picked title and address.
                        if (fromSelect) {
                            fromSelect = false;
                            return;
                        }
                        startTaxiPlace.lat = cameraPosition.target.latitude;
                        startTaxiPlace.lng = cameraPosition.target.longitude;

                        presenter.getAddressByLatlng(new LatLng(startTaxiPlace.lat, startTaxiPlace.lng));

                        presenter.queryNearDriver(startTaxiPlace.lat, startTaxiPlace.lng);
                    }
                }
            });
        }
    }

    /**
     * Ignored outside the place panel, so a late geocode cannot overwrite a start chosen
     * otherwise.
     */
    @Override
    public void getGeoAddress(String address, String detailAddr) {
        if (currentFragment instanceof PlaceFragment) {
            startTaxiPlace.address = address;
            startTaxiPlace.detailAddr = detailAddr;
            ((PlaceFragment) currentFragment).setStartAddress(address);
        }
    }

    //地图正中中心点
    @Override
    public void addCenterMarker() {
        // The homeList preference decides whether the driver_ll section shows; an empty or missing
        // list hides it.
        List<HomeInfo> list= new ArrayList<>();
        String homeList = XApp.getMyPreferences().getString("homeList", "");
        if (!TextUtils.isEmpty(homeList)) {
            list.addAll(new Gson().fromJson(homeList, new TypeToken<List<HomeInfo>>() {
            }.getType()));
        }
        // Runs only after the map has loaded, a location is known and the place panel is shown.
        // The marker is rebuilt each time because its icon is a snapshot of a view carrying the
        // driver count.
        if(mapLoadOk && location!=null){
            if(currentFragment instanceof PlaceFragment) {
                if (centerMarker != null) {
                    centerMarker.remove();
                }
                if (startMarker != null) {
                    startMarker.remove();
                }
                if (endMarker != null) {
                    endMarker.remove();
                }
                View view = LayoutInflater.from(getContext()).inflate(R.layout.zhuanche_center_marker, null);
                LinearLayout driverLL = view.findViewById(R.id.driver_ll);
                if (list.size() == 0) {
                    driverLL.setVisibility(View.GONE);
                }
                LinearLayout driverNumCon = view.findViewById(R.id.driver_num_con);
                TextView driverNum = view.findViewById(R.id.driver_num);
                View line = view.findViewById(R.id.line);
                driverNumCon.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
                // The count shown is the size of driverMarkers at the moment the icon is drawn.
                driverNum.setText(String.valueOf(driverMarkers.size()));
                centerMarker = aMap.addMarker(new MarkerOptions()
                        .anchor(0.5f, 1.0f)
                        .zIndex(1001)
                        .icon(BitmapDescriptorFactory.fromView(view)));

                // Before layout the view can report 0, so an unspecified measure gives a fallback.
                // The marker is pinned by pixels, for example at 540,800 on a 1080 by 1600 view,
                // and its bottom-centre anchor sits on that point.
                int width = mapView.getWidth();
                if (width == 0) {
                    mapView.measure(0, 0);
                    width = mapView.getMeasuredWidth();
                }

                int height = mapView.getHeight();
                if (height == 0) {
                    mapView.measure(0, 0);
                    height = mapView.getMeasuredHeight();
                }
                centerMarker.setPositionByPixels(width / 2, height / 2);
            }
        }
    }

    /**
     * The new order replaces any earlier one, and its unpaid prepayment shows the pay bar.
     */
    @Override
    public void createOrderSuc(ZhuancheOrder order) {
        zhuancheOrder = order;
        switchFragment(sendIngFragment);

        if (order.prepayment && !order.paid) {//预付费没有付款
            showPrePay(order);//展示预付费弹框
        }
    }

    //双点自适应缩放
    @Override
    public void addStartAndEndZoomLoc(LatLng start, LatLng end) {
        // Replaces the start and end markers and hides the centre marker. The camera fits start,
        // end and, if known, the last driver position. Left and right padding is 50 dp, top 110
        // and bottom 220, leaving the most room along the bottom where the panel frame sits.
        if (startMarker != null) {
            startMarker.remove();
        }
        if (endMarker != null) {
            endMarker.remove();
        }
        if(centerMarker!=null){
            centerMarker.remove();
        }
        MarkerOptions startOptions = new MarkerOptions();
        startOptions.position(start);
        startOptions.draggable(false);
        startOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_taxi_map_qi)));
        startOptions.setFlat(true);
        startMarker = aMap.addMarker(startOptions);

        MarkerOptions endOptions = new MarkerOptions();
        endOptions.position(end);
        endOptions.draggable(false);
        endOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_taxi_map_zhong)));
        endOptions.setFlat(true);
        endMarker = aMap.addMarker(endOptions);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(start);
        builder.include(end);
        if(lastLatlng!=null){
            builder.include(lastLatlng);
        }
        // The context check skips the camera move when the fragment has no context.
        if (getContext() != null) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(),
                    DensityUtil.dp2px(getContext(), 50), DensityUtil.dp2px(getContext(), 50),
                    DensityUtil.dp2px(getContext(), 110), DensityUtil.dp2px(getContext(), 220)));
        }
    }

    /*取消订单成功*/
    @Override
    public void onCancelOrderSuc() {
        // Destroys the driver car, then uses the cancel_ids preference so each order's cancel
        // notice shows once. For example, with ["7"] stored, order 7 just closes or resets, while
        // order 8 saves ["7","8"] and shows the dialog.
        if (driverMarker != null) {
            driverMarker.destory();
        }

        if(zhuancheOrder!=null){
            String cancelIds = XApp.getMyPreferences().getString("cancel_ids", "");
            List<String> list = new ArrayList<>();
            if (!TextUtils.isEmpty(cancelIds)) {
                list.addAll(new Gson().fromJson(cancelIds, new TypeToken<ArrayList<String>>() {
                }.getType()));
            }

            if(!list.contains(String.valueOf(zhuancheOrder.orderId))){
                list.add(String.valueOf(zhuancheOrder.orderId));
                XApp.getEditor().putString("cancel_ids", new Gson().toJson(list)).apply();
                showCancelDialog();
            }else{
                finishOrRestore();
            }
        }else{
            finishOrRestore();
        }
    }

    /**
     * 显示订单取消的dialog
     */
    public void showCancelDialog() {
        // Built once and reused; it cannot be dismissed by back or an outside tap. Its button
        // clears lastLatlng so later camera fits ignore the old driver, then closes or resets.
        if (dialog == null) {
            dialog = new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setMessage("当前订单已取消")
                    .setPositiveButton("确定", (dialog1, which) -> {
                        lastLatlng = null;
                        dialog1.dismiss();
                        finishOrRestore();
                    }).create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /*订单已经不存在查询了*/
    @Override
    public void orderNotExist() {
        // Handled exactly like a cancelled order.
        onCancelOrderSuc();
    }

    /**
     * Shows the budget fee. Paying opens the sheet with isPre true; closing only hides the bar and
     * resets local state.
     */
    @Override
    public void showPrePay(ZhuancheOrder zhuancheOrder) {
        prePayCon.setVisibility(View.VISIBLE);
        prePayMoney.setText(zhuancheOrder.orderFee.budgetFee + "元");
        prePayConfirm.setOnClickListener(v -> {
            showPayDialog(true, getContext());
        });
        closePrepay.setOnClickListener(v -> {
            prePayCon.setVisibility(View.GONE);
            restoreStatus();
        });
    }

    /**
     * Forwards a status title to the place panel if it exists.
     */
    @Override
    public void showStatus(String title) {
        if (placeFragment != null) {
            placeFragment.setTitleStatus(title);
        }
    }

    /**显示地图路线*/
    @Override
    public void showPath(DriveRouteResult result) {
        // The place panel never shows a route, though an old overlay is still removed. Otherwise
        // the first path is drawn, its step distances (metres) and durations (seconds) are summed,
        // and the totals feed showLeft and, in the car-choosing panel, the price request.
        if (drivingRouteOverlay != null) {
            drivingRouteOverlay.removeFromMap();
        }
        if (currentFragment instanceof PlaceFragment) {

        } else {
            drivingRouteOverlay = new DrivingRouteOverlay(getContext(), aMap, result.getPaths().get(0),
                    result.getStartPos(), result.getTargetPos(), null);
            drivingRouteOverlay.setIsColorfulline(false);//是否用颜色展示交通拥堵情况
            drivingRouteOverlay.setNodeIconVisibility(false);//是否显示路线的小图标
            drivingRouteOverlay.addToMap();

            float sumTime = 0;
            float sumDistance = 0;
            for (DriveStep driveStep : result.getPaths().get(0).getSteps()) {
                sumDistance += driveStep.getDistance();
                sumTime += driveStep.getDuration();
            }
            // Trips under a minute count as 60 seconds. For example, 45 s gives 45/60 = 0.75,
            // truncated to 0, so the request uses 1 minute.
            if ((long) (sumTime / 60) == 0) {
                sumTime = 60;
            }

            // Kilometres are kept to two decimals, for example 12340 m becomes 12.34, with 0.01 as
            // the floor for zero-length routes.
            double distance = Double.parseDouble(new DecimalFormat("0.00").format(sumDistance / 1000));
            if (distance <= 0) {
                distance = 0.01;
            }

            if (currentFragment instanceof CreateFragment) {

                presenter.queryPrice(businessId, companyId, distance, modelId, (long) (sumTime / 60),couponId);

            }
            /*显示起点到目的的距离和时间*/
            showLeft((int) sumDistance, (int) sumTime);
        }
    }

    /**
     * The presenter's fresh copy replaces the local order, then the panel and title are chosen
     * again from it.
     */
    @Override
    public void showOrder(ZhuancheOrder zhuancheOrder) {
        this.zhuancheOrder = zhuancheOrder;
        initFragment();
        initToolbar();
    }


    /**
     * The first call creates the car marker and later calls glide it to the new point over 3000
     * ms. Rotation is 360 minus the bearing plus the camera bearing, so bearing 90 with an
     * unrotated camera gives 270.
     */
    @Override
    public void showDriveMarker(double lat, double lng, float bearing) {
        LatLng latLng = new LatLng(lat, lng);
        if (driverMarker == null) {
            MarkerOptions carMarkerOption = new MarkerOptions();
            carMarkerOption.position(latLng);
            carMarkerOption.draggable(false);
            carMarkerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_zhuanche_car_pos)));
            carMarkerOption.rotateAngle(360 - bearing + aMap.getCameraPosition().bearing);

            driverMarker = new MySmoothMarker(aMap, carMarkerOption);
        } else {
            driverMarker.startMove(latLng, 3000, true);
            Marker marker = driverMarker.getMarker();
            if (marker != null) {
                marker.setRotateAngle(360 - bearing + aMap.getCameraPosition().bearing);
                marker.setDraggable(false);
                marker.setInfoWindowEnable(true);
                marker.setClickable(false);
                marker.setAnchor(0.5f, 0.5f);
            }
        }

        LatLng target;

        // Up to status 20 the route runs from the driver to the pickup, and after that to the
        // destination. The result comes back via showPath and showLeft.
        if (zhuancheOrder.status <= 20) {
            target = new LatLng(zhuancheOrder.getStartLat(), zhuancheOrder.getStartLng());
        } else {
            target = new LatLng(zhuancheOrder.getEndLat(), zhuancheOrder.getEndLng());
        }

        presenter.routePlanByRouteSearch(latLng, target);

        lastLatlng = latLng;
    }

    /**
     * Forwards the business list to the place panel if it exists.
     */
    @Override
    public void showZcBusType(List<ZcBusiness> zcBusinessList) {
        if (placeFragment != null) {
            placeFragment.setZcBusinessList(zcBusinessList);
        }
    }

    /**
     * The coupon chosen by the server result replaces couponId and couponFee, which
     * createOrderAction later sends.
     */
    @Override
    public void showBudgetFee(BudgetBean budgetBean) {
        this.budgetBean = budgetBean;
        couponId = budgetBean.couponId;
        couponFee = budgetBean.couponFee;
        createFragment.setBudgetBean(budgetBean);
    }

    /*展示支付界面*/
    @Override
    public void showPayDialog(boolean isPre, Context context) {
        // If a sheet is already open, only its amount is refreshed. Otherwise a new sheet is built
        // with channels hidden by preference flags, which default to shown. Each channel calls
        // payOrder, whose outcome reaches paySuc or payFail through the presenter or wxPayResult.
        if (payDialog != null && payDialog.isShowing()) {
            if (zhuancheOrder.orderFee != null) {
                payMoneyTv.setText("¥" + (isPre ? zhuancheOrder.orderFee.budgetFee : zhuancheOrder.orderFee.shouldPay));
            }
            return;
        }
        payDialog = new Dialog(getContext(), R.style.PayBottomDialog);
        LinearLayout root = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.pay_bottom_dialog, null);


        View payByWechat = root.findViewById(R.id.wechat_pay_tv);
        View payByAlip = root.findViewById(R.id.alipay_pay_tv);
        View payByMyBase = root.findViewById(R.id.yue_pay_tv);

        boolean isPayWx = XApp.getMyPreferences().getBoolean("SP_PAY_WX", true);
        if (!isPayWx) {
            payByWechat.setVisibility(View.GONE);
        }
        boolean isPayZFB = XApp.getMyPreferences().getBoolean("SP_PAY_ZFB", true);
        if (!isPayZFB) {
            payByAlip.setVisibility(View.GONE);
        }
        boolean isPayBalance = XApp.getMyPreferences().getBoolean("SP_PAY_BALANCE", true);
        if (!isPayBalance) {
            payByMyBase.setVisibility(View.GONE);
        }

        payByWechat.setOnClickListener(v -> {
            presenter.payOrder(zhuancheOrder.orderId, "CHANNEL_APP_WECHAT", isPre);
        });

        payByAlip.setOnClickListener(v -> {
            presenter.payOrder(zhuancheOrder.orderId, "CHANNEL_APP_ALI", isPre);
        });

        payByMyBase.setOnClickListener(v -> {
            presenter.payOrder(zhuancheOrder.orderId, "PAY_PASSENGER_BALANCE", isPre);
        });

        root.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            payDialog.cancel();
        });

        payMoneyTv = root.findViewById(R.id.money);
        if (zhuancheOrder.orderFee != null) {
            payMoneyTv.setText("¥" + (isPre ? zhuancheOrder.orderFee.budgetFee : zhuancheOrder.orderFee.shouldPay));
        }

        payDialog.setContentView(root);

        // Places the sheet at the bottom at full screen width, with its height taken from an
        // unspecified measure of the layout.
        Window window = payDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = getResources().getDisplayMetrics().widthPixels;
        root.measure(0, 0);
        lp.height = root.getMeasuredHeight();
        lp.alpha = 9f;
        window.setAttributes(lp);
        payDialog.setCanceledOnTouchOutside(true);
        payDialog.show();
    }

    /**
     * Amount label of the most recently built sheet, reused when the sheet is refreshed.
     */
    TextView payMoneyTv;

    /**
     * Below status 30 the waiting panel returns. Otherwise the order is requeried, and the reply
     * arrives in showOrder and picks the next panel.
     */
    @Override
    public void paySuc() {
        prePayCon.setVisibility(View.GONE);
        fragmentFrame.setVisibility(View.VISIBLE);
        payDialog.dismiss();
        if (zhuancheOrder.status < 30) {//未到达结束状态
            switchFragment(sendIngFragment);
        } else {
            presenter.queryOrderInTime(zhuancheOrder.orderId);
        }
    }

    /**
     * Only the prepay bar is hidden; the order and the panel stay as they were.
     */
    @Override
    public void payFail() {
        prePayCon.setVisibility(View.GONE);
    }

    /**
     * The size comparison happens before clearing, so the centre marker, which shows the count, is
     * redrawn only when the count changes. For example, 3 to 3 keeps it, while 3 to 0 redraws it.
     */
    @Override
    public void showNearDriver(List<NearDriver> list) {

        boolean isChanged = list.size() != driverMarkers.size();

        for (Marker mark : driverMarkers) {
            mark.remove();
        }
        driverMarkers.clear();
        for (NearDriver nearDriver : list) {
            MarkerOptions carMarkerOption = new MarkerOptions();
            carMarkerOption.position(new LatLng(nearDriver.lat, nearDriver.lng));
            carMarkerOption.draggable(false);
            carMarkerOption.rotateAngle(360 - nearDriver.bearing + aMap.getCameraPosition().bearing);
            carMarkerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_zhuanche_car_pos)));
            carMarkerOption.setFlat(true);
            Marker marker = aMap.addMarker(carMarkerOption);
            driverMarkers.add(marker);
        }

        if(isChanged) {
            addCenterMarker();
        }
    }

    /**
     * Selecting the panel already shown does nothing. Otherwise the target is added once, tagged
     * with its class name, the old panel is hidden and the target shown. The place panel also
     * clears nearby drivers and the route, and the title is updated before commit.
     */
    private void switchFragment(Fragment targetFragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (currentFragment == targetFragment) {
            return;
        }

        if (!targetFragment.isAdded()) {
            transaction.add(R.id.bottom_control_fragment, targetFragment, targetFragment.getClass().getName());
        }

        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }

        transaction.show(targetFragment);

        currentFragment = targetFragment;

        if (currentFragment instanceof PlaceFragment) {
            showNearDriver(new ArrayList<>());

            if (drivingRouteOverlay != null) {//清空地图路线
                drivingRouteOverlay.removeFromMap();
            }
        }

        //根据状态设置title
        initToolbar();
        transaction.commit();
    }

    /**
     * Builds two address entries, with sort 0 and type 1 for the start and sort 1 and type 3 for
     * the end, sent as one JSON list with the passenger id.
     */
    private void createOrderAction(long bookTime, double budgetFee, long businessId, long companyId, long modelId,
                                   String passengerName, String passengerPhone) {
        MapPositionModel mapEntity_start = new MapPositionModel();
        mapEntity_start.setLatitude(startTaxiPlace.lat);
        mapEntity_start.setLongitude(startTaxiPlace.lng);
        mapEntity_start.setAddress(startTaxiPlace.address);
        mapEntity_start.setDetailAddress(startTaxiPlace.detailAddr);
        mapEntity_start.setCity(startTaxiPlace.city);
        mapEntity_start.setSort(0);
        mapEntity_start.setType(1);

        MapPositionModel mapEntity_end = new MapPositionModel();
        mapEntity_end.setLatitude(endTaxiPlace.lat);
        mapEntity_end.setLongitude(endTaxiPlace.lng);
        mapEntity_end.setAddress(endTaxiPlace.address);
        mapEntity_end.setDetailAddress(endTaxiPlace.detailAddr);
        mapEntity_end.setCity(endTaxiPlace.city);
        mapEntity_end.setSort(1);
        mapEntity_end.setType(3);
        List<MapPositionModel> list = new ArrayList<>();
        list.add(mapEntity_start);
        list.add(mapEntity_end);
        String addresses = new Gson().toJson(list);
        long passengerId = EmUtil.getPasId();

        //计算距离
        LatLng pasLatLng = new LatLng(mapEntity_start.getLatitude(), mapEntity_start.getLongitude());
        // The value named driver2pass is the straight line between the start point and the
        // device's last location.
        LatLng driverLatLng = new LatLng(EmUtil.getLastLoc().latitude,EmUtil.getLastLoc().longitude);
        double driver2pass =  MapUtil.getLineDistance(pasLatLng, driverLatLng);//起点到当前定位的距离

        double distance_end =  MapUtil.getLineDistance(new LatLng(mapEntity_start.getLatitude(),mapEntity_start.getLongitude())
                , new LatLng(mapEntity_end.getLatitude(),mapEntity_end.getLongitude() ));//起点到终点的距离

        // Minutes come from the last route duration, and at least 1 is sent. For example,
        // totalTime 600 gives 10, and totalTime -1 gives 0, which becomes 1.
        time=   totalTime/60;

        DecimalFormat df = new DecimalFormat("0.00");

        // The distance sent is the straight line from start to end in kilometres, two decimals,
        // with a floor of 0.01.
        distance = Double.parseDouble(df.format(distance_end/1000));

        if(time ==0){
            time = 1;
        }

        if (distance <= 0) {
             distance = 0.01;
        }
        //起点距当前定位超过200米时先弹框确认


        if(driver2pass > 200 ){
            // Above 200 the order waits for confirmation in a bottom sheet. Rejecting resets the
            // screen, and accepting sends the same request as the direct path.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_distance,fragmentFrame,false);
            new DistanceBottomSheetDialog(getContext(),view){
                @Override
                public void initLayout(View view) {
                    TextView error = view.findViewById(R.id.dialog_distance_error);
                    TextView success = view.findViewById(R.id.dialog_distance_success);

                    error.setOnClickListener(v->{
                        restoreStatus();
                        dismiss();
                    });

                    success.setOnClickListener(v->{
                        presenter.createOrder(bookTime, budgetFee, businessId, companyId, couponId, couponFee, modelId,
                                passengerId, passengerName, addresses, passengerPhone,budgetBean.prepayment,time,distance);
                        dismiss();
                    });
                }
            }.show();
        }else{
            presenter.createOrder(bookTime, budgetFee, businessId, companyId, couponId, couponFee, modelId,
                    passengerId, passengerName, addresses, passengerPhone,budgetBean.prepayment,time,distance);
        }

    }

    /**
     * Resumes the map and requests the business types. It polls the known order, or fetches a
     * running order when logged in, then redraws the centre marker.
     */
    @Override
    public void onVisible() {
        super.onVisible();
        mapView.onResume();
        presenter.queryZcBusiness(EmUtil.getCompanyId());
        if (zhuancheOrder != null) {
            presenter.queryOrderInTime(zhuancheOrder.orderId);
        } else if (EmUtil.getIsLogin()) {
            presenter.getRunningOrder();
        }

        /*刷新地图中心点*/
        addCenterMarker();


        /*登录状态变为已登录时重新获取一下价格*/
        if (!isLogin && EmUtil.getIsLogin() && currentFragment instanceof CreateFragment) {
            // A change to logged in while the car-choosing panel shows triggers a new price
            // request; isLogin is then updated for the next check.
            createFragment.queryPrice();
        }
        isLogin = EmUtil.getIsLogin();
    }

    /**
     * Pauses the map and stops polling while hidden; onVisible starts both again.
     */
    @Override
    public void onInvisible() {
        super.onInvisible();
        Log.e("ZhuancheFragment","onInvisible");
        mapView.onPause();
        presenter.cancelQueryInTime();
    }

    /*支付结果回调*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wxPayResult(WxPayEvent wxPayEvent) {
        // Ignored unless a sheet was opened here and an order exists; the event's success flag
        // picks the handler.
        if (payDialog == null || zhuancheOrder == null) return;//不是本页发起的支付
        if (wxPayEvent.isSuc()) {
            paySuc();
        } else {
            payFail();
        }
    }

    /**
     * Uses the same rule as finishCreateView: a company in the device's own city and district
     * clears companyInfo. Only the place panel recentres at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegionChange(RegionChangeEvent event) {
        EmLoc emLoc = EmUtil.getLastLoc();
        if (TextUtils.equals(emLoc.cityCode, event.companyInfo.cityCode) &&
                TextUtils.equals(emLoc.adCode, event.companyInfo.adCode)) {
            companyInfo = null;
        } else {
            companyInfo = event.companyInfo;
        }
        if(currentFragment instanceof PlaceFragment){
            moveToLocation();
        }
    }

    /**
     * Centres at zoom 16 on the device or the company, and sets mapInCenter to match, so location
     * updates follow only in the device case.
     */
    final void moveToLocation() {
        if(companyInfo==null){
            mapInCenter = true;
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(EmUtil.getLastLoc().latitude,
                    EmUtil.getLastLoc().longitude), 16));
        }else{
            mapInCenter = false;
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(companyInfo.lat, companyInfo.lon), 16));
        }
    }

    /**
     * Only results with RESULT_OK are handled: 0 start, 1 end, 1011 coupon, 1013 contact phone and
     * 1014 cancel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                PoiItem poiItem = data.getParcelableExtra("poiItem");
                startTaxiPlace.lat = poiItem.getLatLonPoint().getLatitude();
                startTaxiPlace.lng = poiItem.getLatLonPoint().getLongitude();
                startTaxiPlace.address = poiItem.getTitle();
                startTaxiPlace.city = poiItem.getCityName();
                startTaxiPlace.detailAddr = poiItem.getSnippet();

                placeFragment.setStartAddress(startTaxiPlace.address);
                // Set before the animation so the resulting camera-finish event is skipped.
                fromSelect = true;
                mapInCenter = false;
                aMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(startTaxiPlace.lat, startTaxiPlace.lng)));

            } else if (requestCode == 1) {
                PoiItem poiItem = data.getParcelableExtra("poiItem");
                endTaxiPlace.lat = poiItem.getLatLonPoint().getLatitude();
                endTaxiPlace.lng = poiItem.getLatLonPoint().getLongitude();
                endTaxiPlace.address = poiItem.getTitle();
                endTaxiPlace.detailAddr = poiItem.getSnippet();
                endTaxiPlace.city = poiItem.getCityName();

                placeFragment.setEndAddress(endTaxiPlace.address);

                // The car-choosing panel opens only when the place panel has a business selected;
                // the start and end markers are drawn either way.
                if (placeFragment.getZcBusiness() != null) {
                    createFragment.setZcBusiness(placeFragment.getZcBusiness());
                    switchFragment(createFragment);//显示选车界面
                }

                if (centerMarker != null) {
                    centerMarker.remove();
                }
                mapInCenter = true;
                addStartAndEndZoomLoc(new LatLng(startTaxiPlace.lat, startTaxiPlace.lng), new LatLng(endTaxiPlace.lat, endTaxiPlace.lng));
            } else if (requestCode == 1011) {
                couponId = data.getLongExtra("couponId", 0);
                createFragment.queryPrice();
            }else if(requestCode == 1013) {
                PhoneUtil.UserPhone userPhone = PhoneUtil.handleResult(getContext(),resultCode,data);
                if(userPhone!=null){
                    createFragment.setUserPhone(userPhone);
                }
            }else if(requestCode == 1014) {
                prePayCon.setVisibility(View.GONE);
                finishOrRestore();
            }
        }

    }

    /**
     * Only the current order is handled, and its status is updated in place. Status 1 is ignored,
     * 2 to 20, 25, 30 and 35 trigger a requery answered in showOrder, 45 runs the cancel handling,
     * and any other value is only stored.
     */
    @Override
    public void onOrderStatusChange(long orderId, int status, String serviceType) {
        if (zhuancheOrder != null && zhuancheOrder.orderId == orderId) {
            zhuancheOrder.status = status;
            if (zhuancheOrder.status == 1) {
                return;
            }
            if (zhuancheOrder.status <= 20 && zhuancheOrder.status > 1) {

                presenter.queryOrderInTime(orderId);
            } else if (zhuancheOrder.status == 45) {//用户取消订单
                onCancelOrderSuc();
            }  else if (zhuancheOrder.status == 30) {
                //行程结束，获取订单详情
                presenter.queryOrderInTime(orderId);
            } else if (zhuancheOrder.status == 35) {
                presenter.queryOrderInTime(orderId);
            } else if (zhuancheOrder.status == 25) {//行程中，获取订单信息
                presenter.queryOrderInTime(orderId);
            }
        }
    }

    /**
     * During status 25 the own-position marker is removed. Otherwise it is created or moved and
     * handed to the sensor helper for rotation. The camera follows only with mapInCenter set and
     * the place panel shown.
     */
    @Override
    public void receiveLoc(EmLoc location) {
        this.location = location;
        //行程中不显示我的位置
        if (zhuancheOrder != null && zhuancheOrder.status == 25) {
            if (posMarker != null) {
                posMarker.remove();
                posMarker = null;
            }
            return;
        }

        if (posMarker == null) {
            MarkerOptions locationMark = new MarkerOptions();
            locationMark.position(new LatLng(location.latitude, location.longitude));
            locationMark.draggable(false);
            locationMark.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_quanora_loc)));
            locationMark.setFlat(true);
            posMarker = aMap.addMarker(locationMark);
        } else {
            posMarker.setPosition(new LatLng(location.latitude, location.longitude));
        }

        posMarker.setAnchor(0.5f, 0.5f);
        /*配置transform*/
        mSensorHelper.setMarker(posMarker);

        if (mapInCenter && currentFragment instanceof PlaceFragment) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.location.latitude, this.location.longitude), 16));
        }
    }

    //显示路线规划信息
    @Override
    public void showLeft(int length, int time) {
        // Length is in metres and time in seconds. For example, 1500 m shows 1.5 km, 800 m shows
        // 800 m, and 3900 s gives 65 minutes, shown as 1 hour 5 minutes. totalTime keeps the raw
        // seconds for createOrderAction.
        totalTime = time;
        if (length / 1000 >= 1) {
            DecimalFormat dFormat = new DecimalFormat("#0.0");
            double d = (double) length / (double) 1000;
            leftDis = "距离<font color='red'><b><tt>" + dFormat.format(d) + "</tt></b></font>千米";

        } else {
            leftDis = "距离<font color='red'><b><tt>" + length + "</tt></b></font>米";
        }

        int min = time / 60;
        int hour = min / 60;
        int normalMin = min % 60;
        if (hour > 0) {
            leftTime = "预计<font color='red'><b><tt>" + hour + "</tt></b></font>时<font color='red'><b><tt>" +
                    normalMin + "</tt></b></font>分到达";
        } else {
            leftTime = "预计<font color='red'><b><tt>" + normalMin + "</tt></b></font>分到达";
        }
        // The text appears only once a driver car exists; otherwise just the strings and totalTime
        // are kept.
        if (driverMarker != null) {
            driverMarker.getMarker().setSnippet(leftDis);
            driverMarker.getMarker().setTitle(leftTime);
            driverMarker.getMarker().showInfoWindow();
        }
    }

    /**
     * Positions for other orders are ignored, and so are those arriving while the order's status
     * is 5.
     */
    @Override
    public void showDriverLoc(long orderId, double driverLat, double driverLng, float bearing, String serviceType) {
        Log.e("taxiActivity", "orderId:" + orderId + "  driverLat:" + driverLat + "  driverLng:" + driverLng +
                "  bearing:" + bearing + "  serviceType:" + serviceType);

        if(zhuancheOrder!=null && zhuancheOrder.orderId == orderId){
            if(zhuancheOrder.status == 5){
                return;
            }
            showDriveMarker(driverLat,driverLng,bearing);
        }
    }

    /**
     * Has no effect; driver positions for the current order are handled in showDriverLoc.
     */
    @Override
    public void onDriverLocChange(long orderId, double driverLat, double driverLng, float bearing, String serviceType) {

    }

    @Override
    public void setLocPos(AMapLocation location) {

    }

    @Override
    public void showCouponSize(int couponSize) {

    }

    @Override
    public void showPath(int[] ints, AMapNaviPath aMapNaviPath) {

    }


}
