/*
 * Passenger settings screen: it shows the app version and company phone, opens the about-us and
 * service-agreement web pages, dials support, opens real-name verification and confirms logout.
 * Each resume asks the presenter for passenger info, whose callback stores a status string that
 * the verification button later forwards. Logout first calls the server and hands off to
 * EmUtil.employLogout only when a result gets through.
 */
package com.evterel.personal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.Config;
import com.evterel.component.activity.WebActivity;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.result.EmResult;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.PhoneUtil;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.MsgDialog;
import com.evterel.personal.PersenalService;
import com.evterel.personal.R;
import com.evterel.personal.contract.IdentityConfirmYesOrNotContract;
import com.evterel.personal.presenter.IdentityConfirmYesOrNotPresenterImpl;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The route path lets ARouter open this screen by string without a direct class reference.
 */
@Route(path = "/personal/SettingActivity")
public class SettingActivity extends RxBaseActivity implements IdentityConfirmYesOrNotContract.IdentityConfirmView {

    LinearLayout aboutUsLy;
    LinearLayout service_aggrement_ly;
    LinearLayout service_call_ly;
    LinearLayout confirm_ly;
    private TextView version;
    TextView loginOut;

    private IdentityConfirmYesOrNotPresenterImpl presenter;

    /**
     * This is null until the first showPassengerInfo callback, so a tap on the verification row
     * before then sends a null extra.
     */
    private String confirmYorN;

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_setting;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleTv = findViewById(R.id.toolbar_tv);
        titleTv.setText("更多");
        ImageView iconIv = (ImageView) toolbar.findViewById(R.id.icon_iv);

        aboutUsLy = (LinearLayout) findViewById(R.id.about_us_ly);
        service_aggrement_ly = (LinearLayout) findViewById(R.id.service_aggrement_ly);
        service_call_ly = (LinearLayout) findViewById(R.id.service_call_ly);
        confirm_ly = (LinearLayout) findViewById(R.id.confirm_ly);
        version = (TextView) findViewById(R.id.version);
        // For example, a VERSION_NAME of 2.1.0 shows as "当前版本: 2.1.0".
        String temp = "当前版本: " + Config.VERSION_NAME;
        version.setText(temp);

        TextView serviceCallTv = findViewById(R.id.service_call_tv);
        // Both a non-null company info and a non-empty telephone are required; otherwise the
        // layout's own text stays.
        if (EmUtil.getCompanyInfo() != null && !TextUtils.isEmpty(EmUtil.getCompanyInfo().telephone)) {
            serviceCallTv.setText(EmUtil.getCompanyInfo().telephone);
        }
        loginOut = (TextView) findViewById(R.id.login_out);

        // onResume calls this presenter, so it must be assigned here before any refresh.
        this.presenter = new IdentityConfirmYesOrNotPresenterImpl(this, this);

        iconIv.setOnClickListener(v -> finish());

        aboutUsLy.setOnClickListener(v -> {
            Intent intent;//关于我们
            intent = new Intent(SettingActivity.this, WebActivity.class);
            // The two web pages build the same URL and differ only in articleName, which picks the
            // page on the H5 host.
            String url = Config.H5_HOST + "#/protocol?articleName=passengerAboutUs&appKey=" + Config.APP_KEY;
            intent.putExtra("url", url);
            intent.putExtra("title", "关于我们");
            startActivity(intent);
        });

        service_aggrement_ly.setOnClickListener(v -> {
            Intent intent;
            //服务协议
            intent = new Intent(SettingActivity.this, WebActivity.class);
            String url = Config.H5_HOST + "#/protocol?articleName=passengerService&appKey=" + Config.APP_KEY;
            intent.putExtra("url", url);
            intent.putExtra("title", "服务协议");
            startActivity(intent);
        });

        service_call_ly.setOnClickListener(v -> {
            //联系客服
            if (EmUtil.getCompanyInfo() != null && !TextUtils.isEmpty(EmUtil.getCompanyInfo().telephone)) {
                PhoneUtil.call(SettingActivity.this, EmUtil.getCompanyInfo().telephone);
            } else {
                ToastUtil.showMessage(this, "电话号码为空");
            }
        });

        confirm_ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //真实姓名认证
                Intent intent = new Intent(SettingActivity.this, TrueNameConfirmActivity.class);
                intent.putExtra("confirmYorN",confirmYorN);
                startActivity(intent);
            }
        });

        // Only the positive button calls goLogOut, and the negative callback is empty.
        loginOut.setOnClickListener(v -> new MsgDialog.Builder(SettingActivity.this)
                .setMessage("确定注销登录吗？")
                .setPositiveButton("确定", () -> {
                    //注销登录
                    goLogOut();
                })
                .setNegativeButton("取消", () -> {

                })
                .create().show());

    }

    private void goLogOut() {
        // The request runs on the io scheduler, HttpResultFunc filters out results that fail its
        // check, and delivery moves to the main thread before the listener runs.
        ApiManager.getInstance()
                .createApi(Config.HOST, PersenalService.class)
                .goLogOut()
                .filter(new HttpResultFunc())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new MySubscriber<>(SettingActivity.this, true, false, new NoErrSubscriberListener<EmResult>() {
                            @Override
                            public void onNext(EmResult data) {
                                // Local logout runs only when a result passes the filter, so a
                                // call that gets filtered out leaves the user signed in.
                                EmUtil.employLogout(SettingActivity.this);
                            }
                        }));
    }

    @Override
    public boolean isEnableSwipe() {
        // Swipe-to-close is turned off for this screen.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up a status changed in TrueNameConfirmActivity once the
        // user comes back.
        presenter.getPassengerInfo(EmUtil.getPasId());
    }

    @Override
    public void showPassengerInfo(PassengerInfoResult passengerInfoResult) {
        // Only realNameStatus 1 maps to "noConfirm", and any other value, such as 0 or 2, maps to
        // "isConfirm".
        if (passengerInfoResult.realNameStatus == 1 ){
            confirmYorN = "noConfirm";
        }else {
            confirmYorN = "isConfirm";
        }

    }

    @Override
    public RxManager getManager() {
        // The presenter gets the activity's inherited mRxManager through this method.
        return mRxManager;
    }
}
