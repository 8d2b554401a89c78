/*
 * Runs the app's launch gate and hands off to the presenter. When the views are set up, it checks
 * six runtime permissions; if any is missing, it explains them in a dialog and then requests them.
 * Once permissions are in place, an integrity check, an emulator check and a root/Xposed check run
 * in that order, and the presenter's update check comes only after them. Each check that trips
 * shows a non-cancelable dialog that takes over the flow. While the activity is started, it
 * observes the location receiver and passes every fix to the presenter's company lookup.
 */
package com.evterel.common.mvp.splash;

import android.Manifest;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.evterel.common.R;
import com.evterel.component.app.ActManager;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.cat.Cat;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.loc.LocObserver;
import com.evterel.component.loc.LocReceiver;
import com.evterel.component.permission.RxPermissions;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.RootUtil;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.utils.emulator.EmulatorCheckUtil;
import com.evterel.component.widget.MsgDialog;

public class SplashActivity extends RxBaseActivity implements SplashContract.View, LocObserver {

    /**
     * Created in initViews, so every path below assumes initViews has already run.
     */
    SplashContract.Presenter presenter;

    RxPermissions rxPermissions;

    @Override
    public RxManager getRxManager() {
        return mRxManager;
    }

    @Override
    public void actFinish() {
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_common_splash;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        rxPermissions = new RxPermissions(this);
        // The presenter must exist before initData, because with all permissions already granted
        // goNext runs at once and may call presenter.checkUpdate.
        presenter = new SplashPresenter(this, this);
        initData();
    }

    private void initData() {
        // True if any one of the six permissions is denied; only when all six are granted does the
        // flow skip the explanation and go straight to goNext.
        boolean needPermission = !(rxPermissions.isGranted(Manifest.permission.READ_PHONE_STATE)
                && rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                && rxPermissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
                && rxPermissions.isGranted(Manifest.permission.ACCESS_WIFI_STATE)
                && rxPermissions.isGranted(Manifest.permission.CHANGE_WIFI_STATE));

        if (needPermission) {
            MsgDialog msgDialog = new MsgDialog.Builder(this).setTitle("权限说明").setMessage("app将获取以下权限:\n" +
                    "\t1.位置权限用于提供定位服务\n\t2.读取手机状态权限用于获取设备信息\n\t3.外部存储读写权限用于存储一些文件")
                    .setPositiveButton("确定", (dialogInterface, i) -> {
                        checkPermission();
                    }).create();
            // Not cancelable, so the positive button that starts the permission request is the
            // only way forward.
            msgDialog.setCancelable(false);
            msgDialog.show();
        } else {
            goNext();
        }
    }

    /**
     * 判断 手机是否root 是否有Xposed
     */
    private boolean rootTest() {
        boolean root = RootUtil.isXposedExists();
        // Either a root result or an Xposed result is enough to show the warning.
        if (RootUtil.isRoot() || root) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("检测到您的手机已取得root权限或安装了xposed\n可能会存在账户安全问题,是否继续？")
                    .setNegativeButton("退出应用", (dialog, which) -> {
                        // Quitting closes every activity tracked by the manager, not just this
                        // splash screen.
                        ActManager.getInstance().finishAllActivity();
                    })
                    .setPositiveButton("我知道了", (dialog1, which) -> {
                        dialog1.dismiss();
                        presenter.checkUpdate();
                    }).create();
            alertDialog.setCancelable(false);
            alertDialog.show();
            // Returning true stops goNext; the update check then runs only if the user taps the
            // positive button.
            return true;
        }
        return false;
    }

    //模拟器判断
    private boolean EmulatorTest() {
        if (EmulatorCheckUtil.getSingleInstance().isEmulator(SplashActivity.this)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("检测到当前运行环境可能为模拟器\n可能会存在账户安全问题,是否继续？")
                    .setNegativeButton("退出应用", (dialog, which) -> {
                        ActManager.getInstance().finishAllActivity();
                    })
                    .setPositiveButton("我知道了", (dialog1, which) -> {
                        dialog1.dismiss();
                        presenter.checkUpdate();
                    }).create();
            alertDialog.setCancelable(false);
            alertDialog.show();
            return true;
        }
        return false;
    }

    private boolean packTest() {
        Cat cat = new Cat(SplashActivity.this);
        // Unlike the root and emulator dialogs, a failed check offers no way to continue: the
        // button only finishes this activity and never reaches checkUpdate.
        if (!cat.check()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("非法应用")
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        finish();
                    }).create();
            alertDialog.setCancelable(false);
            alertDialog.show();
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so location fixes reach the presenter only between
        // onStart and onStop.
        LocReceiver.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocReceiver.getInstance().deleteObserver(this);
    }

    @Override
    public void checkPermission() {
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE)
                .subscribe(b -> {
                    // On true the same chain as the already-granted path runs; otherwise the user
                    // sees a message and the splash closes.
                    if (b) {
                        goNext();
                    } else {
                        ToastUtil.showMessage(SplashActivity.this, "未能获得必要权限，即将退出");
                        finish();
                    }
                });
    }

    /**
     * Order matters: each test returns true once it has shown its dialog, and the first one to
     * trip owns the rest of the flow through its buttons.
     */
    private void goNext() {
        if (packTest()) return;
        if (EmulatorTest()) return;
        if (rootTest()) return;
        presenter.checkUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void receiveLoc(EmLoc loc) {
        // This can fire many times; the presenter ignores calls while a lookup is in flight.
        presenter.loadCompany(loc.latitude, loc.longitude, loc.adCode, loc.cityCode);
    }
}
