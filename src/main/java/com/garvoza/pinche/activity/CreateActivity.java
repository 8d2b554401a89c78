/*
 * Builds the carpool order form from the BanciInfo passed in the intent: it fills the route, time
 * and address fields, keeps a ticket count in currentNo, and shows the fee as count times unit
 * price. The create button is enabled only when both coordinates exist, a phone number is present,
 * the count is above zero and the agreement box is selected; setCreateEnabled rechecks this after
 * each relevant edit. On start it asks the server for the maximum ticket count, which bounds the
 * add button. A create press with an 11-character phone and a nonzero company id posts the order,
 * then opens CreateInfoActivity with the returned id and closes this screen.
 */
package com.garvoza.pinche.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.evterel.component.Config;
import com.evterel.component.activity.WebActivity;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.MySubscriberListener;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.PhoneUtil;
import com.evterel.component.utils.RequestUtil;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CusToolbar;
import com.google.gson.Gson;
import com.garvoza.pinche.PincheService;
import com.garvoza.pinche.R;
import com.garvoza.pinche.entity.BanciInfo;
import com.garvoza.pinche.entity.BudgetBean;
import com.garvoza.pinche.entity.MapPositionModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 拼车下单页面
 */
public class CreateActivity extends RxBaseActivity {

    public static final int SELECT_PLACE = 17;
    public static final int SELECT_COUPON = 18;

    TextView startCity, endCity;
    TextView timeZone;
    TextView startPlace, endPlace;
    TextView inputPhone;
    ImageView sub, add;
    TextView editNumber;
    EditText inputRemark;
    ImageView checkBox;
    TextView agreeText, toAgree, toCancelText, toPasText;
    Button toCreate;


    TextView price;

    /**
     * Read from the "banciInfo" extra at the start of initViews and dereferenced right away, so
     * the intent must carry it; fee, time text, coordinates and both requests all read from it.
     */
    BanciInfo banciInfo;

    /**
     * Built once from the BanciInfo coordinates; setCreateEnabled requires both to be non-null,
     * and the create handler copies their latitude and longitude into the request.
     */
    LatLng startLatlng;
    LatLng endLatlng;
    String startAddr;
    String endAddr;

    /**
     * Only budgetFee is used here; showFee overwrites it on every count change.
     */
    BudgetBean budgetBean;

    /**
     * 1 (the starting count) until the qureyMaxTicket response replaces it. The add button and
     * setSubAddEnable compare currentNo against it.
     */
    private Integer maxTicket = 1;  //最大订单数


    @Override
    public void initToolBar() {
        super.initToolBar();

        CusToolbar toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setLeftBack(view -> finish());

        toolbar.setTitle("订单信息");

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pinche_create;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {

        banciInfo = (BanciInfo) getIntent().getSerializableExtra("banciInfo");

        startCity = findViewById(R.id.start_city);
        endCity = findViewById(R.id.end_city);
        timeZone = findViewById(R.id.time_zone);
        startPlace = findViewById(R.id.start_place);
        endPlace = findViewById(R.id.end_place);
        inputPhone = findViewById(R.id.input_phone);
        sub = findViewById(R.id.sub);
        add = findViewById(R.id.add);
        editNumber = findViewById(R.id.edit_number);
        inputRemark = findViewById(R.id.input_remark);
        checkBox = findViewById(R.id.check_box);
        agreeText = findViewById(R.id.agree_text);
        toAgree = findViewById(R.id.to_agree);
        toCancelText = findViewById(R.id.to_cancel_text);
        toPasText = findViewById(R.id.to_pas_text);
        toCreate = findViewById(R.id.to_create);
        price = findViewById(R.id.price);

        startCity.setText(banciInfo.startStaton);
        endCity.setText(banciInfo.endStaton);

        startLatlng = new LatLng(banciInfo.startLat, banciInfo.startLng);
        endLatlng = new LatLng(banciInfo.endLat, banciInfo.endLng);


        startAddr = banciInfo.startAddress;
        endAddr = banciInfo.endAddress;

        startPlace.setText(startAddr);
        endPlace.setText(endAddr);

        // Must exist before showFee writes into it; with currentNo starting at 1, the first fee
        // shown is one ticket's price.
        budgetBean = new BudgetBean();

        showFee();

        // The start time gets date and clock time while the end time gets only hour and minute,
        // giving text such as "start date, start time - end time".
        String dateStr = TimeUtil.getTime("yyyy-MM-dd HH:mm", banciInfo.startTime)
                + " - " + TimeUtil.getTime("HH:mm", banciInfo.endTime);
        timeZone.setText(dateStr);


        // Flag 0 opens the place screen for the start and flag 1 for the end; both are started
        // without a result, so nothing here reads a choice back.
        startPlace.setOnClickListener(view -> {
            Intent intent = new Intent(CreateActivity.this, WeilanActivity.class);
            intent.putExtra("flag", 0);
            intent.putExtra("data", banciInfo);
            startActivity(intent);
        });

        endPlace.setOnClickListener(view -> {
            Intent intent = new Intent(CreateActivity.this, WeilanActivity.class);
            intent.putExtra("flag", 1);
            intent.putExtra("data", banciInfo);
            startActivity(intent);
        });

        // The count field's listeners are attached before the phone prefill below, so later text
        // changes on either field run through the watchers.
        initNoEdit();

        // The selected state of the image acts as the agreement checkbox, and every toggle re-runs
        // setCreateEnabled.
        agreeText.setOnClickListener(view -> {  //接受协议文字
            checkBox.setSelected(!checkBox.isSelected());
            setCreateEnabled();
        });
        checkBox.setOnClickListener(v -> {    //接受协议场景
            // Tapping the image delegates to the text's handler, so both share one toggle path.
            agreeText.performClick();
        });

        toAgree.setOnClickListener(view -> {   //《用户服务协议》
            Intent intent = new Intent(CreateActivity.this, WebActivity.class);
            intent.putExtra("title", "用户服务协议");
            intent.putExtra("url", Config.H5_HOST + "#/protocol?articleName=passengerCreateCarpoolOrderService" + "&appKey=" + Config.APP_KEY);
            startActivity(intent);
        });

        toCancelText.setOnClickListener(view -> {  //点击退票规则
            Intent intent = new Intent(CreateActivity.this, WebActivity.class);
            intent.putExtra("title", "退票须知");
            intent.putExtra("url", Config.H5_HOST + "#/protocol?articleName=passengerCarpoolRefund" + "&appKey=" + Config.APP_KEY);
            startActivity(intent);
        });

        toPasText.setOnClickListener(view -> {
            Intent intent = new Intent(CreateActivity.this, WebActivity.class);
            intent.putExtra("title", "乘客须知");
            intent.putExtra("url", Config.H5_HOST + "#/protocol?articleName=passengerCreateCarpoolOrderNotes" + "&appKey=" + Config.APP_KEY);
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
                setCreateEnabled();
            }
        });

        // The watcher is attached first, so this prefill from the stored passenger phone already
        // triggers setCreateEnabled.
        inputPhone.setText(XApp.getMyPreferences().getString("passenger_phone", ""));

        // Only attaches the click listener; the request is built on each press from the values
        // current at that moment.
        setCreate();

        add.setOnClickListener(view -> {
            // Example: with maxTicket 3 and currentNo 3 the press shows a toast and leaves the
            // count unchanged.
            if (currentNo >= maxTicket) {
                ToastUtil.showMessage(CreateActivity.this, "已经是最大购买数了");
            } else {
                currentNo++;
                setSubAddEnable();
                // Setting the text fires the count watcher in initNoEdit, which reparses the
                // number, recomputes the fee and re-evaluates the create button.
                editNumber.setText("" + currentNo);
            }
        });

        sub.setOnClickListener(view -> {
            // No lower bound is checked here; the button relies on setSubAddEnable disabling it
            // once the count is 1 or less.
            currentNo--;
            setSubAddEnable();
            editNumber.setText("" + currentNo);
        });

        // The response only replaces maxTicket; the add press compares against whatever value is
        // current at that time.
        qureyMaxTicket();
    }

    /**
     * Wires the ticket count field: the Done action clears focus and hides the keyboard, returning
     * true to consume it, while other actions return false for default handling.
     */
    private void initNoEdit() {
        editNumber.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                editNumber.clearFocus();
                PhoneUtil.hideKeyboard(CreateActivity.this);
                return true;
            }
            return false;
        });

        editNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A blank field sets the count to 0, which keeps create disabled through the
                // currentNo > 0 check; otherwise the text is parsed as an int. Example: typing "2"
                // at a price of 30 gives a fee of ¥60.00.
                String str = editable.toString();
                if (StringUtils.isBlank(str)) {
                    currentNo = 0;
                    showFee();
                } else {
                    currentNo = Integer.parseInt(str);
                    setSubAddEnable();
                }
                showFee();
                setCreateEnabled();
            }
        });
    }

    /**
     * Ticket count starting at 1; changed by add, sub and the count field's watcher, and sent as
     * the ticket number when the order is created.
     */
    private int currentNo = 1;


    /**
     * Sent with createOrder; showFee resets it to null on each fee recalculation, so any count
     * change clears a chosen coupon.
     */
    private Long couponId = null;

    /**
     * Fee is currentNo times the unit price, formatted with two decimals; for example 2 × 25.5
     * shows "¥51.00" and a count of 0 shows "¥0.00".
     */
    private void showFee() {
        budgetBean.budgetFee = currentNo * banciInfo.price;

        price.setText("¥" + new DecimalFormat("0.00").format(budgetBean.budgetFee));
        couponId = null;
    }

    /**
     * Sub is disabled at a count of 1 or less and add at maxTicket or more; with maxTicket 1 and a
     * count of 1 both are disabled.
     */
    private void setSubAddEnable() {
        if (currentNo <= 1) {
            sub.setEnabled(false);
        } else {
            sub.setEnabled(true);
        }

        if (currentNo >= maxTicket) {
            add.setEnabled(false);
        } else {
            add.setEnabled(true);
        }
    }

    public void setCreateEnabled() {
        if (startLatlng != null && endLatlng != null
                && StringUtils.isNotBlank(inputPhone.getText().toString())
                && currentNo > 0
                && checkBox.isSelected()) {
            toCreate.setEnabled(true);
        } else {
            toCreate.setEnabled(false);
        }
    }


    /**
     * 创建订单
     */
    private void setCreate() {
        // Runs on each press, so the request reflects the current count, phone, remark and coupon.
        toCreate.setOnClickListener(view -> {
            List<MapPositionModel> list = new ArrayList<>();
            MapPositionModel startModel = new MapPositionModel();
            startModel.setAddress(startAddr);
            startModel.setLatitude(startLatlng.latitude);
            startModel.setLongitude(startLatlng.longitude);
            startModel.setSort(0);
            // The start point is typed 1 and the end point 3, both with sort 0, and the list is
            // sent as JSON.
            startModel.setType(1);
            list.add(startModel);

            MapPositionModel endModel = new MapPositionModel();
            endModel.setAddress(endAddr);
            endModel.setLatitude(endLatlng.latitude);
            endModel.setLongitude(endLatlng.longitude);
            endModel.setSort(0);
            endModel.setType(3);
            list.add(endModel);

            long companyId = EmUtil.getCompanyId();
            // A company id of 0 means no service area, so the order is not sent.
            if (companyId == 0) {
                ToastUtil.showMessage(CreateActivity.this, "该地暂无服务区域");
                return;
            }

            // Only the length is checked: any 11-character input passes.
            if (inputPhone.getText().length() == 11) {
                // The request runs on the io scheduler and delivers on the main thread; the
                // subscriber receives the new order id as a Long.
                Observable observable = ApiManager.getInstance().createApi(Config.HOST, PincheService.class)
                        .createOrder(
                                banciInfo.timeSlotId, banciInfo.startId, banciInfo.endId,
                                currentNo, inputPhone.getText().toString(), companyId, new Gson().toJson(list),
                                inputRemark.getText().toString(), couponId, "passenger")
                        .map(new HttpResultFunc2<>())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io());

                // On success it refreshes the city count, opens the payment screen with the order
                // id and closes this form.
                mRxManager.add(observable.subscribe(new MySubscriber<Long>(this, true, true, orderId -> {
                    RequestUtil.requestCityCount();
                    Intent intent = new Intent(CreateActivity.this, CreateInfoActivity.class);
                    intent.putExtra("orderId", orderId);
                    startActivity(intent);
                    finish();
                })));
            } else {
                ToastUtil.showMessage(CreateActivity.this, "请输入正确的手机号码");
            }
        });
    }

    /**
     * 查询当前的最大订单票数
     */
    public void qureyMaxTicket() {
        // Keyed by the line id and time slot id of the chosen BanciInfo.
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, PincheService.class)
                .qureyMaxTicket(banciInfo.lineId, banciInfo.timeSlotId)
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());

        mRxManager.add(observable.subscribe(new MySubscriber(this, true, true, new MySubscriberListener<Integer>() {
            @Override
            public void onNext(Integer integer) {
                CreateActivity.this.maxTicket = integer;
            }
        })));
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
