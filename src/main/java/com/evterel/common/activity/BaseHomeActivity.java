/*
 * Base for the home screen: it wires a side drawer of account links, a toolbar and a HomePresenter
 * that loads data and reports back through the HomeView methods. initViews registers with EventBus
 * and builds the presenter before setting up the drawer. onDestroy undoes that registration,
 * removes the drawer listener and releases MQTT. Each onResume asks the presenter to reload home
 * and advert data and, for a logged-in user, coupons, token, MQTT settings, user info, message
 * count and feedback count. A Timer started by lunBo ticks every three seconds on the UI thread to
 * call the subclass hook and advance the presenter's dialog pager. Dialog dismissals are passed to
 * the subclass with the number of dialogs left.
 */
package com.evterel.common.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.common.CommonService;
import com.evterel.common.JumpUtil;
import com.evterel.common.R;
import com.evterel.common.adapter.AdvPagerAdapter;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.common.mvp.home.HomePresenter;
import com.evterel.common.mvp.home.HomeView;
import com.evterel.common.widget.InviteDialog;
import com.evterel.common.widget.RewardDialog;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.MqttReconnectEvent;
import com.evterel.component.entity.RecordResource;
import com.evterel.component.loc.LocObserver;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.permission.RxPermissions;
import com.evterel.component.push.MqttManager;
import com.evterel.component.push.OrderChangeObserver;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.GlideRoundTransform;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CommonDialog;
import com.evterel.component.widget.CusToolbar;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public abstract class BaseHomeActivity extends RxBaseActivity implements HomeView, DialogInterface.OnDismissListener, OrderChangeObserver, LocObserver, View.OnClickListener {

    /**
     * Holds the last state the presenter reported through setState, for subclasses to read.
     */
    protected int currentState;

    protected CusToolbar cusToolbar;
    protected TextView drawerTvName, drawerTvPhone, drawerTvOrderList, drawerTvWallet, drawerTvInformation, drawerTvInformationCount, drawerTvInvite, drawerTvMore, drawerTvCoupon;
    protected LinearLayout drawerLlFeedBack;
    protected ImageView drawerIv, drawerIvFeedBack;
    protected DrawerLayout homeDrawer;
    /**
     * Holds the time of the back press that last showed the exit toast, used by finishActivity.
     */
    private long currentMills;
    protected Timer timer;
    protected TimerTask timerTask;
    protected HomePresenter presenter;
    /**
     * Holds the full avatar URL last handed to Glide, so setInfo reloads the image only when the
     * URL changes.
     */
    protected String cache;

    @Override
    public void initViews(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        // The presenter must exist before setDrawer and the login branch, because onResume and
        // onNewIntent both call into it.
        presenter = new HomePresenter(this, this, this);
        setDrawer();
        // Pay types and the dialogs queued from the launching intent are only fetched for a
        // logged-in user.
        if (EmUtil.getIsLogin()) {
            presenter.getPayType();
            presenter.showDialog((RecordResource) getIntent().getSerializableExtra("recordResource"));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.drawerIv) {
            ARouter.getInstance().build("/personal/ThePersonalDataActivity").navigation();
        } else if (view.getId() == R.id.drawerTvOrderList) {
            ARouter.getInstance().build("/personal/MyOrderListActivity").navigation();
        } else if (view.getId() == R.id.drawerTvWallet) {
            ARouter.getInstance().build("/personal/MyWalletActivity").navigation();
        } else if (view.getId() == R.id.drawerLlFeedBack) {
            ARouter.getInstance().build("/personal/FeedBackListActivity").navigation();
        } else if (view.getId() == R.id.drawerTvInformation) {
            ARouter.getInstance().build("/personal/MyNoticeMessageActivity").navigation();
        } else if (view.getId() == R.id.drawerTvInvite) {
            // Invite sharing needs storage access, so the dialog is created only after both
            // permissions are granted. It is kept in inviteDialog so that onResume can check
            // whether a share finished.
            new RxPermissions(this)
                    .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean granted) {
                    if (granted) {
                        inviteDialog = new InviteDialog(BaseHomeActivity.this);
                        inviteDialog.show();
                    } else {
                        ToastUtil.showMessage(BaseHomeActivity.this, "未能获得必要权限，分享失败");
                    }
                }
            });
        } else if (view.getId() == R.id.drawerTvMore) {
            ARouter.getInstance().build("/personal/SettingActivity").navigation();
        }
    }

    public void setDrawer() {
        homeDrawer = (DrawerLayout) findViewById(R.id.home_drawer);
        homeDrawer.addDrawerListener(listener);
        // The drawer starts locked closed so it cannot be swiped open; it opens only from the
        // toolbar's left icon.
        homeDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        drawerIv = (ImageView) findViewById(R.id.drawerIv);
        drawerIv.setOnClickListener(this);

        drawerTvName = (TextView) findViewById(R.id.drawerTvName);
        drawerTvPhone = (TextView) findViewById(R.id.drawerTvPhone);

        drawerTvOrderList = (TextView) findViewById(R.id.drawerTvOrderList);
        drawerTvOrderList.setOnClickListener(this);

        drawerTvWallet = (TextView) findViewById(R.id.drawerTvWallet);
        drawerTvWallet.setOnClickListener(this);

        drawerLlFeedBack = (LinearLayout) findViewById(R.id.drawerLlFeedBack);
        drawerLlFeedBack.setOnClickListener(this);

        drawerIvFeedBack = (ImageView) findViewById(R.id.drawerIvFeedBack);

        drawerTvInformation = (TextView) findViewById(R.id.drawerTvInformation);
        drawerTvInformation.setOnClickListener(this);

        drawerTvInvite = (TextView) findViewById(R.id.drawerTvInvite);
        drawerTvInvite.setOnClickListener(this);

        drawerTvMore = (TextView) findViewById(R.id.drawerTvMore);
        drawerTvMore.setOnClickListener(this);

        drawerTvCoupon = (TextView) findViewById(R.id.drawerTvCoupon);
        drawerTvInformationCount = (TextView) findViewById(R.id.drawerTvInformationCount);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the new one, so the record resource
        // shown next comes from the latest launch rather than the first.
        setIntent(intent);
        presenter.showDialog((RecordResource) getIntent().getSerializableExtra("recordResource"));
    }

    DrawerLayout.SimpleDrawerListener listener = new DrawerLayout.SimpleDrawerListener() {

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Making the open drawer clickable stops taps on it from falling through to the views
            // beneath.
            drawerView.setClickable(true);

            // Unlocking while the drawer is open lets the user swipe it shut, and onDrawerClosed
            // locks it again.
            homeDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);

            homeDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The MQTT connection ends with the home screen. Unregistering here pairs with the
        // registration in initViews, so the destroyed activity receives no more events.
        MqttManager.release();
        EventBus.getDefault().unregister(this);
        homeDrawer.removeDrawerListener(listener);
    }

    public int getDialogListSize() {
        return presenter.getDialogListSize();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only a CommonDialog dismissal removes the current entry from the presenter's dialog
        // list. Other dialogs just report the unchanged count to the subclass.
        if (dialog instanceof CommonDialog) {
            presenter.removeCurrentDialog();
        }
        onDialogDismiss(getDialogListSize());
    }

    @Override
    public RxManager getRxManager() {
        return mRxManager;
    }

    @Override
    public void setInfo(PassengerInfoResult info) {
        if (info.name != null) {
            drawerTvName.setText(info.name);
        } else {
            drawerTvName.setText("快去设置昵称吧!");
        }
        // Comparing the full URL means an unchanged avatar is not reloaded on every resume.
        if (!TextUtils.equals(cache, Config.IMG_SERVER + info.avatar)) {
            cache = Config.IMG_SERVER + info.avatar;
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .transform(new GlideRoundTransform())
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(this)
                    .load(cache)
                    .apply(options)
                    .into(drawerIv);
        }

        // mask the middle four digits of the phone number
        drawerTvPhone.setText(info.phone.substring(0, 3) + "****" + info.phone.substring(7));

        // The coupon entry is shown only when isInvitation is exactly 1.
        drawerTvCoupon.setVisibility(info.isInvitation == 1 ? View.VISIBLE : View.GONE);
    }

    public void finishActivity() {
        // Two back presses within 2000 ms exit. A first press at time t shows the toast and stores
        // t. A second press at t+1500 runs the default back handling, while one at t+2500 only
        // restarts the window.
        if (System.currentTimeMillis() - currentMills < 2000) {
            //再次点击立即关闭app
            super.onBackPressed();
        } else {
            ToastUtil.showMessage(this, "再次点击退出APP");
            currentMills = System.currentTimeMillis();
        }
    }

    /**
     * The existing timer is cancelled first, so repeated calls never leave two timers ticking.
     */
    public void lunBo() {
        //先清除Timer
        cancelTimer();

        //开启轮寻定时器
        timer = new Timer();
        // Timer runs the task on its own background thread, so all view work is posted to the UI
        // thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    onTimerChange();
                    if (presenter.getHomeDialog() != null && presenter.getHomeDialog() != null) {
                        changeViewPager(presenter.getHomeDialog().getActivityHomeDialogVp(),
                                presenter.getHomeDialog().getDialogPagerAdapter());
                    }
                });
            }
        };
        // The first tick comes after 3000 ms, then one every 3000 ms until cancelTimer.
        timer.schedule(timerTask, 3000, 3000);
    }

    protected abstract void onTimerChange();
    public abstract void onDialogDismiss(int size);

    /**
     * Advances one page and wraps around. With three pages, page 0 goes to 1 and page 1 goes to 2
     * with animation, while page 2 jumps back to 0 without animation so it does not scroll back
     * across every page. With fewer than two pages, the pager is left alone.
     */
    protected void changeViewPager(ViewPager viewPager, AdvPagerAdapter adapter) {
        int currentPage = viewPager.getCurrentItem();
        if (adapter.getCount() > 1) {
            int nextPage = 0;
            if (currentPage < adapter.getCount() - 1) {
                nextPage = currentPage + 1;
            } else {
                nextPage = 0;
            }
            if (nextPage != 0) {
                viewPager.setCurrentItem(nextPage, true);
            } else {
                viewPager.setCurrentItem(nextPage, false);
            }
        }
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void setState(int state) {
        currentState = state;
        Log.e("HomePresenter", "setState " + currentState);
    }

    /**
     * Cancels both the timer and its task and clears the fields, so calling this twice, or before
     * lunBo, does nothing.
     */
    public void cancelTimer() {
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
    public void showMsgNum(int num) {
        // A count of zero hides the badge; any other number is shown as text.
        if (num == 0) {
            drawerTvInformationCount.setVisibility(View.GONE);
        } else {
            drawerTvInformationCount.setVisibility(View.VISIBLE);
            drawerTvInformationCount.setText(num + "");
        }
    }

    @Override
    public void showFeedBack(int feedCount) {
        drawerIvFeedBack.setVisibility(feedCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * MAIN mode delivers the event on the UI thread, where the presenter rebuilds the MQTT
     * connection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReconnectEvent(MqttReconnectEvent reconnectEvent) {
        presenter.resetMqtt();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These three loads run whether or not the user is logged in.
        presenter.loadHomeInfo();
        presenter.loadAdvInfo();
        presenter.getSexConfig();

        if (EmUtil.getIsLogin()) {
            presenter.loadCouponList();
            presenter.getMqttConfig();
            presenter.refreshToken();
            presenter.getUserInfo();
            presenter.unreadMsgNum();
            presenter.getFeedbackCount();
        }

        // The share flag is cleared before onShareSuccess, so returning to the screen later does
        // not report the same share twice.
        if (inviteDialog != null) {
            if (inviteDialog.isShare()) {
                inviteDialog.setShare(false);
                //分享成功之后
                onShareSuccess();
            }
        }
    }

    @Override
    public void initToolBar() {
        cusToolbar = (CusToolbar) findViewById(R.id.cus_toolbar);
        cusToolbar.setTitle("");

        ((TextView) cusToolbar.findViewById(R.id.title)).setTextSize(14);
        ((TextView) cusToolbar.findViewById(R.id.title))
                .setTextColor(ContextCompat.getColor(this, R.color.colorBlackLight));
        cusToolbar.setDrawable();

        // The left and right icons send a logged-out user to login instead of opening the drawer
        // or the scanner.
        cusToolbar.setLeftIcon(R.mipmap.ic_user_center, v -> {
            if (!EmUtil.getIsLogin()) {
                JumpUtil.jumpToLogin(BaseHomeActivity.this);
            } else {
                homeDrawer.openDrawer(GravityCompat.START);
            }
        });

        // Tapping the title opens region selection.
        cusToolbar.findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JumpUtil.jumpToRegionSelect(BaseHomeActivity.this);
            }
        });

        cusToolbar.setRightIcon(R.mipmap.ic_user_scan, v -> {
            if (!EmUtil.getIsLogin()) {
                JumpUtil.jumpToLogin(BaseHomeActivity.this);
            } else {
                new RxPermissions(BaseHomeActivity.this)
                        .request(Manifest.permission.CAMERA)
                        .subscribe(aBoolean -> {
                            if (aBoolean) {
                                // The scanner starts only after camera permission is granted.
                                startActivity(new Intent(BaseHomeActivity.this, ScanActivity.class));
                            } else {
                                ToastUtil.showMessage(BaseHomeActivity.this, "请打开相机权限");
                            }
                        });
            }

        });
    }

    protected InviteDialog inviteDialog;

    //分享成功之后
    public void onShareSuccess() {
        // Reports the share with type 3 plus the phone, driverId and name stored in preferences.
        // Missing values default to empty strings and 0. The subscription is added to mRxManager
        // so that it belongs to this activity.
        mRxManager.add(ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .inviteSave(3, XApp.getMyPreferences().getString("passenger_phone", ""), XApp.getMyPreferences().getLong("driverId", 0),
                        XApp.getMyPreferences().getString("passenger_name", ""))
                .map(new HttpResultFunc2<RecordResource>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(this, false, false, resource -> {
                    if (resource != null) {
                        // A reward dialog appears only when the server returns a record whose id
                        // is positive.
                        if (resource.id > 0) {
                            RewardDialog rewardDialog = new RewardDialog(BaseHomeActivity.this);
                            rewardDialog.setData(resource);
                            rewardDialog.show();
                        }
                    }
                })));
    }
}
