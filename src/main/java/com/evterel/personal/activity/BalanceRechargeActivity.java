/*
 * Recharge screen: it loads the preset amounts and the current balance through RechargePresenter,
 * then lets the user check one of four preset boxes or type an amount. It then posts a recharge
 * request and hands the returned data to the WeChat or Alipay SDK. One listener class keeps the
 * boxes mutually exclusive, and the money field tracks the chosen amount; typed text is parsed
 * only at confirm time, and only when no box is checked. Alipay results return as a Handler
 * message from a worker thread and WeChat results as an EventBus event, and both end in paySuc or
 * payFailed.
 */
package com.evterel.personal.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.WxPayEvent;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.CommonUtil;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.Log;
import com.evterel.component.utils.PhoneUtil;
import com.evterel.component.utils.ToastUtil;
import com.evterel.personal.PersenalService;
import com.evterel.personal.R;
import com.evterel.personal.contract.RechargeContract;
import com.evterel.personal.entity.AliPay;
import com.evterel.personal.entity.MyMoneyBean;
import com.evterel.personal.entity.PayResult;
import com.evterel.personal.entity.RechargeConfig;
import com.evterel.personal.entity.RechargeResult;
import com.evterel.personal.presenter.RechargePresenter;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BalanceRechargeActivity extends RxBaseActivity implements RechargeContract.View {
    private FrameLayout llCus;
    CheckBox pay100;
    CheckBox pay300;
    CheckBox pay500;
    CheckBox pay1000;
    EditText payCus;
    private TextView toolbarTv;
    String name;
    private Button rechargeConfirm;
    /**
     * Amount to recharge. It is seeded from the config, replaced by each checked box, and
     * overwritten by the parsed text at confirm when no box is checked; 0 means no valid amount.
     */
    private double money;
    private RechargePresenter presenter;
    private RechargeConfig reConfig;
    private TextView tvDeposit;
    private TextView tvAccount;
    private TextView rcTvHint;
    private int account_id;
    String accountNum;

    private Dialog payDialog;

    /**
     * Preset amounts as strings from CommonUtil.d2s; each one stays null while the config is not
     * loaded or when its preset is not positive.
     */
    String yuan100;
    String yuan300;
    String yuan500;
    String yuan1000;

    /**
     * Created during construction on the main thread, so the result that the Alipay worker thread
     * posts is handled on the UI thread, where toasts and finish are allowed.
     */
    Handler handler = new Handler(msg -> {
        if (msg.what == 0) {
            PayResult payResult = new PayResult((String) msg.obj);
            /**
             * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
             */
            if (payResult.resultStatus.equals("9000")) {
                paySuc();
            } else {
                payFailed();
            }
        }
        return true;
    });


    @Override
    public int getLayoutId() {
        return R.layout.activity_p_balance_recharge;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in initViews; without it, EventBus would keep a reference to
        // this destroyed activity and keep delivering events to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Registers this screen so that wxPayResult receives WxPayEvent on the main thread for as
        // long as the screen lives.
        EventBus.getDefault().register(this);
        findById();
        account_id = XApp.getMyPreferences().getInt("ACCOUNT_ID", 0);

        presenter = new RechargePresenter(this, this);
        // The config reaches showPaySet. resetOtherCheck reads reConfig, so checking a box relies
        // on this response having arrived.
        presenter.rechargeConfigure();
    }

    private void initEdit() {
        payCus.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String cusStr = payCus.getText().toString();
                if (cusStr != null) {
                    if (cusStr.equals(yuan100)) {
                        pay100.setChecked(true);
                        pay300.setChecked(false);
                        pay500.setChecked(false);
                        pay1000.setChecked(false);
                    } else if (cusStr.equals(yuan300)) {
                        pay100.setChecked(false);
                        pay300.setChecked(true);
                        pay500.setChecked(false);
                        pay1000.setChecked(false);
                    } else if (cusStr.equals(yuan500)) {
                        pay100.setChecked(false);
                        pay300.setChecked(false);
                        pay500.setChecked(true);
                        pay1000.setChecked(false);
                    } else if (cusStr.equals(yuan1000)) {
                        pay100.setChecked(false);
                        pay300.setChecked(false);
                        pay500.setChecked(false);
                        pay1000.setChecked(true);
                    } else {
                        pay100.setChecked(false);
                        pay300.setChecked(false);
                        pay500.setChecked(false);
                        pay1000.setChecked(false);
                    }
                }
            }
        });
    }

    private void findById() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageView icon_iv = (ImageView) toolbar.findViewById(R.id.icon_iv);
        icon_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbarTv = (TextView) toolbar.findViewById(R.id.toolbar_tv);
        toolbarTv.setText(R.string.recharge_balance);

        rechargeConfirm = (Button) findViewById(R.id.recharge_confirm);

        pay100 = (CheckBox) findViewById(R.id.cb_lv1);
        pay300 = (CheckBox) findViewById(R.id.cb_lv2);
        pay500 = (CheckBox) findViewById(R.id.cb_lv3);
        pay1000 = (CheckBox) findViewById(R.id.cb_lv4);
        // The account text comes from the intent's accountNum extra; if the extra is absent the
        // value is null and the text view shows nothing.
        accountNum = getIntent().getStringExtra("accountNum");
        tvAccount = (TextView) findViewById(R.id.tv_account);
        tvAccount.setText(accountNum);
        tvDeposit = (TextView) findViewById(R.id.tv_deposit);

        rcTvHint = (TextView) findViewById(R.id.rc_tv_hint);
        payCus = (EditText) findViewById(R.id.rc_et_money);

        llCus = (FrameLayout) findViewById(R.id.ll_cus);

        // Focusing the custom field unchecks all four boxes, so confirm will parse the typed
        // amount, and hides the hint. Unchecking fires the box listeners with false, which they
        // ignore. Losing focus brings the hint back only when the field is empty.
        payCus.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                rcTvHint.setVisibility(View.GONE);
                pay100.setChecked(false);
                pay300.setChecked(false);
                pay500.setChecked(false);
                pay1000.setChecked(false);

                llCus.setSelected(true);
            } else {
                //失去焦点事件
                if (TextUtils.isEmpty(payCus.getText())) {
                    rcTvHint.setVisibility(View.VISIBLE);

                }
                llCus.setSelected(false);
            }
        });

        // getInputMoney must run first. With no box checked it replaces money with the parsed
        // text, and empty or unparsable text gives 0, which stops here with a toast.
        rechargeConfirm.setOnClickListener(v -> {
            getInputMoney();
            if (money == 0) {
                ToastUtil.showMessage(this, "请输入或选择有效金额");
                return;
            }
            showPayDialog(money);
        });

        // Each box gets its index 0 to 3, which resetOtherCheck maps to the config's one to four
        // amounts.
        pay100.setOnCheckedChangeListener(new MyCheckChangeLis(0));
        pay300.setOnCheckedChangeListener(new MyCheckChangeLis(1));
        pay500.setOnCheckedChangeListener(new MyCheckChangeLis(2));
        pay1000.setOnCheckedChangeListener(new MyCheckChangeLis(3));

    }

    @Override
    public RxManager getRxManager() {
        return mRxManager;
    }

    @Override
    public void showPaySet(RechargeConfig object) {
        this.reConfig = object;
        // A preset of 0 or less hides its box and leaves its yuan string null. The box label uses
        // Java's plain double text, for example 100.0, while the yuan field uses CommonUtil.d2s.
        if (object.object.one > 0) {
            pay100.setText(object.object.one + "");
            this.yuan100 = CommonUtil.d2s(object.object.one);
        } else {
            pay100.setVisibility(View.GONE);
        }

        if (object.object.two > 0) {
            pay300.setText(object.object.two + "");
            this.yuan300 = CommonUtil.d2s(object.object.two);
        } else {
            pay300.setVisibility(View.GONE);
        }

        if (object.object.three > 0) {
            pay500.setText(object.object.three + "");
            this.yuan500 = CommonUtil.d2s(object.object.three);
        } else {
            pay500.setVisibility(View.GONE);
        }

        if (object.object.four > 0) {
            yuan1000 = CommonUtil.d2s(object.object.four);
            pay1000.setText(object.object.four + "");
        } else {
            pay1000.setVisibility(View.GONE);
        }

        // Seeds money with the first preset even though no box is checked. At confirm, this value
        // is kept only if some box is checked; otherwise getInputMoney replaces it.
        money = reConfig.object.one;
    }

    @Override
    public void showPassengerMoney(MyMoneyBean object) {
        tvDeposit.setText(CommonUtil.d2s(object.presentBalance, "0.00") + " 元");
    }


    /**
     * 写checkBox互斥
     *
     * @param position
     */
    private void resetOtherCheck(int position) {
        // Setting the other boxes to false fires their listeners with false, which do nothing, and
        // setting the chosen box to true again fires nothing because it is already checked, so
        // these calls do not recurse. Clearing the text field's focus makes the box amount the one
        // that is used.
        if (position == 0) {
            pay100.setChecked(true);
            pay300.setChecked(false);
            pay500.setChecked(false);
            pay1000.setChecked(false);
            money = reConfig.object.one;
            payCus.clearFocus();
        } else if (position == 1) {
            pay100.setChecked(false);
            pay300.setChecked(true);
            pay500.setChecked(false);
            pay1000.setChecked(false);
            money = reConfig.object.two;
            payCus.clearFocus();
        } else if (position == 2) {
            pay100.setChecked(false);
            pay300.setChecked(false);
            pay500.setChecked(true);
            pay1000.setChecked(false);
            money = reConfig.object.three;
            payCus.clearFocus();
        } else if (position == 3) {
            pay100.setChecked(false);
            pay300.setChecked(false);
            pay500.setChecked(false);
            pay1000.setChecked(true);
            money = reConfig.object.four;
            payCus.clearFocus();
        }
        PhoneUtil.hideKeyboard(this);
    }

    private void getInputMoney() {
        try {
            // The text field is read only when every box is unchecked; otherwise money keeps the
            // value from the last checked box.
            if (!pay100.isChecked() && !pay300.isChecked() && !pay500.isChecked() && !pay1000.isChecked()) { //手动输入金额
                String input = payCus.getText().toString();
                money = Double.parseDouble(input);
            }
        } catch (Exception e) {
            // Parsing "50" gives 50.0, while "" or "abc" throws, and money becomes 0, which the
            // confirm button rejects.
            money = 0;
        }
    }

    /*
    "CHANNEL_APP_WECHAT":  //app微信
    "CHANNEL_APP_ALI",  //app支付宝

    @param channel 支付方式 见上
    @param fee     充值金额
    */
    private void recharge(long passengerId, String channel, Double fee) {
        // The request runs on the io scheduler and results arrive on the main thread. Because
        // HttpResultFunc is used as a filter, a response it rejects never reaches the success
        // lambda.
        Observable<RechargeResult> observable =
                ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                        .recharge(channel, fee, passengerId)
                        .filter(new HttpResultFunc<>())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());

        // The subscription is added to mRxManager, which ties it to this screen's manager. The
        // channel string chosen in the dialog picks which SDK gets the result data, and any other
        // channel value launches nothing.
        mRxManager.add(observable.subscribe(new MySubscriber<>(this, true, true, rechargeResult -> {
            if (channel.equals("CHANNEL_APP_WECHAT")) {   //微信支付
                launchWeixin(rechargeResult.data);
            } else if (channel.equals("CHANNEL_APP_ALI")) {  //支付宝
                launchZfb(rechargeResult.data.ali_app_url);
            }
        })));
    }

    /**
     * 调起微信支付
     */
    private void launchWeixin(AliPay aliPay) {
        // Copies the server's payment fields into the WeChat PayReq unchanged. The method learns
        // nothing of the outcome; the screen hears of it only through a WxPayEvent delivered to
        // wxPayResult.
        PayReq request = new PayReq();
        request.appId = aliPay.wx_app_id;
        request.partnerId = aliPay.wx_mch_id;
        request.prepayId = aliPay.wx_pre_id;
        request.nonceStr = aliPay.wx_app_nonce;
        request.timeStamp = aliPay.wx_app_ts;
        request.packageValue = aliPay.wx_app_pkg;

        request.sign = aliPay.wx_app_sign;
        request.extData = "app data"; // optional

        Log.e("wxPay", "正常调起支付");
        IWXAPI api = WXAPIFactory.createWXAPI(this, request.appId);
        api.sendReq(request);
    }

    /**
     * 调起支付宝支付
     *
     * @param aliPay
     */
    private void launchZfb(String aliPay) {

        // PayTask.pay blocks until the Alipay flow finishes, so it runs on a new thread. Its
        // result string is posted as message 0 to handler, which parses it on the main thread.
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(BalanceRechargeActivity.this);
            String result = alipay.pay(aliPay, true);

            Message msg = new Message();
            msg.what = 0;
            msg.obj = result;
            handler.sendMessage(msg);
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public void showPayDialog(double money) {
        // While a dialog is already showing, repeated confirm taps return here instead of stacking
        // more dialogs.
        if (payDialog != null && payDialog.isShowing()) {
            return;
        }
        payDialog = new Dialog(this, com.evterel.common.R.style.PayBottomDialog);
        LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(com.evterel.common.R.layout.pay_bottom_dialog, null);

        TextView wechat = root.findViewById(com.evterel.common.R.id.wechat_pay_tv);
        TextView zfb = root.findViewById(com.evterel.common.R.id.alipay_pay_tv);
        TextView yue = root.findViewById(com.evterel.common.R.id.yue_pay_tv);
        // Each payment option is shown unless its preference flag is explicitly false; a missing
        // flag counts as enabled.
        if (!XApp.getMyPreferences().getBoolean("SP_PAY_WX", true)) {
            wechat.setVisibility(View.GONE);
        }

        if (!XApp.getMyPreferences().getBoolean("SP_PAY_ZFB", true)) {
            zfb.setVisibility(View.GONE);
        }

        yue.setVisibility(View.GONE);

        // Both buttons capture the money argument, so the amount is fixed when the dialog is
        // built. Nothing here dismisses the dialog after a tap.
        wechat.setOnClickListener(v -> {
            long passengerId = EmUtil.getPasId();
            recharge(passengerId, "CHANNEL_APP_WECHAT", money);
        });
        zfb.setOnClickListener(v -> {
            long passengerId = EmUtil.getPasId();
            recharge(passengerId, "CHANNEL_APP_ALI", money);
        });

        root.findViewById(com.evterel.common.R.id.btn_cancel).setOnClickListener(v -> {
            payDialog.cancel();
        });
        TextView moneyTv = root.findViewById(com.evterel.common.R.id.money);
        // Shows the raw double, so 100 appears as ¥100.0.
        moneyTv.setText("¥" + money);
        payDialog.setContentView(root);

        Window dialogWindow = payDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        // Full screen width, and a height taken from measuring the root with unspecified specs (0,
        // 0), so the bottom sheet wraps its content.
        lp.width = (int) getResources().getDisplayMetrics().widthPixels;
        root.measure(0, 0);
        lp.height = root.getMeasuredHeight();
        lp.alpha = 9f;
        dialogWindow.setAttributes(lp);
        payDialog.setCanceledOnTouchOutside(true);
        payDialog.show();
    }

    @Override
    public boolean isEnableSwipe() {
        return true;
    }

    /**
     * Re-queries the balance each time the screen resumes, such as on return from a payment app;
     * the result reaches showPassengerMoney.
     */
    @Override
    protected void onResume() {
        super.onResume();
        long passengerId = EmUtil.getPasId();
        presenter.getPassengerMoney(passengerId);
    }

    /**
     * tag is the box index 0 to 3 and is passed straight to resetOtherCheck. Events with b false
     * are ignored, so only a newly checked box starts the exclusive reset.
     */
    class MyCheckChangeLis implements CompoundButton.OnCheckedChangeListener {
        private int tag = 0;

        public MyCheckChangeLis(int tag) {
            this.tag = tag;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                if (tag == 0) {
                    resetOtherCheck(0);
                } else if (tag == 1) {
                    resetOtherCheck(1);
                } else if (tag == 2) {
                    resetOtherCheck(2);
                } else if (tag == 3) {
                    resetOtherCheck(3);
                }
            }
        }
    }

    /**
     * EventBus delivers this on the main thread, so the method can toast and finish directly; it
     * ends in the same paySuc and payFailed as the Alipay handler path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wxPayResult(WxPayEvent wxPayEvent) {
        if (wxPayEvent.isSuc()) {
            paySuc();
        } else {
            payFailed();
        }
    }

    /**
     * Success closes the screen, while payFailed only shows a toast and leaves the screen open for
     * another try.
     */
    private void paySuc() {
        ToastUtil.showMessage(this, "支付成功");
        finish();
    }

    private void payFailed() {
        ToastUtil.showMessage(this, "支付失败,请稍候再试");
    }
}
