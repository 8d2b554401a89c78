/*
 * Builds a passenger center: a header with nickname and avatar, an unread message badge, a coupon
 * marker, and entries that open other screens. Data comes through GetPassengerPresenter, which is
 * asked for the unread count once at creation and for passenger info on every resume; it answers
 * through showMsgNum and showPassengerInfo. The share entry first requests storage permissions and
 * then opens an InviteDialog. When the activity resumes after that dialog reports a share,
 * onShareSuccess posts an invite record and shows a RewardDialog for a record with a positive id.
 */
package com.evterel.personal.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.common.CommonService;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.common.widget.InviteDialog;
import com.evterel.common.widget.RewardDialog;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.RecordResource;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.permission.RxPermissions;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.GlideRoundTransform;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CircleImageView;
import com.evterel.personal.R;
import com.evterel.personal.contract.GetPassengerInfoContract;
import com.evterel.personal.presenter.GetPassengerPresenter;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * ARouter path through which other modules open this screen without referring to the class.
 */
@Route(path = "/personal/MineCenterActivity")
public class MineCenterActivity extends RxBaseActivity implements View.OnClickListener, GetPassengerInfoContract.View {

    private TextView nicknameTv;
    private CircleImageView myHeadIv;
    private TextView orderLilstTv;
    private TextView walletTv;
    private TextView messageNumberTv;
    private LinearLayout suggestTv;
    private TextView moreTv;
    private LinearLayout myMessageLl;
    private GetPassengerPresenter presenter;
    /**
     * Passenger id read once in initViews and reused for each passenger info request.
     */
    private long passengerId;
    /**
     * Full URL of the avatar last handed to Glide, used to skip reloading the same image on every
     * resume.
     */
    private String cache;
    /**
     * Kept from the last share tap so onResume can read and clear its share flag.
     */
    private InviteDialog inviteDialog;
    private TextView tvCoupon;

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_mine_center;
    }

    /**
     * Reports a completed share using the phone, name and id stored in preferences, which fall
     * back to empty strings and 0 when absent. The response is mapped through HttpResultFunc2 into
     * a RecordResource.
     */
    public void onShareSuccess() {

        Observable observable = ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .inviteSave(3, XApp.getMyPreferences().getString("passenger_phone", ""),
                        XApp.getMyPreferences().getLong("driverId", 0), XApp.getMyPreferences().getString("passenger_name", ""))
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        mRxManager.add(observable.subscribe(new MySubscriber<RecordResource>(this, false, false, resource -> {
            // A reward dialog appears only for a non-null record with an id above 0; anything else
            // is ignored without feedback.
            if (resource != null) {
                if (resource.id > 0) {
                    RewardDialog rewardDialog = new RewardDialog(MineCenterActivity.this);
                    rewardDialog.setData(resource);
                    rewardDialog.show();
                }
            }
        })));
    }

    @Override
    public void initViews(Bundle savedInstanceState) {

        // Lets the layout draw under a transparent status bar; setStatusBarColor exists only from
        // API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        ImageView mIconIv = toolbar.findViewById(R.id.icon_iv);
        mIconIv.setVisibility(View.VISIBLE);
        mIconIv.setImageResource(R.mipmap.center_back_white);
        mIconIv.setOnClickListener(v -> MineCenterActivity.this.finish());

        nicknameTv = (TextView) findViewById(R.id.nickname_tv);
        myHeadIv = (CircleImageView) findViewById(R.id.my_head_iv);
        orderLilstTv = (TextView) findViewById(R.id.order_lilst_tv);
        walletTv = (TextView) findViewById(R.id.wallet_tv);
        messageNumberTv = (TextView) findViewById(R.id.message_number_tv);
        myMessageLl = (LinearLayout) findViewById(R.id.my_message_ll);
        suggestTv = (LinearLayout) findViewById(R.id.suggest_tv);
        moreTv = (TextView) findViewById(R.id.more_tv);
        tvCoupon = findViewById(R.id.tv_coupon);

        orderLilstTv.setOnClickListener(this);
        walletTv.setOnClickListener(this);
        suggestTv.setOnClickListener(this);
        moreTv.setOnClickListener(this);
        myMessageLl.setOnClickListener(this);

        myHeadIv.setOnClickListener(this);

        presenter = new GetPassengerPresenter(this, this);
        passengerId = EmUtil.getPasId();
        //未读消息数
        presenter.unreadMsgNum();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches passenger info again each time the screen becomes visible, so changes made
        // elsewhere appear on return.
        presenter.getPassengerInfo(passengerId);

        // The flag is cleared before reporting, so one share leads to one onShareSuccess call even
        // if the activity resumes again.
        if (inviteDialog != null && inviteDialog.isShare()) {
            inviteDialog.setShare(false);

            onShareSuccess();
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // These are separate if checks rather than else-if; view ids are distinct, so at most one
        // branch runs per click.
        if (id == R.id.my_head_iv) {
            startActivity(new Intent(MineCenterActivity.this, ThePersonalDataActivity.class));
        }
        if (id == R.id.order_lilst_tv) {
            startActivity(new Intent(MineCenterActivity.this, MyOrderListActivity.class));
        }
        if (id == R.id.wallet_tv) {
            startActivity(new Intent(MineCenterActivity.this, MyWalletActivity.class));
        }
        if (id == R.id.suggest_tv) {
            // The invite dialog opens only when the request emits true, which RxPermissions does
            // only once both storage permissions are granted; otherwise a toast reports that
            // sharing failed.
            new RxPermissions(this)
                    .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if (aBoolean) {
                                inviteDialog = new InviteDialog(MineCenterActivity.this);
                                inviteDialog.show();
                            } else {
                                ToastUtil.showMessage(MineCenterActivity.this, "未能获得必要权限，分享失败");
                            }
                        }
                    });
        }
        if (id == R.id.more_tv) {
            startActivity(new Intent(MineCenterActivity.this, SettingActivity.class));
        }
        if (id == R.id.my_message_ll) {
            startActivity(new Intent(MineCenterActivity.this, MyNoticeMessageActivity.class));
        }
    }


    @Override
    public RxManager getRxManager() {
        // Exposes the base activity's mRxManager through the contract's view interface.
        return mRxManager;
    }

    @Override
    public void showPassengerInfo(PassengerInfoResult passengerInfoResult) {
        // A null result leaves the header as it was.
        if (passengerInfoResult == null) {
            return;
        }
        if (passengerInfoResult.name != null) {
            nicknameTv.setText(passengerInfoResult.name);
        } else {
            nicknameTv.setText("快去设置昵称吧!");
        }

        // Compares the new avatar URL with the cached one. TextUtils.equals accepts the null cache
        // of the first call, so the first result always loads an image.
        if (!TextUtils.equals(cache, Config.IMG_SERVER + passengerInfoResult.avatar)) {
            cache = Config.IMG_SERVER + passengerInfoResult.avatar;

            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.mipmap.personal_avatar)
                    .transform(new GlideRoundTransform())
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(MineCenterActivity.this)
                    .load(cache)
                    .apply(options)
                    .into(myHeadIv);
        }

        // The coupon marker is visible only when isInvitation equals 1; any other value hides it.
        tvCoupon.setVisibility(passengerInfoResult.isInvitation == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMsgNum(int msgNum) {
        // A zero count hides the badge; any other count, negative included, is shown as its text.
        if (msgNum == 0) {
            messageNumberTv.setVisibility(View.GONE);
        } else {
            messageNumberTv.setVisibility(View.VISIBLE);
            messageNumberTv.setText(msgNum + "");
        }
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
