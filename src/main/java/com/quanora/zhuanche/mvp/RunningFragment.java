/*
 * Binds an accepted order to the running panel and turns its numeric status into which actions
 * show and which hint is displayed. setZhuancheOrder stores the order and, once the views exist,
 * refreshes every text; onCreateView calls it again so an order passed early still appears. The
 * actions read the stored order when tapped: calling goes through PhoneUtil, the safety action
 * opens MainDialog with a SecOrderInfo built from the order and the last known location, and
 * cancel and refresh go to the bridge. SetHideEnd and setBridge work whether the views exist yet
 * or not.
 */
package com.quanora.zhuanche.mvp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.projcet.hf.securitycenter.dialog.MainDialog;
import cn.projcet.hf.securitycenter.entity.SecOrderInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.ZhuancheOrder;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.GlideCircleTransform;
import com.evterel.component.utils.PhoneUtil;
import com.evterel.component.utils.StringUtils;
import com.quanora.zhuanche.R;

/**
 * Running panel: the driver, the car and the status of an accepted order, with the call, safety
 * and (before the trip starts) cancel actions. The host feeds updates through setZhuancheOrder.
 */
public class RunningFragment extends Fragment {

    LinearLayout callPhone, secCenter, cancelOrder, endCon;
    ImageView driverPhoto;
    ImageButton refresh_btn;
    TextView driveName, driverStar, carNumber, carType, hintText, startPlace, endPlace;

    ZhuancheOrder zhuancheOrder;
    ActFragmentBridge bridge;
    /**
     * Kept so that SetHideEnd and each order refresh apply the same visibility to the destination
     * row.
     */
    boolean hideEnd = false;
    /**
     * Once true, later orders skip the photo request whatever photo path they carry.
     */
    boolean loadedImg = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zhuanche_running, container, false);
        driverPhoto = view.findViewById(R.id.driver_photo);
        driveName = view.findViewById(R.id.driver_name);
        driverStar = view.findViewById(R.id.driver_star);
        carNumber = view.findViewById(R.id.car_number);
        carType = view.findViewById(R.id.car_type);
        hintText = view.findViewById(R.id.hint_text);
        startPlace = view.findViewById(R.id.start_place);
        endPlace = view.findViewById(R.id.end_place);
        endCon = view.findViewById(R.id.end_con);
        callPhone = view.findViewById(R.id.call_phone);
        secCenter = view.findViewById(R.id.sec_center);
        cancelOrder = view.findViewById(R.id.cancel_order);
        refresh_btn = view.findViewById(R.id.refresh_btn);

        // The listeners read the zhuancheOrder field when clicked, so they act on the latest order.
        callPhone.setOnClickListener(v -> {
            if (zhuancheOrder != null) {
                // The number comes from the order held at tap time, not the one present when the
                // view was built.
                PhoneUtil.call(getActivity(), zhuancheOrder.driverPhone);
            }
        });

        secCenter.setOnClickListener(v -> {
            if (zhuancheOrder == null) {
                return;
            }
            // Preferences are read at tap time, so values saved after the view was built are still
            // used.
            String aesKey = XApp.getMyPreferences().getString("aes_password", "aaaaaaaaaaaaaaaa");
            String token = XApp.getMyPreferences().getString("sp_token", "");
            // The cast keeps only the low 32 bits of the order id, so an id above
            // Integer.MAX_VALUE reaches the dialog changed; secOrderInfo still passes the full
            // long.
            new MainDialog(getActivity(), EmUtil.getPasId(), Config.APP_KEY, aesKey, token,
                    (int) zhuancheOrder.orderId, secOrderInfo(zhuancheOrder),
                    XApp.getMyPreferences().getString("passenger_phone", ""),
                    EmUtil.getLastLoc().address, EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude,
                    Config.QQ_APP_ID, Config.WX_APP_ID, XApp.getMyPreferences().getString("passenger_name", ""),
                    Config.HOST, Config.H5_HOST
            ).show();
        });

        // Without a bridge, cancel and refresh taps do nothing.
        cancelOrder.setOnClickListener(v -> {
            if (bridge != null) {
                bridge.cancelOrder();
            }
        });

        refresh_btn.setOnClickListener(v -> {
            if (bridge != null) {
                bridge.locRefresh();
            }
        });

        // Applies any order that arrived before the views existed.
        setZhuancheOrder(zhuancheOrder);
        return view;
    }

    public void setBridge(ActFragmentBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Hides the destination row.
     */
    public void SetHideEnd(boolean hideEnd) {
        // Before the views exist only the field changes, and setZhuancheOrder applies it later.
        this.hideEnd = hideEnd;
        if (endCon != null) {
            endCon.setVisibility(hideEnd ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Stores the order even when the views are not built yet; onCreateView binds it later.
     */
    public void setZhuancheOrder(ZhuancheOrder zhuancheOrder) {
        this.zhuancheOrder = zhuancheOrder;
        // driveName stands for every view, since onCreateView finds them together; a null order
        // leaves the panel as it was.
        if (driveName == null || zhuancheOrder == null) {
            return;
        }
        // Reapplied here because a SetHideEnd call made before onCreateView could not reach
        // endCon.
        endCon.setVisibility(hideEnd ? View.GONE : View.VISIBLE);
        startPlace.setText(zhuancheOrder.getStartAddr());
        endPlace.setText(zhuancheOrder.getEndAddr());
        driveName.setText(zhuancheOrder.driverNickName);
        driverStar.setText(String.valueOf(zhuancheOrder.getDriverStar()));
        carNumber.setText(zhuancheOrder.getCarNumber());
        // Joins colour, brand and model with single spaces, each null part becoming empty: colour
        // white, brand null and model X give "white  X" with two spaces, and no vehicle info gives
        // an empty text.
        carType.setText(zhuancheOrder.vehicleVo == null ? "" : ""
                + (zhuancheOrder.vehicleVo.vehicleColor == null ? "" : zhuancheOrder.vehicleVo.vehicleColor) + " "
                + (zhuancheOrder.vehicleVo.brand == null ? "" : zhuancheOrder.vehicleVo.brand) + " "
                + (zhuancheOrder.vehicleVo.model == null ? "" : zhuancheOrder.vehicleVo.model));

        // Before the trip starts (status below 25) the passenger may still cancel.
        cancelOrder.setVisibility(zhuancheOrder.status < ZhuancheOrder.STATUS_GO_TO_DESTINATION
                ? View.VISIBLE : View.GONE);
        // Calling shows for every status below STATUS_ARRIVAL_DESTINATION_ORDER and hides from
        // that status on.
        callPhone.setVisibility(zhuancheOrder.status < ZhuancheOrder.STATUS_ARRIVAL_DESTINATION_ORDER
                ? View.VISIBLE : View.GONE);

        // Compares against each status constant in turn; any status not listed here gets the
        // trip-ended hint.
        if (zhuancheOrder.status == ZhuancheOrder.STATUS_ASSIGN) {
            hintText.setText("已为您指派司机");
        } else if (zhuancheOrder.status == ZhuancheOrder.STATUS_TAKE) {
            hintText.setText("司机已接单,即将出发");
        } else if (zhuancheOrder.status == ZhuancheOrder.STATUS_GO_TO_BOOK_PLACE) {
            hintText.setText("司机即将到达，请您在路边等候");
        } else if (zhuancheOrder.status == ZhuancheOrder.STATUS_ARRIVAL_BOOK_PLACE) {
            hintText.setText("司机已到达，请尽快上车");
        } else if (zhuancheOrder.status == ZhuancheOrder.STATUS_GO_TO_DESTINATION) {
            hintText.setText("请全程系好安全带");
        } else {
            hintText.setText("行程已结束");
        }

        // The photo is requested once per fragment instance.
        if (StringUtils.isNotBlank(zhuancheOrder.getDriverPhoto()) && !loadedImg) {
            RequestOptions options = new RequestOptions().centerCrop()
                    .transform(new GlideCircleTransform())
                    .placeholder(R.mipmap.ic_zc_driver_photo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            // The order's photo path is appended to Config.IMG_SERVER to form the address, and the
            // image is cropped into a circle, with the placeholder shown until it loads.
            Glide.with(this).load(Config.IMG_SERVER + zhuancheOrder.getDriverPhoto())
                    .apply(options).into(driverPhoto);
            loadedImg = true;
        }
    }

    /**
     * The order snapshot the security center shares and reports.
     */
    static SecOrderInfo secOrderInfo(ZhuancheOrder zhuancheOrder) {
        SecOrderInfo order = new SecOrderInfo();
        order.orderId = zhuancheOrder.orderId;
        order.driverId = zhuancheOrder.driverId;
        order.driverName = zhuancheOrder.driverNickName;
        order.star = zhuancheOrder.getDriverStar();
        // Without vehicleVo, the five vehicle fields keep the defaults of a new SecOrderInfo.
        if (zhuancheOrder.vehicleVo != null) {
            order.brand = zhuancheOrder.vehicleVo.brand;
            order.model = zhuancheOrder.vehicleVo.model;
            order.vehicleColor = zhuancheOrder.vehicleVo.vehicleColor;
            order.vehicleNo = zhuancheOrder.vehicleVo.vehicleNo;
            order.photo = zhuancheOrder.vehicleVo.photo;
        }
        // portraitPath carries the driver's photo, while photo above carries the vehicle's.
        order.portraitPath = zhuancheOrder.getDriverPhoto();
        order.driverPhone = zhuancheOrder.driverPhone;
        // The booking time and the start address serve as the appointment time and place.
        order.appointTime = zhuancheOrder.bookTime;
        order.appointAddress = zhuancheOrder.getStartAddr();
        order.endAddress = zhuancheOrder.getEndAddr();
        order.orderNo = zhuancheOrder.orderNo;
        order.serviceType = zhuancheOrder.serviceType;
        order.status = zhuancheOrder.status;
        return order;
    }
}
