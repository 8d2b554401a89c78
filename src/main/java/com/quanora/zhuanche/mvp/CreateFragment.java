/*
 * Holds the state of one order draft (business, car model, price estimate, booking time,
 * passenger) and turns it into a bridge.createOrder call. The host passes the business through
 * setZcBusiness, which picks the first model and asks the bridge for a price. The answer comes
 * back through setBudgetBean, the only place that enables the call button. Setters store state
 * first and return early while the view does not exist, and onCreateView redraws everything from
 * that state, so the setters may be called before or after the view is made.
 */
package com.quanora.zhuanche.mvp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterel.common.JumpUtil;
import com.evterel.component.app.XApp;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.PhoneUtil;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.utils.ToastUtil;
import com.quanora.zhuanche.R;
import com.quanora.zhuanche.entity.BudgetBean;
import com.quanora.zhuanche.entity.ZcBusiness;

import java.text.DecimalFormat;

/**
 * Car panel: car model of the chosen business, the estimated price, booking time, coupon and
 * passenger, and the call button that asks the bridge to create the order.
 */
public class CreateFragment extends Fragment {

    /**
     * Request code the host (ZhuancheFragment) reads the picked contact under.
     */
    static final int REQUEST_CONTACT = 1013;

    /**
     * Booking choices, in minutes from now; 0 is an immediate order.
     */
    private static final int[] BOOK_MINUTES = {0, 30, 60, 120};
    /**
     * Same order and length as BOOK_MINUTES; the index chosen in the dialog reads both arrays.
     */
    private static final String[] BOOK_TEXTS = {"现在出发", "30分钟后", "1小时后", "2小时后"};

    /**
     * Set by the host and may be null, so every call on it is checked.
     */
    ActFragmentBridge bridge;

    TextView businessName;
    LinearLayout modelCon;
    TextView price;
    TextView bookTimeTv;
    TextView coupon;
    TextView passengerPhoneTv;
    TextView changePhone;
    Button callCar;

    private ZcBusiness zcBusiness;
    private ZcBusiness.CarModel carModel;
    private BudgetBean budgetBean;
    /**
     * Chosen booking time in seconds, 0 for now.
     */
    private long bookTime;
    /**
     * Passenger picked from the contacts; null rides as the logged-in passenger.
     */
    private PhoneUtil.UserPhone userPhone;

    public void setBridge(ActFragmentBridge bridge) {
        this.bridge = bridge;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zhuanche_create, container, false);
        businessName = view.findViewById(R.id.business_name);
        modelCon = view.findViewById(R.id.model_con);
        price = view.findViewById(R.id.price);
        bookTimeTv = view.findViewById(R.id.book_time);
        coupon = view.findViewById(R.id.coupon);
        passengerPhoneTv = view.findViewById(R.id.passenger_phone);
        changePhone = view.findViewById(R.id.change_phone);
        callCar = view.findViewById(R.id.call_car);

        bookTimeTv.setOnClickListener(v -> new AlertDialog.Builder(getContext())
                .setItems(BOOK_TEXTS, (dialog, which) -> {
                    // Stored as epoch seconds at the moment of choosing; for example, a 60-minute
                    // pick at now = 1000 s gives 1000 + 3600 = 4600, and the 60L keeps the product
                    // a long.
                    bookTime = BOOK_MINUTES[which] == 0 ? 0
                            : System.currentTimeMillis() / 1000 + BOOK_MINUTES[which] * 60L;
                    showBookTime();
                }).show());

        coupon.setOnClickListener(v -> {
            if (!EmUtil.getIsLogin()) {
                JumpUtil.jumpToLogin(getContext());
            } else if (bridge != null) {
                bridge.choseCoupon();
            }
        });

        // The result comes back to the host fragment, which hands it to setUserPhone.
        changePhone.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // Started from the parent fragment when nested, so the result reaches the parent;
            // without a parent this fragment receives it.
            Fragment host = getParentFragment() != null ? getParentFragment() : this;
            try {
                // Thrown when no app handles the contact pick.
                host.startActivityForResult(intent, REQUEST_CONTACT);
            } catch (android.content.ActivityNotFoundException e) {
                ToastUtil.showMessage(getContext(), "无法打开通讯录");
            }
        });

        callCar.setOnClickListener(v -> createOrder());

        // Redraws the state the setters stored before the view existed; setBudgetBean also decides
        // whether the call button is enabled.
        showBusiness();
        showBookTime();
        showPassenger();
        setBudgetBean(budgetBean);
        return view;
    }

    /**
     * Takes the business chosen in the place panel, chooses its first car model and asks for the
     * price.
     */
    public void setZcBusiness(ZcBusiness zcBusiness) {
        this.zcBusiness = zcBusiness;
        // A business with a null or empty model list leaves carModel null, so queryPrice asks
        // nothing and the call button stays disabled.
        this.carModel = zcBusiness != null && zcBusiness.models != null && !zcBusiness.models.isEmpty()
                ? zcBusiness.models.get(0) : null;
        showBusiness();
        queryPrice();
    }

    /**
     * Asks again for the price of the chosen business and car model (after a coupon, a login or
     * a model change); the price shown is cleared until it arrives.
     */
    public void queryPrice() {
        // Cleared first so an old price cannot be ordered with a new model or coupon; the button
        // stays disabled until a non-null estimate comes back.
        budgetBean = null;
        setBudgetBean(null);
        if (bridge != null && zcBusiness != null && carModel != null) {
            bridge.queryPrice(zcBusiness.id, EmUtil.getCompanyId(), carModel.id);
        }
    }

    public void setBudgetBean(BudgetBean budgetBean) {
        this.budgetBean = budgetBean;
        // Before onCreateView only the value is kept, and onCreateView shows it later.
        if (price == null) {
            return;
        }
        // For example, budgetFee 12.5 with prepayment shows "约12.50元(需预付)".
        DecimalFormat format = new DecimalFormat("0.00");
        if (budgetBean == null) {
            price.setText("正在计算价格...");
            coupon.setText("选择优惠券");
        } else {
            price.setText("约" + format.format(budgetBean.budgetFee) + "元"
                    + (budgetBean.prepayment ? "(需预付)" : ""));
            // couponId 0 means no coupon was applied, so the coupon row offers the choice instead
            // of the saving.
            coupon.setText(budgetBean.couponId != 0
                    ? "已优惠" + format.format(budgetBean.couponFee) + "元" : "选择优惠券");
        }
        callCar.setEnabled(budgetBean != null);
    }

    public void setUserPhone(PhoneUtil.UserPhone userPhone) {
        this.userPhone = userPhone;
        showPassenger();
    }

    private void createOrder() {
        if (!EmUtil.getIsLogin()) {
            JumpUtil.jumpToLogin(getContext());
            return;
        }
        long companyId = EmUtil.getCompanyId();
        // Zero means no company/service area is set, so the order would have nowhere to go.
        if (companyId == 0) {
            ToastUtil.showMessage(getContext(), "该地暂无服务区域");
            return;
        }
        // Also reached while a price request is pending, since queryPrice clears budgetBean.
        if (budgetBean == null || zcBusiness == null || carModel == null) {
            ToastUtil.showMessage(getContext(), "正在计算价格,请稍后");
            return;
        }
        // Without a picked contact the order is for the stored passenger, with "" when nothing is
        // stored; an empty stored phone is then rejected by the check below.
        String name = userPhone != null ? userPhone.name : XApp.getMyPreferences().getString("passenger_name", "");
        String phone = userPhone != null ? userPhone.phone : XApp.getMyPreferences().getString("passenger_phone", "");
        if (StringUtils.isBlank(phone)) {
            ToastUtil.showMessage(getContext(), "请选择乘车人");
            return;
        }
        // An immediate order sends the time of the tap; a booked one sends the time fixed when it
        // was picked, not recalculated now.
        long time = bookTime == 0 ? System.currentTimeMillis() / 1000 : bookTime;
        if (bridge != null) {
            bridge.createOrder(time, budgetBean.budgetFee, zcBusiness.id, companyId, carModel.id, name, phone);
        }
    }

    private void showBusiness() {
        if (modelCon == null) {
            return;
        }
        businessName.setText(zcBusiness == null ? "" : zcBusiness.getText());
        // The row is rebuilt whole on each call, and the tab of the selected model is found by
        // identity with carModel.
        modelCon.removeAllViews();
        if (zcBusiness == null || zcBusiness.models == null) {
            return;
        }
        for (ZcBusiness.CarModel model : zcBusiness.models) {
            TextView item = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.zc_item_business_tab, modelCon, false);
            item.setText(model.name);
            item.setSelected(model == carModel);
            item.setOnClickListener(v -> {
                // Tapping the selected model does nothing; tapping another one redraws the row and
                // asks for its price.
                if (carModel != model) {
                    carModel = model;
                    showBusiness();
                    queryPrice();
                }
            });
            modelCon.addView(item);
        }
    }

    private void showBookTime() {
        if (bookTimeTv != null) {
            // bookTime is in seconds, so it is multiplied by 1000 for the time format call.
            bookTimeTv.setText(bookTime == 0 ? "现在出发"
                    : TimeUtil.getTime("MM月dd日 HH:mm", bookTime * 1000) + " 出发");
        }
    }

    private void showPassenger() {
        if (passengerPhoneTv == null) {
            return;
        }
        if (userPhone != null) {
            // A contact without a name shows only the phone.
            passengerPhoneTv.setText("乘车人:" + (userPhone.name == null ? "" : userPhone.name) + " " + userPhone.phone);
        } else {
            passengerPhoneTv.setText("乘车人:本人 " + XApp.getMyPreferences().getString("passenger_phone", ""));
        }
    }
}
