/*
 * Shows the passenger's wallet balance, with entries for balance details, coupons, invoice
 * requests and recharge. initViews draws the layout under a transparent status bar, sends all four
 * entries to onClick and builds MyWalletPresenter. On each onResume with a known passenger id, it
 * asks the presenter for the balance. showPassengerMoney displays the balance and keeps the name,
 * phone and amount for the recharge screen. The recharge button is shown only when the stored
 * SP_PAY_BALANCE flag is true.
 */
package com.evterel.personal.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.CommonUtil;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.UIStatusBarHelper;
import com.evterel.component.widget.CusToolbar;
import com.evterel.personal.R;
import com.evterel.personal.contract.MyWalletContract;
import com.evterel.personal.entity.MyMoneyBean;
import com.evterel.personal.presenter.MyWalletPresenter;

/**
 * 我的钱包（我的）
 */
@Route(path = "/personal/MyWalletActivity")
public class MyWalletActivity extends RxBaseActivity implements View.OnClickListener, MyWalletContract.View {

    private LinearLayout myWMoneyLisiLy;//余额明细
    private LinearLayout myWCouponLy;//优惠券
    private LinearLayout myWFapiaoApplicationLy;//发票申请
    private Button myWSurePayBtn;//余额充值

    private TextView pBalance;//余额
    private MyWalletPresenter presenter;
    /**
     * accountNum, name and money are filled by showPassengerMoney. Until a response arrives they
     * stay null, null and 0, and are passed to BalanceRechargeActivity as they are.
     */
    String accountNum;
    String name;
    double money;

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_my_wallet;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // On API 21 and later the content runs up under the status bar. The toolbar's top margin
        // below is set to the status bar height so it is not covered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        CusToolbar toolbar = findViewById(R.id.my_wallet_ctb);
        // The cast requires the toolbar's parent to be a RelativeLayout; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        layoutParams.setMargins(0, UIStatusBarHelper.getStatusbarHeight(this), 0, 0);
        // Both setLeftBack and setLeftIcon close the screen, so either back control works.
        toolbar.setTitle("钱包")
                .setLeftBack(v -> {
                    finish();
                })
                .setBackGround(null)
                .setTitleColor(android.R.color.white)
                .setLeftIcon(R.mipmap.center_back_white, v -> {
                    finish();
                });


        myWMoneyLisiLy = findViewById(R.id.my_w_money_lisi_ly);
        myWCouponLy = findViewById(R.id.my_w_coupon_ly);
        myWFapiaoApplicationLy = findViewById(R.id.my_w_fapiao_application_ly);
        myWSurePayBtn = findViewById(R.id.my_w_sure_pay_btn);
        pBalance = findViewById(R.id.p_balance);

        myWMoneyLisiLy.setOnClickListener(this);
        myWCouponLy.setOnClickListener(this);
        myWFapiaoApplicationLy.setOnClickListener(this);
        myWSurePayBtn.setOnClickListener(this);

        presenter = new MyWalletPresenter(this, this);

        //是否开启余额支付
        boolean balance = XApp.getMyPreferences().getBoolean("SP_PAY_BALANCE", false);
        myWSurePayBtn.setVisibility(balance ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the balance updates after returning from recharge. An id of 0
        // is treated as "no passenger" and no request is sent.
        long passengerId = EmUtil.getPasId();
        if (passengerId != 0) {
            presenter.getPassengerMoney(passengerId);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.my_w_money_lisi_ly) {
            startActivity(new Intent(this, MoneyListActivity.class));
        } else if (id == R.id.my_w_coupon_ly) {
            //优惠券
            startActivity(new Intent(this, SelectCouponActivity.class));
        } else if (id == R.id.my_w_fapiao_application_ly) {
            //发票申请
            startActivity(new Intent(this, InvoiceActivity.class));
        } else if (id == R.id.my_w_sure_pay_btn) {
            // Passes the values saved by the last balance response; accountNum carries the
            // passenger's phone number.
            Intent intent = new Intent(this, BalanceRechargeActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("accountNum", accountNum);
            intent.putExtra("money", money);
            startActivity(intent);
        }
    }

    @Override
    public RxManager getRxManager() {
        return mRxManager;
    }

    @Override
    public void showPassengerMoney(MyMoneyBean myMoneyBean) {
        // A null bean leaves both the shown balance and the saved recharge values as they were.
        if (myMoneyBean != null) {
            pBalance.setText(CommonUtil.d2s(myMoneyBean.presentBalance, "0.00"));

            accountNum = myMoneyBean.passengerPhone;
            name = myMoneyBean.passengerName;
            money = myMoneyBean.presentBalance;
        }
    }
}
