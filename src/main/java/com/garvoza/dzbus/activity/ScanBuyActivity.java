/*
 * Quick ticket purchase after scanning a driver's code, reachable through the
 * "/dzbus/ScanBuyActivity" route with a ScanPojo in the "data" extra. bindData shows the driver
 * and schedule. It switches to an empty layout when the driver is resting or there are no stops.
 * Otherwise it removes the boarding stop and takes the last remaining stop as the default
 * destination. The buy button opens a bottom sheet of stops. Picking one updates endStationId and
 * endStationAddress, then getNet requests the trip and opens DZBusConfirmOrderActivity with a bean
 * filled mostly from the scan data.
 */
package com.garvoza.dzbus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.common.StationBean;
import com.evterel.common.entity.ScanPojo;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.GlideCircleTransform;
import com.evterel.component.widget.CusToolbar;
import com.garvoza.dzbus.BusService;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.entity.QueryBusListBean;
import com.garvoza.dzbus.view.ScanBuyBottomSheetDialogFragment;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@Route(path = "/dzbus/ScanBuyActivity")
public class ScanBuyActivity extends RxBaseActivity implements View.OnClickListener {
    private ScanPojo scanPojo;//上个页面传递过来的数据
    private TextView scanBuyTvStart, scanBuyTvEnd, scanBuyTvBuy;

    /**
     * The chosen destination: set to the last stop in bindData, replaced when a stop is picked in
     * onClick, and read by getNet and showDialog.
     */
    private long endStationId;
    private String endStationAddress;

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan_buy;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        CusToolbar cusToolbar = findViewById(R.id.scan_buy_ctl);
        cusToolbar.setLeftBack(this).setTitle("极速购票");
        scanPojo = (ScanPojo) getIntent().getSerializableExtra("data");
        bindData();
    }

    private void bindData() {
        ImageView iv = findViewById(R.id.scan_buy_iv);
        TextView tvName = findViewById(R.id.scan_buy_tv_name);
        TextView tvTime = findViewById(R.id.scan_buy_tv_time);
        TextView tvTicket = findViewById(R.id.scan_buy_tv_ticket);
        scanBuyTvStart = findViewById(R.id.scan_buy_tv_start);
        scanBuyTvEnd = findViewById(R.id.scan_buy_tv_end);
        scanBuyTvBuy = findViewById(R.id.scan_buy_tv_buy);

        LinearLayout llContent = findViewById(R.id.scan_buy_ll_content);
        LinearLayout llEmpty = findViewById(R.id.scan_buy_ll_empty);

        RequestOptions options = new RequestOptions().centerCrop()
                .transform(new GlideCircleTransform())
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        // The avatar URL is IMG_SERVER plus the portrait path, drawn circle-cropped and cached on
        // disk.
        Glide.with(this).load(Config.IMG_SERVER + scanPojo.portraitPath).apply(options).into(iv);

        tvName.setText(scanPojo.driverName);
        // A resting driver (isRest 1) gets only the empty layout, and the buy button never gets
        // its click listener.
        if (scanPojo.isRest == 1) {
            llContent.setVisibility(View.GONE);
            llEmpty.setVisibility(View.VISIBLE);
        } else {
            llContent.setVisibility(View.VISIBLE);
            llEmpty.setVisibility(View.GONE);

            tvTime.setText(scanPojo.scheduleVo.hour);
            // With restrict 1 a fixed text replaces the seat count; otherwise the count from the
            // schedule is shown.
            if (scanPojo.lineVo.restrict == 1) {
                tvTicket.setText("余票充足");
            } else {
                tvTicket.setText(String.valueOf(scanPojo.scheduleVo.seats));
            }

            if (scanPojo.stationVos.isEmpty()) {
                llContent.setVisibility(View.GONE);
                llEmpty.setVisibility(View.VISIBLE);
            } else {
                // The boarding stop is removed so it cannot be picked as the destination; the
                // break right after remove ends the for-each before it can touch the changed list.
                for (StationBean bean : scanPojo.stationVos) {
                    if (bean.id == scanPojo.onStationId) {
                        scanPojo.stationVos.remove(bean);
                        break;
                    }
                }

                scanBuyTvStart.setText(scanPojo.onStationName);
                // The default destination is the last stop left after the boarding stop is
                // removed; its name also serves as the destination address.
                endStationAddress = scanPojo.stationVos.get(scanPojo.stationVos.size() - 1).name;
                scanBuyTvEnd.setText(endStationAddress);
                endStationId = scanPojo.stationVos.get(scanPojo.stationVos.size() - 1).id;

                scanBuyTvBuy.setOnClickListener(this);
                // Buying is allowed whenever restrict is 1; otherwise only while seats is not 0.
                if (scanPojo.lineVo.restrict == 1) {
                    scanBuyTvBuy.setEnabled(true);
                } else {
                    if (scanPojo.scheduleVo.seats == 0) {
                        scanBuyTvBuy.setEnabled(false);
                    } else {
                        scanBuyTvBuy.setEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Back and buy are matched by id. Any other view is taken to be a stop row from the
        // dialog, with its StationBean stored under R.id.item.
        if (v.getId() == R.id.left_icon) {
            finish();
        } else if (v.getId() == R.id.scan_buy_tv_buy) {
            showDialog();
        } else {
            StationBean bean = (StationBean) v.getTag(R.id.item);
            scanBuyTvEnd.setText(bean.name);
            endStationId = bean.id;
            endStationAddress = bean.name;
            // Picking a destination goes straight on to the request and the confirmation screen;
            // there is no separate confirm step here.
            getNet();
        }

    }

    private void getNet() {
        // The request uses the line's start station, not the scanned boarding stop, plus the
        // chosen destination and the schedule's line id. Responses that HttpResultFunc rejects are
        // dropped, so no confirmation screen opens for them.
        Observable<QueryBusListBean> observable = ApiManager.getInstance()
                .createApi(Config.HOST, BusService.class)
                .getBanciInfoByScan(scanPojo.lineVo.startStationId, endStationId, scanPojo.scheduleVo.lineId)
                .filter(new HttpResultFunc<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        mRxManager.add(observable.subscribe(new MySubscriber<>(this, true, false, data -> {
            Intent intent = new Intent(ScanBuyActivity.this, DZBusConfirmOrderActivity.class);
            // The server's bean is reused, but its ids, names, time, seats and restrict are
            // overwritten from the scan data and the chosen destination; only its other fields
            // come from the response.
            QueryBusListBean bean = data;
            bean.id = scanPojo.scheduleVo.id;
            bean.lineId = scanPojo.scheduleVo.lineId;
            bean.startId = scanPojo.onStationId;
            bean.startStationName = scanPojo.lineVo.startStation;
            bean.startAddress = scanPojo.onStationName;
            bean.endId = endStationId;
            bean.endStationName = scanPojo.lineVo.endStation;
            bean.endAddress = endStationAddress;
            bean.time = scanPojo.scheduleVo.time;
            bean.seats = scanPojo.scheduleVo.seats;
            bean.restrict = scanPojo.lineVo.restrict;

            intent.putExtra("queryBusListBean", bean);
            startActivity(intent);
        })));
    }

    private void showDialog() {
        // Checked again here so the dialog never opens while buying is disabled for lack of seats.
        if (!scanBuyTvBuy.isEnabled()) {
            return;
        }
        ScanBuyBottomSheetDialogFragment dialog = new ScanBuyBottomSheetDialogFragment();
        Bundle bundle = new Bundle();
        // The list passed no longer contains the boarding stop, and the current destination id
        // lets the dialog mark the present choice.
        bundle.putSerializable("data", scanPojo.stationVos);
        bundle.putLong("id", endStationId);
        dialog.setArguments(bundle);
        dialog.setOnClickListener(this);
        dialog.show(getSupportFragmentManager(), "tag");
    }


    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
