/*
 * Builds and submits a seat order for one scheduled run passed in as the "banciInfo" extra, then
 * hands the new order id to the inherited payment dialog. initViews fills the route from that run,
 * loads the start and end fence point lists in the background, and wires listeners for seat count,
 * places, coupon and the agreement box. Each change that can affect eligibility calls
 * setCreateEnabled, which gates the create button, and each seat change calls showFee, which
 * recomputes the fare and drops any chosen coupon. Place and coupon picks come back through
 * onActivityResult, and paySuc or payFailed end the flow.
 */
package com.quanora.cityline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.amap.api.maps.model.LatLng;
import com.evterel.common.JumpUtil;
import com.evterel.common.activity.OperationSucActivity;
import com.evterel.common.activity.PayBaseActivity;
import com.evterel.component.Config;
import com.evterel.component.activity.WebActivity;
import com.evterel.component.app.ActManager;
import com.evterel.component.app.XApp;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.RequestUtil;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CusToolbar;
import com.google.gson.Gson;
import com.quanora.cityline.CitylineService;
import com.quanora.cityline.R;
import com.quanora.cityline.entity.BanciInfo;
import com.quanora.cityline.entity.BudgetBean;
import com.quanora.cityline.entity.MapPositionModel;
import com.quanora.cityline.entity.WeilanInfo;
import com.quanora.cityline.entity.WeilanResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateActivity extends PayBaseActivity {

    TextView startCity;
    TextView endCity;
    TextView startPlace;
    TextView endPlace;
    TextView inputPhone;
    ImageView sub;
    ImageView add;
    TextView editNumber;
    TextView coupon;
    EditText inputRemark;
    ImageView checkBox;
    TextView agreeText;
    TextView toAgree;
    TextView toCancelText;
    TextView toPasText;
    Button toCreate;
    TextView price;

    /**
     * Seat count for the order, kept between 1 and the run's seats because setSubAddEnable
     * disables the buttons at the bounds; showFee multiplies it by the ticket price.
     */
    private int currentNo = 1;
    /**
     * Request code for WeilanActivity; onActivityResult uses the returned "flag" extra, not this
     * code, to tell the start side from the end side.
     */
    public static final int SELECT_PLACE = 0x11;
    /**
     * Coordinates sent as the order's positions; seeded from the run and replaced when a place is
     * picked.
     */
    LatLng startLatlng;
    LatLng endLatlng;

    String startAddr;
    String endAddr;
    BanciInfo banciInfo;

    /**
     * Fare that is shown and passed to payment; showFee and a coupon pick both overwrite it, so it
     * holds whichever ran last.
     */
    BudgetBean budgetBean;//预算

    /**
     * Fence points for the two stations, filled by getWeilanInfo; until that reply arrives both
     * are null and the place pickers refuse to open.
     */
    private List<WeilanInfo> startWeilanInfos;
    private List<WeilanInfo> endWeilanInfos;

    //选择优惠券
    public static final int SELECT_COUPON = 0x12;
    /**
     * Coupon id sent with the order; null means none, and showFee resets it because the discount
     * was computed on the old fare.
     */
    private Long couponId = null;

    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setLeftBack(v -> {
            CreateActivity.this.finish();
        });
        toolbar.setTitle("订单信息");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_cityline_create;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // The run extra is required: every step below reads its fields directly.
        banciInfo = (BanciInfo) getIntent().getSerializableExtra("banciInfo");
        startCity = findViewById(R.id.start_city);
        endCity = findViewById(R.id.end_city);
        startPlace = findViewById(R.id.start_place);
        endPlace = findViewById(R.id.end_place);
        inputPhone = findViewById(R.id.input_phone);
        sub = findViewById(R.id.sub);
        add = findViewById(R.id.add);
        editNumber = findViewById(R.id.text_number);
        coupon = findViewById(R.id.coupon);
        inputRemark = findViewById(R.id.input_remark);
        checkBox = findViewById(R.id.check_box);
        agreeText = findViewById(R.id.agree_text);
        toAgree = findViewById(R.id.to_agree);
        toCancelText = findViewById(R.id.to_cancel_text);
        toPasText = findViewById(R.id.to_pas_text);
        toCreate = findViewById(R.id.to_create);
        price = findViewById(R.id.price);

        // Runs before any click so the minus button starts disabled at one seat, and plus is
        // disabled at once if the run has one seat or fewer.
        setSubAddEnable();

        startCity.setText(banciInfo.startStation);
        endCity.setText(banciInfo.endStation);
        startLatlng = new LatLng(banciInfo.startLat, banciInfo.startLng);
        endLatlng = new LatLng(banciInfo.endLat, banciInfo.endLng);
        startAddr = banciInfo.startAddress;
        startPlace.setText(startAddr);
        endAddr = banciInfo.endAddress;
        endPlace.setText(endAddr);

        // Must exist before showFee writes the fare into it.
        budgetBean = new BudgetBean();
        showFee();
        // Requested here so the place listeners can check the lists; a tap before the reply sees
        // null and gets the toast.
        getWeilanInfo();
        startPlace.setOnClickListener(v -> {
            // Fewer than three fence points, or no reply yet, keeps the run's default address and
            // only shows a toast.
            if (startWeilanInfos == null || startWeilanInfos.size() < 3) {
                ToastUtil.showMessage(CreateActivity.this, "该站点暂不提供选择地址的功能");
                return;
            }
            Intent intent = new Intent(CreateActivity.this, WeilanActivity.class);
            // Flag 0 marks the start side; onActivityResult reads the flag handed back to decide
            // which address to replace.
            intent.putExtra("flag", 0);
            intent.putExtra("startId", banciInfo.startId);
            intent.putExtra("endId", banciInfo.endId);
            intent.putExtra("banciId", banciInfo.id);
            startActivityForResult(intent, SELECT_PLACE);
        });

        endPlace.setOnClickListener(v -> {
            if (endWeilanInfos == null || endWeilanInfos.size() < 3) {
                ToastUtil.showMessage(CreateActivity.this, "该站点暂不提供选择地址的功能");
                return;
            }

            Intent intent = new Intent(CreateActivity.this, WeilanActivity.class);
            intent.putExtra("flag", 1);
            intent.putExtra("startId", banciInfo.startId);
            intent.putExtra("endId", banciInfo.endId);
            intent.putExtra("banciId", banciInfo.id);
            startActivityForResult(intent, SELECT_PLACE);
        });

        // The coupon list is queried for this service type and the current fare; the pick returns
        // under SELECT_COUPON.
        coupon.setOnClickListener(v -> {
            if (budgetBean != null) {
                ARouter.getInstance()
                        .build("/personal/SelectCouponActivity")
                        .withString("serviceType", "cityline")
                        .withDouble("money", budgetBean.budgetFee)
                        .navigation(CreateActivity.this, SELECT_COUPON);
            }
        });

        agreeText.setOnClickListener(v -> {
            checkBox.setSelected(!checkBox.isSelected());
            setCreateEnabled();
        });

        checkBox.setOnClickListener(v -> {
            // Tapping the box forwards to the label, so toggling and the enable check happen in
            // one place.
            agreeText.performClick();
        });

        toAgree.setOnClickListener(v -> {
            Intent intent = new Intent(CreateActivity.this, WebActivity.class);
            intent.putExtra("title", "用户服务协议");
            intent.putExtra("url", Config.H5_HOST + "#/protocol?articleName=passengerCreateSpecialOrderService&appKey=" + Config.APP_KEY);
            startActivity(intent);
        });

        toCancelText.setOnClickListener(v -> {
            Intent intent = new Intent(CreateActivity.this, WebActivity.class);
            intent.putExtra("title", "退票须知");
            intent.putExtra("url", Config.H5_HOST + "#/protocol?articleName=passengerRefund&appKey=" + Config.APP_KEY);
            startActivity(intent);
        });

        toPasText.setOnClickListener(v -> {
            Intent intent = new Intent(CreateActivity.this, WebActivity.class);
            intent.putExtra("title", "乘客须知");
            intent.putExtra("url", Config.H5_HOST + "#/protocol?articleName=passengerCreateSpecialOrderNotes&appKey=" + Config.APP_KEY);
            startActivity(intent);
        });

        inputPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the phone number re-evaluates the create button.
                setCreateEnabled();
            }
        });

        // Set after the watcher is attached, so prefilling the saved phone also runs
        // setCreateEnabled.
        inputPhone.setText(XApp.getMyPreferences().getString("passenger_phone", ""));

        setCreate();

        add.setOnClickListener(v -> {
            // Bounds are updated before the label and fare, and showFee also clears any coupon.
            currentNo++;
            setSubAddEnable();
            editNumber.setText(currentNo + "");
            showFee();
        });
        sub.setOnClickListener(v -> {
            currentNo--;
            setSubAddEnable();
            editNumber.setText(currentNo + "");
            showFee();
        });
    }

    /**
     * Fare is ticket price times seats, for example a ticket of 30 and 3 seats gives 90.0, shown
     * as "¥90.0"; clearing the coupon id and label forces a new pick for the new fare.
     */
    private void showFee() {
        budgetBean.budgetFee = banciInfo.ticket * currentNo;
        price.setText("¥" + budgetBean.budgetFee);
        couponId = null;
        coupon.setText("");
    }

    /**
     * With 4 seats on the run, minus is disabled at 1 and plus at 4; with 1 seat both are
     * disabled.
     */
    private void setSubAddEnable() {
        if (currentNo <= 1) {
            sub.setEnabled(false);
        } else {
            sub.setEnabled(true);
        }

        if (currentNo >= banciInfo.seats) {
            add.setEnabled(false);
        } else {
            add.setEnabled(true);
        }
    }

    /**
     * All five conditions must hold; the seat count test passes whenever the counter stays in its
     * bounds.
     */
    public void setCreateEnabled() {
        if (startLatlng != null
                && endLatlng != null
                && StringUtils.isNotBlank(inputPhone.getText().toString())
                && currentNo > 0
                && checkBox.isSelected()) {
            toCreate.setEnabled(true);
        } else {
            toCreate.setEnabled(false);
        }
    }

    private void setCreate() {
        toCreate.setOnClickListener(v -> {
            // Two positions are sent: the start with type 1 and the end with type 3, both with
            // sort 0, serialized by Gson into one string argument.
            List<MapPositionModel> list = new ArrayList<>();
            MapPositionModel model1 = new MapPositionModel();
            model1.setAddress(startAddr);
            model1.setLatitude(startLatlng.latitude);
            model1.setLongitude(startLatlng.longitude);
            model1.setSort(0);
            model1.setType(1);
            list.add(model1);
            MapPositionModel model2 = new MapPositionModel();
            model2.setAddress(endAddr);
            model2.setLatitude(endLatlng.latitude);
            model2.setLongitude(endLatlng.longitude);
            model2.setSort(0);
            model2.setType(3);
            list.add(model2);

            String passengerName = XApp.getMyPreferences().getString("passenger_name", "");

            // A company id of 0 is treated as no service area and stops before any request is
            // made.
            long cityId = EmUtil.getCompanyId();

            if (cityId == 0) {
                ToastUtil.showMessage(CreateActivity.this, "该地暂无服务区域");
                return;
            }

            // Arguments are positional and must follow the parameter order of
            // CitylineService.createOrder.
            Observable observable = ApiManager.getInstance().createApi(Config.HOST, CitylineService.class)
                    .createOrder(
                            banciInfo.time,
                            "passenger",
                            cityId,
                            EmUtil.getCompanyInfo().companyName,
                            couponId,
                            banciInfo.endId,
                            new Gson().toJson(list),
                            inputRemark.getText().toString(),
                            EmUtil.getPasId(),
                            passengerName,
                            inputPhone.getText().toString(),
                            banciInfo.id,
                            banciInfo.startId,
                            currentNo
                    )
                    .map(new HttpResultFunc2<>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io());

            mRxManager.add(observable.subscribe(new MySubscriber(CreateActivity.this, true, true, new NoErrSubscriberListener<Long>() {
                @Override
                public void onNext(Long orderId) {
                    RequestUtil.requestCityCount();
                    // The returned order id and the current fare, coupon-reduced if one was
                    // picked, open the payment dialog provided by PayBaseActivity.
                    showPayDialog(orderId, budgetBean.budgetFee);
                }
            })));
        });
    }

    @Override
    protected void paySuc(long orderId) {
        // Posted through a view so the screen changes run on the main thread after the current
        // callback returns: activities above the jump target are closed, the success screen opens
        // with the order id, and this screen finishes.
        toAgree.post(new Runnable() {
            @Override
            public void run() {
                ActManager.getInstance().finishTopFromTargetActivity(CreateActivity.this, JumpUtil.getJumpClass());
                Intent intent = new Intent(CreateActivity.this, OperationSucActivity.class);
                intent.putExtra("orderId", orderId);
                intent.putExtra("type", 1);
                intent.putExtra("orderType", "cityline");
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void payFailed(long orderId) {
        // Same stack cleanup as success, but no success screen is opened.
        ActManager.getInstance().finishTopFromTargetActivity(this, JumpUtil.getJumpClass());
        finish();
    }

    private void queryOrderInfo(long orderId) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled picker leaves the current place or coupon in
        // place.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PLACE) {
                // A missing flag reads as 0 and updates the start side.
                int flag = data.getIntExtra("flag", 0);
                if (flag == 0) {
                    startLatlng = data.getParcelableExtra("latLng");
                    startAddr = data.getStringExtra("address");
                    startPlace.setText(startAddr);
                } else {
                    endLatlng = data.getParcelableExtra("latLng");
                    endAddr = data.getStringExtra("address");
                    endPlace.setText(endAddr);
                }
            } else if (requestCode == SELECT_COUPON) {
                // A missing coupon id reads as -1.
                couponId = data.getLongExtra("coupon_id", -1);
                String couponText = data.getStringExtra("coupon_text");
                String couponDetail = data.getStringExtra("coupon_detail");

                double cZheRate = 0;//折
                double cMoney = 0;//满减

                // A detail with 折 is a rate that multiplies the fare, any other is an amount in 元
                // that is subtracted; for a 90.0 fare, "0.8折" parses to 0.8 and gives 72.0, while
                // "10元" gives 80.0.
                if (couponDetail.contains("折")) {
                    cZheRate = Double.parseDouble(couponDetail.replace("折", ""));
                } else {
                    cMoney = Double.parseDouble(couponDetail.replace("元", ""));
                }
                coupon.setText(couponText);
                // "#.0" always shows one decimal, and unlike showFee the yuan sign is not
                // prefixed. A new coupon replaces the last one, so it applies to the base fare.
                DecimalFormat decimalFormat = new DecimalFormat("#.0");
                budgetBean.budgetFee = banciInfo.ticket * currentNo;
                if (cZheRate != 0) {
                    budgetBean.budgetFee = budgetBean.budgetFee * cZheRate;
                    price.setText(decimalFormat.format(budgetBean.budgetFee));
                } else {
                    budgetBean.budgetFee -= cMoney;
                    // A flat discount larger than the fare, such as 50 off 30, clamps the fare to
                    // 0.
                    if (budgetBean.budgetFee < 0) {
                        budgetBean.budgetFee = 0;
                    }
                    price.setText(decimalFormat.format(budgetBean.budgetFee));
                }
            }
            // Re-checks the button after either result, since a new start or end position feeds
            // the check.
            setCreateEnabled();
        }
    }

    /**
     * Fetches fence points for this run's start and end stations; one reply sets both lists
     * together.
     */
    private void getWeilanInfo() {
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, CitylineService.class)
                .getWeilaninfo(banciInfo.id, banciInfo.startId, banciInfo.endId)
                .map(new HttpResultFunc2<WeilanResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        mRxManager.add(observable.subscribe(new MySubscriber<WeilanResult>(this, false, false, new NoErrSubscriberListener<WeilanResult>() {
            @Override
            public void onNext(WeilanResult weilanResult) {
                startWeilanInfos = weilanResult.startStationVo.coordinate;
                endWeilanInfos = weilanResult.endStationVo.coordinate;
            }
        })));
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
