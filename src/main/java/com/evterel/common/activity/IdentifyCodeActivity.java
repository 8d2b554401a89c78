/*
 * Second login step. It shows the phone number passed in the intent, gets a code token from
 * ImageCodeActivity, and logs in with the typed code. A successful ImageCodeActivity result stores
 * randomStr and starts a 60-second CountDownTask that edits count and the get-code button. login
 * first asks the server whether this phone is already logged in, and either logs in directly or
 * asks the user to confirm. The login chain saves the account to preferences and fetches the
 * payment options. subscribeObservable then saves those options and jump opens the main screen.
 */
package com.evterel.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evterel.common.CommonService;
import com.evterel.common.JumpUtil;
import com.evterel.common.R;
import com.evterel.common.entity.PayType;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.Consumer;
import com.evterel.component.entity.RecordResource;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.MacUtils;
import com.evterel.component.utils.MobileInfoUtil;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.MsgDialog;

import java.util.Timer;
import java.util.TimerTask;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class IdentifyCodeActivity extends RxBaseActivity {

    TextView mobile_tv;
    EditText identify_code_et;
    /**
     * Package-private because CountDownTask changes its text and clickability from the timer.
     */
    TextView get_identify_code_tv;
    Button login_btn;

    String phone;
    /**
     * Token returned by ImageCodeActivity. A blank value means no code has been requested, and
     * login rejects it. getLoginObservable sends it in two parameters.
     */
    String randomStr = "";
    private RecordResource recordResource;

    @Override
    public int getLayoutId() {
        return R.layout.activity_common_identify_code;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // FLAG_SECURE keeps this window's content out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        phone = getIntent().getStringExtra("phone");
        mobile_tv = (TextView) findViewById(R.id.mobile_tv);
        identify_code_et = (EditText) findViewById(R.id.identify_code_et);
        get_identify_code_tv = (TextView) findViewById(R.id.get_identify_code_tv);
        login_btn = (Button) findViewById(R.id.login_btn);

        mobile_tv.setText(phone);
        get_identify_code_tv.setOnClickListener(v -> {
            //请求获取短信验证码
            randomStr = "";
            Intent imageCodeIntent = new Intent(IdentifyCodeActivity.this, ImageCodeActivity.class);
            imageCodeIntent.putExtra("phone", phone);
            startActivityForResult(imageCodeIntent, 1011);
        });

        login_btn.setOnClickListener(v -> login());
    }

    /**
     * Kept in a field because the dialog's confirm button may build the login call later. That
     * call reads the code typed at the last login attempt.
     */
    private String inputCode;

    private void login() {
        if (StringUtils.isBlank(randomStr)) {
            ToastUtil.showMessage(this, "请先获取验证码");
            return;
        }
        inputCode = identify_code_et.getText().toString();
        if (StringUtils.isBlank(inputCode)) {
            ToastUtil.showMessage(this, "请输入验证码");
            return;
        }
        // getIsLogin's result is unwrapped by HttpResultFunc2. false leads straight to the login
        // chain. true shows the confirm dialog and ends this chain with an error, so the success
        // callback in subscribeObservable does not run. The confirm button starts a separate login
        // chain.
        subscribeObservable(ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getIsLogin(1, phone)
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Boolean, Observable<PayType>>() {
                    @Override
                    public Observable<PayType> call(Boolean isLogin) {
                        if (!isLogin) {
                            return getLoginObservable();
                        } else {
                            showDialog();
                            return Observable.error(new RuntimeException());
                        }
                    }
                }));
    }

    private void subscribeObservable(Observable<PayType> observable) {
        final IdentifyCodeActivity activity = this;
        // The subscription is handed to mRxManager. Its success callback stores the three payment
        // flags in preferences before jump opens the next screen.
        mRxManager.add(observable.subscribe(new MySubscriber<PayType>(this, true, false, payType -> {
            XApp.getEditor().putBoolean("SP_PAY_ZFB", payType.aliPay)
                    .putBoolean("SP_PAY_WX", payType.weChat)
                    .putBoolean("SP_PAY_BALANCE", payType.balance).apply();
            activity.jump();
        })));
    }

    @NonNull
    public Observable<PayType> getLoginObservable() {
        final IdentifyCodeActivity activity = this;
        // The login call sends the typed code, the token and device data from the last known
        // location. Results stay on the io thread, so the doOnNext preference writes run off the
        // main thread.
        return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .login("channel", //渠道
                        phone,
                        inputCode,
                        randomStr,
                        randomStr,
                        MacUtils.getMobileMAC(this),
                        MobileInfoUtil.getIMEI(this),
                        MobileInfoUtil.getIMSI(this),
                        EmUtil.getLastLoc().longitude,
                        EmUtil.getLastLoc().latitude,
                        Build.MODEL,
                        EmUtil.getLastLoc().city)
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<Consumer>() {
                    @Override
                    public void call(Consumer consumer) {
                        // Stored on the io thread here and read later by jump on the main thread.
                        // It stays null if the response has no record resource.
                        activity.recordResource = consumer.recordResourceVo;
                        XApp.getEditor()
                                .putLong("driverId", consumer.id)
                                .putBoolean("isLogin", true)
                                .putString("sp_token", consumer.token)
                                .putString("passenger_name", consumer.name)
                                .putString("passenger_phone", consumer.phone)
                                .apply();
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(passenger -> ApiManager.getInstance().createApi(Config.HOST, CommonService.class).getPayType())
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private MsgDialog msgDialog;

    private void showDialog() {
        // A new non-cancelable dialog is built on each call, so the user must pick a button.
        // Confirm skips the already-logged-in check and logs in directly.
        msgDialog = new MsgDialog.Builder(this)
                .setTitle("系统提示")
                .setMessage("当前账号已经登录,是否继续登录?")
                .setPositiveButton("确定", new MsgDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        msgDialog.dismiss();
                        subscribeObservable(getLoginObservable());
                    }
                })
                .setNegativeButton("取消", new MsgDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        msgDialog.dismiss();
                    }
                }).create();
        msgDialog.setCancelable(false);
        msgDialog.show();
    }


    private void jump() {
        // CLEAR_TOP with finish() leaves the target screen without this activity behind it.
        Intent goMain = new Intent(this, JumpUtil.getJumpClass());
        if (recordResource != null) {
            goMain.putExtra("recordResource", recordResource);
        }
        goMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goMain);
        finish();
    }


    public static final String LOGIN_SUC = "com.evterel.common.LOGIN_SUC";

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result of request 1011 sets the token and starts the cooldown. data is
        // assumed non-null then.
        if (resultCode == Activity.RESULT_OK && requestCode == 1011) {
            randomStr = data.getStringExtra("randomStr");
            startCountDown();
        }
    }

    private Timer timer;//计时器 用来控制获取短信验证码的 一条短信冷却时间
    private TimerTask timerTask;//计时器任务
    /**
     * Seconds left in the cooldown. startCountDown sets it on the main thread and CountDownTask
     * lowers it on the Timer thread.
     */
    int count;

    private void startCountDown() {
        // Any running timer is stopped first. Otherwise a second result would run two tasks, and
        // count would drop by 2 each second.
        cancelTimer();
        count = 60;
        timer = new Timer();
        timerTask = new CountDownTask(this);
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Fields are nulled, so repeated calls do nothing. CountDownTask also calls this from the
     * Timer thread when count reaches 0, which is why it is package-private.
     */
    final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }
}
